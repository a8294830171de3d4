/*
 * Base class for local MarkerDelegate implementations. asInterface returns null for a null binder,
 * returns a same-process instance registered under the marker descriptor as it is, and otherwise
 * wraps the binder in a MarkerProxy.
 */
package maps.internal.model;

import android.os.IBinder;
import android.os.IInterface;

public abstract class MarkerStub extends InterfaceStub implements MarkerDelegate {

    public static MarkerDelegate asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface iInterface = binder.queryLocalInterface("com.google.android.gms.maps.model.internal.IMarkerDelegate");
        if (iInterface instanceof MarkerDelegate) {
            return (MarkerDelegate) iInterface;
        }
        return new MarkerProxy(binder);
    }

    protected MarkerStub() {
        super("com.google.android.gms.maps.model.internal.IMarkerDelegate");
    }
}
