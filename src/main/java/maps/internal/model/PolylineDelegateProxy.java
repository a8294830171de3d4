/*
 * Client proxy for PolylineDelegate. isSameAs sends the other delegate as a strong interface under
 * code 15 and decodes a boolean. getHashCode sends only the token under code 16 and reads an int.
 * Each method recycles the reply after reading it.
 */
package maps.internal.model;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

final class PolylineDelegateProxy extends BinderProxy implements PolylineDelegate {
    PolylineDelegateProxy(IBinder binder) {
        super(binder, "com.google.android.gms.maps.model.internal.IPolylineDelegate");
    }

    @Override
    public final boolean isSameAs(PolylineDelegate other) throws RemoteException {
        Parcel request = newRequestParcel();
        ParcelCodec.writeStrongInterface(request, other);
        Parcel result = transactAndRead(15, request);
        boolean boolResult = ParcelCodec.readBoolean(result);
        result.recycle();
        return boolResult;
    }

    @Override
    public final int getHashCode() throws RemoteException {
        // The request carries only the token; the reply's first int after the exception header is
        // the hash.
        Parcel result = transactAndRead(16, newRequestParcel());
        int intResult = result.readInt();
        result.recycle();
        return intResult;
    }
}
