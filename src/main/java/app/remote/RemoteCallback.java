/*
 * Declares a Binder interface of two calls. Each takes two wrapped objects, a string and an int,
 * returns a wrapped object and may throw RemoteException.
 */
package app.remote;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;

public interface RemoteCallback extends IInterface {
    IObjectWrapper exchangeData(IObjectWrapper payload, String str, int i, IObjectWrapper payload2) throws RemoteException;

    IObjectWrapper transferData(IObjectWrapper payload, String str, int i, IObjectWrapper payload2) throws RemoteException;
}
