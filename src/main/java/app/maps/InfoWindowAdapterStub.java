/*
 * Server-side base for an info-window adapter. Each incoming transaction is routed by its code:
 * the marker binder is converted with MarkerStub.asInterface and passed to the abstract
 * getInfoWindow or getInfoContents, and the wrapper that comes back is written after
 * writeNoException. onTransactInternal is final, so subclasses supply the two getters but cannot
 * change this routing.
 */
package app.maps;

import android.os.Parcel;

import util.ObjectWrapper;
import maps.internal.model.InterfaceStub;
import maps.internal.model.MarkerStub;
import internal.ParcelUtils;

public  abstract class InfoWindowAdapterStub extends InterfaceStub implements InfoWindowAdapter {

    public InfoWindowAdapterStub() {
        super("com.google.android.gms.maps.internal.IInfoWindowAdapter");
    }

    @Override
    protected final boolean onTransactInternal(int code, Parcel data, Parcel reply, int flags) {
        switch(code){
            case 1:
                ObjectWrapper result = getInfoWindow(MarkerStub.asInterface
                        (data.readStrongBinder()));
                reply.writeNoException();
                ParcelUtils.writeObjectWrapper(reply, result);
                return true;
            case 2:
                // result is declared in case 1 but its scope is the whole switch, so case 2 only
                // assigns it; placing case 2 before case 1 would not compile.
                result = getInfoContents(MarkerStub.asInterface(data.readStrongBinder
                        ()));
                reply.writeNoException();
                ParcelUtils.writeObjectWrapper(reply, result);
                return true;
            default:
                return false;
        }
    }


}
