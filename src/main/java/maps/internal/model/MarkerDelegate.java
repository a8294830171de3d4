/*
 * Binder interface for a marker: read its index, set or read its icon as an IObjectWrapper, set an
 * anchor, and compare it with another marker.
 */
package maps.internal.model;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;

public interface MarkerDelegate extends IInterface {

    int getIndex() throws RemoteException;

    void setIcon(IObjectWrapper icon) throws RemoteException;

    void setAnchor(IObjectWrapper anchor) throws RemoteException;

    IObjectWrapper getIcon() throws RemoteException;

    boolean isSameMarker(MarkerDelegate marker) throws RemoteException;
}
