/*
 * Client-side base for a Binder interface proxy. A subclass builds a request with
 * newRequestParcel, which already carries the interface token, and then sends it with transact or
 * transactOneway. Both send methods recycle the request parcel afterwards.
 */
package app.binder;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class BinderProxy implements IInterface {

  private final IBinder remote;
  private final String descriptor;

  protected BinderProxy(final IBinder remote, final String interfaceDescriptor) {
    this.remote = remote;
    descriptor = interfaceDescriptor;
  }

  @Override
  public IBinder asBinder() {
    return remote;
  }

  protected final Parcel newRequestParcel() {
    final Parcel retVal = Parcel.obtain();
    retVal.writeInterfaceToken(descriptor);
    return retVal;
  }

  protected final void transact(final int code, final Parcel parcel) throws RemoteException {
    final Parcel reply = Parcel.obtain();

    try {
      remote.transact(code, parcel, reply, 0);
      // Rethrows any exception the remote side wrote into the reply, so a failed remote call
      // surfaces here as an exception.
      reply.readException();
    }
    finally {
      parcel.recycle();
      reply.recycle();
    }
  }

  protected final void transactOneway(final int code, final Parcel parcel) {
    try {
      try {
        // A one-way call returns without waiting, so no reply parcel is passed.
        remote.transact(code, parcel, null, IBinder.FLAG_ONEWAY);
      }
      finally {
        parcel.recycle();
      }
    }
    catch (Throwable thrown) {
      throw rethrowUnchecked(thrown);
    }
  }

  // Rethrows the checked RemoteException without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrowUnchecked(final Throwable thrown) throws T {
    throw (T) thrown;
  }
}
