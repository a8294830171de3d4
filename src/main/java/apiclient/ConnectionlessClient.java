/*
 * Wraps an f1.d_2 and forwards execute to its c and getLooper to its f; methods not overridden
 * here keep UnsupportedApiClient's behaviour, built with the message passed to super.
 */
package apiclient;

import android.os.Looper;

/**
 * Client that forwards its calls to a connectionless API.
 */
public final class ConnectionlessClient extends UnsupportedApiClient {

	private final f1.d_2 client;

	public ConnectionlessClient(f1.d_2 client) {
		super("Method is not supported by connectionless client. APIs supporting connectionless client must not "
				+ "call this method.");
		this.client = client;
	}

	@Override
	public final com.google.android.gms.common.api.internal.a_2 execute(com.google.android.gms.common.api.internal.a_2 task) {
		return client.c(task);
	}

	@Override
	public final Looper getLooper() {
		return client.f();
	}

}
