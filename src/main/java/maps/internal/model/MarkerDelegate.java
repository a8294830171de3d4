package maps.internal.model;

import android.os.IInterface;
import android.os.RemoteException;

import wrapper.WrappedObject;

/**
 * Every marker call crosses a binder, so each one can throw RemoteException.
 */
public interface MarkerDelegate extends IInterface {

    int getIndex() throws RemoteException;

    void setIcon(WrappedObject icon) throws RemoteException;

    void setAnchor(WrappedObject anchor) throws RemoteException;

    WrappedObject getIcon() throws RemoteException;

    boolean isSameMarker(MarkerDelegate marker) throws RemoteException;
}
