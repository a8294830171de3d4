/*
 * Callback that receives a map delegate when the map is ready.
 */
package app.maps;

import android.os.IInterface;

public interface OnMapReadyCallback extends IInterface {

    void onMapReady(GoogleMapDelegate googleMapDelegate);
}
