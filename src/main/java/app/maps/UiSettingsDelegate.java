/*
 * Four boolean toggles for map UI controls (my-location button, compass, map toolbar, zoom
 * controls), each of which may fail with RemoteException.
 */
package app.maps;

import android.os.IInterface;
import android.os.RemoteException;

public interface UiSettingsDelegate extends IInterface {

    void setMyLocationButtonEnabled(boolean b) throws RemoteException;
    void setCompassEnabled(boolean b) throws RemoteException;
    void setMapToolbarEnabled(boolean b) throws RemoteException;
    void setZoomControlsEnabled(boolean b) throws RemoteException;
}
