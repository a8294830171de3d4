/*
 * Client-side proxy for the camera-update factory. newLatLngZoom writes the position and then the
 * zoom into a request parcel from the base class, runs transaction 9 through transactAndRead, and
 * turns the strong binder in the response into an ObjectWrapper with
 * ObjectWrapper.Stub.asInterface.
 */
package app.maps;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;

import util.ObjectWrapper;
import maps.internal.model.BinderProxy;
import internal.ParcelUtils;

public final class CameraUpdateFactoryDelegateProxy  extends BinderProxy implements CameraUpdateFactoryDelegate {

    CameraUpdateFactoryDelegateProxy(IBinder binder){
        super(binder, "com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate");
    }

    @Override
    public final ObjectWrapper newLatLngZoom(LatLng latLng, float floatValue) throws
            RemoteException

    {
        Parcel request = newRequestParcel();
        ParcelUtils.writeLatLng(request, latLng);
        request.writeFloat(floatValue);
        Parcel response = transactAndRead(9, request);
        ObjectWrapper cameraUpdate =  ObjectWrapper.Stub.asInterface(response.readStrongBinder());
        // Recycle only after the binder has been read, because a recycled Parcel must not be read
        // again.
        response.recycle();
        return cameraUpdate;

    }
}
