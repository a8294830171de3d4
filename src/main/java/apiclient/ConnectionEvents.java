package apiclient;

import android.os.Bundle;

import e1.a_2;

/**
 * Callback methods for receiving events about the connection state.
 */
public interface ConnectionEvents {

	/**
	 * Joins failure, availability and connected events in one interface.
	 */
	void onConnectionFailed(a_2 connectionResult);

	void onAvailabilityChanged(int status, boolean availiable);

	void onConnected(Bundle connectionHint);

}
