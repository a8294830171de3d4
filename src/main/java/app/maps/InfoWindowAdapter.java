/*
 * Callbacks asked for a marker's info window or its contents, each answered as an ObjectWrapper;
 * neither declares RemoteException.
 */
package app.maps;

import android.os.IInterface;

import util.ObjectWrapper;
import maps.internal.model.MarkerDelegate;

public interface InfoWindowAdapter  extends IInterface {

    ObjectWrapper getInfoWindow(MarkerDelegate markerDelegate) ;

    ObjectWrapper getInfoContents(MarkerDelegate markerDelegate);
}
