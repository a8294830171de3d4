/*
 * Client side of a binder interface; it keeps the remote binder and the interface descriptor that
 * subclasses send with each call. A subclass builds a request with newRequestParcel and passes it
 * to transactAndRead or transactVoid, and both recycle that request. transactAndRead hands the
 * reply to the caller, who must recycle it, but recycles the reply itself when the call fails.
 * transactVoid recycles both parcels.
 */
package maps.internal.model;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class BinderProxy implements IInterface {

    private final IBinder binder;
    private final String descriptor;

    protected BinderProxy(IBinder binder, String descriptor) {
        this.binder = binder;
        this.descriptor = descriptor;
    }

    @Override
    public final IBinder asBinder() {
        return binder;
    }

    protected final Parcel transactAndRead(int method, Parcel parcel) throws RemoteException {
        Parcel result = Parcel.obtain();
        try {
            // Flags 0 makes this a blocking call that waits for the reply rather than a one-way
            // call.
            binder.transact(method, parcel, result, 0);
            // readException rethrows any exception the remote side wrote into the reply before the
            // result data.
            result.readException();
        } catch (RuntimeException | RemoteException e) {
            result.recycle();
            throw e;
        } finally {
            parcel.recycle();
        }
        return result;
    }

    protected final Parcel newRequestParcel() {
        Parcel parcel = Parcel.obtain();
        // The interface token is written first, so arguments follow it and the remote
        // enforceInterface check can match the descriptor.
        parcel.writeInterfaceToken(descriptor);
        return parcel;
    }

    protected final void transactVoid(int method, Parcel parcel) throws RemoteException {
        Parcel result = Parcel.obtain();
        try {
            binder.transact(method, parcel, result, 0);
            result.readException();
        } finally {
            parcel.recycle();
            result.recycle();
        }
    }
}
