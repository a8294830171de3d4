/*
 * Map operations a caller can run on a remote map: reading the camera position, clearing, choosing
 * the map type, installing an info-window adapter and a wrapped location source, two add methods
 * that take option objects and return model delegates, and fetching the UI-settings delegate.
 * Every method here may throw RemoteException.
 */
package app.maps;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.model.CameraPosition;

import util.ObjectWrapper;
import maps.internal.model.MarkerDelegate;
import maps.internal.model.PolylineDelegate;
import model.MarkerOptions;
import model.PolylineOptions;

public interface GoogleMapDelegate extends IInterface {

    CameraPosition getCameraPosition() throws RemoteException;

    void clear() throws RemoteException;
    void setMapType(int mapType) throws RemoteException;
    void setInfoWindowAdapter(InfoWindowAdapter infoWindowAdapter) throws RemoteException;

    void setLocationSource(ObjectWrapper locationSource) throws RemoteException;

    PolylineDelegate addMarker(PolylineOptions polylineOptions) throws RemoteException;

    MarkerDelegate addPolygon(MarkerOptions markerOptions) throws RemoteException;



    UiSettingsDelegate getUiSettings() throws RemoteException;
}
