package app.binder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class BinderStub extends Binder implements IInterface {

  protected BinderStub(final String DESCRIPTOR) {
    attachInterface(this, DESCRIPTOR);
  }

  @Override
  public IBinder asBinder() {

    return this;
  }

  protected abstract boolean dispatchTransact(final int CODE, final Parcel FROM, final Parcel TO, final int FLAGS);

  @Override
  public boolean onTransact(final int CODE, final Parcel FROM, final Parcel REPLY, final int FLAGS)
      throws RemoteException {
    // Codes up to the last user call code only get their interface token checked;
    // higher codes are handed to the framework first.
    boolean result;
    if (!(CODE > 16777215)) {
      FROM.enforceInterface(this.getInterfaceDescriptor());
      result = false;
    }
    else {
      result = super.onTransact(CODE, FROM, REPLY, FLAGS);
    }

    return result ? true
                  : dispatchTransact(CODE, FROM, REPLY, FLAGS);
  }
}
