package apiclient;

import com.google.android.gms.common.api.Status;

/** 
 * Creates the exception that matches a {@link Status}. 
 */ 
public class StatusExceptionFactory implements LogbookFilter {

	@Override
	public Exception createException(Status status) {
		return h1.b_2.a(status);
	}

}
