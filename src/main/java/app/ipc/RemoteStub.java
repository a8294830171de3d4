/*
 * Server-side base for binder objects. The constructor registers this object under the given
 * descriptor, and onTransact routes each incoming call to handleTransact. Subclasses override
 * handleTransact to serve their own codes and return true when handled.
 */
package app.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Base class for binder stubs.
 * App code should extend this class and implement its own interface.
 */
public abstract class RemoteStub extends Binder implements IInterface {

	protected RemoteStub( String typeName) {
		attachInterface( this, typeName);
	}

	@Override
	public IBinder asBinder() {
		return this;
	}

	protected boolean handleTransact(final int code, final Parcel data, final Parcel reply, final int flags) {
		return false;
	}

	@Override
	public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
		boolean handled = false;
		// Codes above 0xFFFFFF are outside the user transaction range and go to Binder's own
		// handling first. User codes must carry this object's interface token, and a mismatch
		// makes enforceInterface throw.
		if (code > 0xFFFFFF) {
			handled = super.onTransact( code, data, reply, flags);
		} else {
			data.enforceInterface( getInterfaceDescriptor());
		}
		if (handled) {
			return true;
		}
		return handleTransact( code, data, reply, flags);
	}

}
