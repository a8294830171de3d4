/*
 * Binder interface for comparing polylines and reading a hash code.
 */
package maps.internal.model;

import android.os.IInterface;
import android.os.RemoteException;

public interface PolylineDelegate extends IInterface {

    boolean isSameAs(PolylineDelegate delegate) throws RemoteException;

    int getHashCode() throws RemoteException;
}
