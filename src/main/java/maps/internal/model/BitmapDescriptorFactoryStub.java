/*
 * Base class for local implementations of BitmapDescriptorFactoryDelegate, together with the
 * factory that turns a binder into that interface. asInterface returns null for a null binder. It
 * returns the object itself when an implementation is attached under the descriptor in this
 * process, so no parcel is used. Otherwise it wraps the binder in a BitmapDescriptorFactoryProxy.
 */
package maps.internal.model;

import android.os.IBinder;
import android.os.IInterface;

public abstract class BitmapDescriptorFactoryStub extends InterfaceStub implements BitmapDescriptorFactoryDelegate {

    public static BitmapDescriptorFactoryDelegate asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface iInterface = binder.queryLocalInterface("com.google.android.gms.maps.model.internal.IBitmapDescriptorFactoryDelegate");
        if (iInterface instanceof BitmapDescriptorFactoryDelegate) {
            return (BitmapDescriptorFactoryDelegate) iInterface;
        }
        return new BitmapDescriptorFactoryProxy(binder);
    }

    protected BitmapDescriptorFactoryStub() {
        // Registering under the same descriptor is what lets queryLocalInterface in asInterface
        // find a local instance.
        super("com.google.android.gms.maps.model.internal.IBitmapDescriptorFactoryDelegate");
    }
}
