/*
 * Service-side base for binder interfaces. The constructor attaches the object under its
 * descriptor. onTransact sends codes above LAST_CALL_TRANSACTION to Binder's own handling and
 * falls through to onTransactInternal only when Binder does not handle them. For application codes
 * it checks the interface token first, then dispatches to onTransactInternal.
 */
package maps.internal.model;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class InterfaceStub extends Binder implements IInterface {

    protected InterfaceStub(String descriptor) {
        attachInterface(this, descriptor);
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    protected abstract boolean onTransactInternal(int transactId, Parcel request, Parcel reply, int flags);

    @Override
    public final boolean onTransact(int transaction, Parcel request, Parcel reply, int flags) throws RemoteException {
        // Higher codes are system transactions that Binder handles first.
        if (transaction > IBinder.LAST_CALL_TRANSACTION) {
            if (super.onTransact(transaction, request, reply, flags)) {
                return true;
            }
        } else {
            // enforceInterface throws a SecurityException when the token does not match, and it
            // leaves the request positioned at the arguments.
            request.enforceInterface(getInterfaceDescriptor());
        }
        return onTransactInternal(transaction, request, reply, flags);
    }
}
