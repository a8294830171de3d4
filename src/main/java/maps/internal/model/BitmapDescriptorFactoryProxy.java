/*
 * Client proxy for BitmapDescriptorFactoryDelegate. Each method writes the token and its one
 * argument, sends them under its code, then reads a strong binder from the reply and wraps it with
 * IObjectWrapper.Stub.asInterface. Each method recycles the reply after reading it, and the base
 * class recycles the request.
 */
package maps.internal.model;

import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;

/**
 * Proxy package private
 */
final class BitmapDescriptorFactoryProxy extends BinderProxy implements BitmapDescriptorFactoryDelegate {

    /**
     * Codes 1, 5 and 6 must match the remote dispatch. Each call returns the reply's binder
     * wrapped as a IObjectWrapper.
     */
    BitmapDescriptorFactoryProxy(IBinder binder) {
        // The descriptor must equal the one BitmapDescriptorFactoryStub attaches, or the receiving
        // InterfaceStub rejects the call in enforceInterface.
        super(binder, "com.google.android.gms.maps.model.internal.IBitmapDescriptorFactoryDelegate");
    }

    @Override
    public final IObjectWrapper fromResource(int resourceId) throws RemoteException {
        Parcel request = newRequestParcel();
        request.writeInt(resourceId);
        Parcel result = transactAndRead(1, request);
        // The binder is read before the reply is recycled on the next line; reading it afterwards
        // would use a recycled parcel.
        IObjectWrapper iObjectWrapper = IObjectWrapper.Stub.asInterface(result.readStrongBinder());
        result.recycle();
        return iObjectWrapper;
    }

    @Override
    public final IObjectWrapper fromHue(float f) throws RemoteException {
        Parcel request = newRequestParcel();
        request.writeFloat(f);
        Parcel result = transactAndRead(5, request);
        IObjectWrapper iObjectWrapper = IObjectWrapper.Stub.asInterface(result.readStrongBinder());
        result.recycle();
        return iObjectWrapper;
    }

    @Override
    public final IObjectWrapper fromBitmap(Bitmap bitmap) throws RemoteException {
        Parcel request = newRequestParcel();
        // The bitmap is written through ParcelCodec.writeParcelable instead of a plain write call.
        ParcelCodec.writeParcelable(request, bitmap);
        Parcel result = transactAndRead(6, request);
        IObjectWrapper iObjectWrapper = IObjectWrapper.Stub.asInterface(result.readStrongBinder());
        result.recycle();
        return iObjectWrapper;
    }
}
