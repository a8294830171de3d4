/*
 * Base for calls whose outcome goes to a task source: subclasses supply doExecute, and execute
 * turns each failure into a call on taskSource.c.
 */
package apiclient;

import android.os.DeadObjectException;
import android.os.RemoteException;

import com.google.android.gms.common.api.Status;

abstract class ApiTask extends ClientApiCall {

	protected final f2.e_2 taskSource;
	
	public ApiTask(int i, f2.e_2 taskSource) {
		super(i);
		this.taskSource = taskSource;
	}

	@Override
	public void setFailure(Status status) {
		taskSource.c(new f1.b_2(status));
	}
	
	protected abstract void doExecute(ApiManager.ClientConnection client) throws RemoteException;
	
	/**
	 * A DeadObjectException is reported and then rethrown so the caller still sees it; any other
	 * RemoteException is reported as a status and swallowed; runtime errors go to fail.
	 */
	@Override
	public final void execute(ApiManager.ClientConnection client) throws DeadObjectException {
		try {
			doExecute(client);
		} catch (DeadObjectException e) {
			setFailure(ApiCall.toStatus(e));
			throw e;
		} catch (RemoteException e) {
			setFailure(ApiCall.toStatus(e));
		} catch (RuntimeException e) {
			fail(e);
		}
	}
	
	@Override
	public void fail(Exception e) {
		taskSource.c(e);
	}

}
