/*
 * Remote creator of map components: initialization with a wrapped context and minimum map version,
 * and access to the camera-update factory, the getMapFragmentDelegate result, and new map view
 * delegates.
 */
package app.maps;

import android.os.IInterface;
import android.os.RemoteException;

import util.ObjectWrapper;
import maps.internal.model.BitmapDescriptorFactoryDelegate;

public interface MapsCreatorDelegate extends IInterface {

    void    initialize(ObjectWrapper context, int minMapVersion) throws RemoteException;

    CameraUpdateFactoryDelegate  getCameraUpdateFactoryDelegate() throws RemoteException;

    BitmapDescriptorFactoryDelegate getMapFragmentDelegate()  throws RemoteException;


    MapViewDelegate    newMapViewDelegate(ObjectWrapper context) throws RemoteException;

}
