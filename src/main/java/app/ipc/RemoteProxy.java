/*
 * Base for client-side binder proxies. Subclasses call newRequest to get a parcel already stamped
 * with the interface descriptor, fill it, and pass it to transactAndRead. That method sends it
 * over the wrapped IBinder and returns the reply, which the caller then reads and recycles.
 */
package app.ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Base class for binder proxies.
 */
public abstract class RemoteProxy implements IInterface {

	private final IBinder remote;
	private final String descriptor;

	protected RemoteProxy( final IBinder remote, final String descriptor) {
		this.remote = remote;
		this.descriptor = descriptor;
	}

	@Override
	public IBinder asBinder() {
		return remote;
	}

	protected final Parcel newRequest() {
		Parcel request;
		request = Parcel.obtain();
		request.writeInterfaceToken( descriptor);
		return request;
	}

	protected final Parcel transactAndRead( final int transactionId, final Parcel request) throws RemoteException {
		Parcel reply;
		reply = Parcel.obtain();
		try {
			remote.transact( transactionId, request, reply, 0);
			// readException rethrows an exception the remote side wrote into the reply, so remote
			// failures surface here and the half-read reply is recycled before rethrowing.
			reply.readException();
		} catch ( final RuntimeException | RemoteException e ) {
			reply.recycle();
			throw( e);
		} finally {
			// The request is recycled on success and failure alike, so callers must not touch it
			// after this call.
			request.recycle();
		}
		return reply;
	}

}
