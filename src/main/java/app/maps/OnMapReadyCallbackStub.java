/*
 * Server-side base for the map-ready callback. Transaction 1 reads a binder, turns it into a
 * GoogleMapDelegate and hands it to the abstract onMapReady; every other code is refused by
 * returning false, and onTransactInternal is final, so subclasses only implement onMapReady.
 */
package app.maps;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import maps.internal.model.InterfaceStub;

public abstract  class OnMapReadyCallbackStub extends InterfaceStub implements OnMapReadyCallback {

    public OnMapReadyCallbackStub() {
        super("com.google.android.gms.maps.internal.IOnMapReadyCallback");
    }

    @Override
    protected final boolean onTransactInternal(int code, Parcel data, Parcel reply, int flags){
        switch(code){
            case 1:
               IBinder binder = data.readStrongBinder();
               GoogleMapDelegate googleMapDelegate;
               // A null binder reaches onMapReady as a null delegate, so implementations have to
               // accept null.
               if (binder == null) {
                   googleMapDelegate = null;
               } else {
                   // Use the local delegate when in-process, otherwise wrap the binder in a proxy
                   IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.maps.internal.IGoogleMapDelegate");
                   googleMapDelegate = localInterface instanceof GoogleMapDelegate ? (GoogleMapDelegate) localInterface : new GoogleMapDelegateProxy(binder);
               }
               this.onMapReady(googleMapDelegate);
               // The reply header is written only after onMapReady returns, so an exception thrown
               // by the callback leaves it unwritten.
               reply.writeNoException();
            return true;
            default:
                return false;
        }
    }
}
