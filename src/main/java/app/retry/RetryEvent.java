/*
 * A request event that also carries the RetryContext of the attempt, returned by getContext.
 */
package app.retry;

public final class RetryEvent extends RequestEvent {
    private final RetryContext context;

    public RetryEvent(Request request, Object state, Response response, RetryContext retryContext) {
        super(request, state, response);
        this.context = retryContext;
    }

    public RetryContext getContext() {
        return context;
    }

}
