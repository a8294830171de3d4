/*
 * Groups an owning ApiCall, a session id and an f1.d_2 listener in three final public fields.
 */
package apiclient;

public final class ClientSession
{

	public final ApiCall owner;

	public final int sessionId;

	public final f1.d_2 listener;

	public ClientSession(ApiCall owner, int sessionId, f1.d_2 listener) {
		this.owner = owner;
		this.sessionId = sessionId;
		this.listener = listener;
	}

}
