/*
 * Client proxy for MarkerDelegate. Each method sends a fixed transaction code (17, 29, 18, 30 or
 * 16) that must match the remote dispatch. Getters send only the interface token. Setters add one
 * strong interface and read nothing back but a possible exception.
 */
package maps.internal.model;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;

final class MarkerProxy extends BinderProxy implements MarkerDelegate {

    MarkerProxy(IBinder binder) {
        super(binder, "com.google.android.gms.maps.model.internal.IMarkerDelegate");
    }

    @Override
    public final int getIndex() throws RemoteException {
        // The request holds only the token, since getIndex takes no arguments.
        Parcel result = transactAndRead(17, newRequestParcel());
        int intResult = result.readInt();
        result.recycle();
        return intResult;
    }

    @Override
    public final void setIcon(IObjectWrapper icon) throws RemoteException {
        Parcel request = newRequestParcel();
        // ParcelCodec.writeStrongInterface puts the icon's binder into the request so the remote
        // side can call back into it.
        ParcelCodec.writeStrongInterface(request, icon);
        // transactVoid recycles both parcels, so nothing may read the request after this call.
        transactVoid(29, request);
    }

    @Override
    public final void setAnchor(IObjectWrapper anchor) throws RemoteException {
        Parcel request = newRequestParcel();
        ParcelCodec.writeStrongInterface(request, anchor);
        transactVoid(18, request);
    }

    @Override
    public final IObjectWrapper getIcon() throws RemoteException {
        Parcel result = transactAndRead(30, newRequestParcel());
        IObjectWrapper iObjectWrapper = IObjectWrapper.Stub.asInterface(result.readStrongBinder());
        result.recycle();
        return iObjectWrapper;
    }

    @Override
    public final boolean isSameMarker(MarkerDelegate marker) throws RemoteException {
        Parcel request = newRequestParcel();
        ParcelCodec.writeStrongInterface(request, marker);
        // Code 16 here means isSameMarker; PolylineDelegateProxy also uses 16 for a different
        // call, which is allowed because codes only count within one descriptor.
        Parcel result = transactAndRead(16, request);
        // The boolean is decoded from the reply through ParcelCodec.readBoolean before the reply
        // is recycled.
        boolean boolResult = ParcelCodec.readBoolean(result);
        result.recycle();
        return boolResult;
    }
}
