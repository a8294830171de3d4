/*
 * Declares a Binder interface of seven calls, each of which may throw RemoteException. All but
 * getVersion take a wrapped object and a string, plus an int, boolean or long, and some take a
 * second wrapper. Each returns a wrapped object or an int.
 */
package app.remote;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;

public interface RemoteService extends IInterface {
    IObjectWrapper getSessionData(IObjectWrapper payload, String str, int i) throws RemoteException;

    IObjectWrapper getSessionInfo(IObjectWrapper payload, String str, int i) throws RemoteException;

    int getVersion() throws RemoteException;

    int checkPermission(IObjectWrapper payload, String str, boolean z) throws RemoteException;

    IObjectWrapper requestToken(IObjectWrapper payload, String str, boolean z, long j) throws RemoteException;

    IObjectWrapper exchangeData(IObjectWrapper payload, String str, int i, IObjectWrapper payload2) throws RemoteException;

    int validateCaller(IObjectWrapper payload, String str, boolean z) throws RemoteException;
}
