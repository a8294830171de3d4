package app.remote;

import android.os.IInterface;
import android.os.RemoteException;

import wrapper.Payload;

/**
 * Binder callback interface. Calls throw RemoteException when the transport fails.
 */
public interface RemoteCallback extends IInterface {
    Payload exchangeData(Payload payload, String str, int i, Payload payload2) throws RemoteException;

    Payload transferData(Payload payload, String str, int i, Payload payload2) throws RemoteException;
}
