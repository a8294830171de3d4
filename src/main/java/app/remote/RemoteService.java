package app.remote;

import android.os.IInterface;
import android.os.RemoteException;

import wrapper.Payload;

/**
 * Binder interface. Each call crosses processes and throws RemoteException when the remote side
 * fails or dies.
 */
public interface RemoteService extends IInterface {
    Payload getSessionData(Payload payload, String str, int i) throws RemoteException;

    Payload getSessionInfo(Payload payload, String str, int i) throws RemoteException;

    int getVersion() throws RemoteException;

    int checkPermission(Payload payload, String str, boolean z) throws RemoteException;

    Payload requestToken(Payload payload, String str, boolean z, long j) throws RemoteException;

    Payload exchangeData(Payload payload, String str, int i, Payload payload2) throws RemoteException;

    int validateCaller(Payload payload, String str, boolean z) throws RemoteException;
}
