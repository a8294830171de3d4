/*
 * Base class for local PolylineDelegate implementations. asInterface returns null for a null
 * binder, returns the local object when one is attached under the polyline descriptor, and
 * otherwise wraps the binder in a PolylineDelegateProxy that uses the same descriptor.
 */
package maps.internal.model;

import android.os.IBinder;
import android.os.IInterface;

public abstract class PolylineDelegateStub extends InterfaceStub implements PolylineDelegate {

    public static PolylineDelegate asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface iInterface = binder.queryLocalInterface("com.google.android.gms.maps.model.internal.IPolylineDelegate");
        if (iInterface instanceof PolylineDelegate) {
            return (PolylineDelegate) iInterface;
        }
        return new PolylineDelegateProxy(binder);
    }

    protected PolylineDelegateStub() {
        super("com.google.android.gms.maps.model.internal.IPolylineDelegate");
    }
}
