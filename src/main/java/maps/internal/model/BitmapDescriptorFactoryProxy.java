package maps.internal.model;

import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import wrapper.WrappedObject;

/**
 * Proxy package private
 */
final class BitmapDescriptorFactoryProxy extends BinderProxy implements BitmapDescriptorFactoryDelegate {

    /**
     * Codes 1, 5 and 6 must match the remote dispatch. Each call returns the reply's binder
     * wrapped as a WrappedObject.
     */
    BitmapDescriptorFactoryProxy(IBinder binder) {
        super(binder, "com.google.android.gms.maps.model.internal.IBitmapDescriptorFactoryDelegate");
    }

    @Override
    public final WrappedObject fromResource(int resourceId) throws RemoteException {
        Parcel request = newRequestParcel();
        request.writeInt(resourceId);
        Parcel result = transactAndRead(1, request);
        // The binder is read before the reply is recycled. Reading it afterwards would use a
        // recycled parcel.
        WrappedObject iObjectWrapper = WrappedObject.Stub.asInterface(result.readStrongBinder());
        result.recycle();
        return iObjectWrapper;
    }

    @Override
    public final WrappedObject fromHue(float f) throws RemoteException {
        Parcel request = newRequestParcel();
        // The hue is sent unchanged, with no range check on this side.
        request.writeFloat(f);
        Parcel result = transactAndRead(5, request);
        WrappedObject iObjectWrapper = WrappedObject.Stub.asInterface(result.readStrongBinder());
        result.recycle();
        return iObjectWrapper;
    }

    @Override
    public final WrappedObject fromBitmap(Bitmap bitmap) throws RemoteException {
        Parcel request = newRequestParcel();
        // The bitmap is written as a parcelable into the request.
        ParcelCodec.writeParcelable(request, bitmap);
        Parcel result = transactAndRead(6, request);
        WrappedObject iObjectWrapper = WrappedObject.Stub.asInterface(result.readStrongBinder());
        result.recycle();
        return iObjectWrapper;
    }
}
