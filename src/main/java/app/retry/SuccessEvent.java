/*
 * A RequestEvent subtype that passes request, state and response straight to its superclass.
 */
package app.retry;

public final class SuccessEvent extends RequestEvent {

    public SuccessEvent(Request request, Object state, Response response) {
        super(request, state, response);
    }
}
