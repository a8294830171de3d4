/*
 * Base for c0_2 tasks whose constructor always passes null to super.
 */
package apiclient;

public abstract class ConnectionlessTask extends com.google.android.gms.common.api.internal.c0_2 {

	protected ConnectionlessTask() {
		super(null);
	}

}
