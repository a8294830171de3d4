package apiclient;

import android.os.Bundle;

/**
 * Callback methods for receiving events about the connection state.
 */
public interface ConnectionCallbacks {
	
	/**
	 * Notification of connection suspension.
	 */
	void onConnectionSuspended(int type);
	
	/**
	 * Notification that a connection is established.
	 */
	 void onConnected(Bundle connectionHint);

}
