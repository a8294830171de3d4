/*
 * Remote factory that turns a LatLng and a zoom level into a camera update, returned as an
 * ObjectWrapper.
 */
package app.maps;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;

import util.ObjectWrapper;

public interface CameraUpdateFactoryDelegate extends IInterface {

    ObjectWrapper newLatLngZoom(LatLng latLng, float zoom) throws RemoteException;
}
