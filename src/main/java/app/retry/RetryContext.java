/*
 * Immutable snapshot of one request attempt: its attempt number, response, endpoint and endpoint
 * mode. RetryPolicy.recordFailure reads the response from it, and RetryDecision starts from its
 * endpoint and mode, which buildDecision may then switch to the primary.
 */
package app.retry;

import app.common.Utility;

public final class RetryContext {
    private final int attempt;
    private final Response response;
    private final Endpoint endpoint;
    private final EndpointMode mode;

    public RetryContext(int attempt, Response response, Endpoint endpoint, EndpointMode mode) {
        this.attempt = attempt;
        this.response = response;
        this.endpoint = endpoint;
        this.mode = mode;
    }

    public int getAttempt() {
        return attempt;
    }

    public Response getResponse() {
        return response;
    }

    public EndpointMode getMode() {
        return mode;
    }

    public Endpoint getEndpoint() {
        return endpoint;
    }

    /**
     * Returns a string representation of this instance
     *
     * @return - The string representation of this instance
     */
    @Override
    public String toString() {
        // Formats as (attempt,mode) using Utility.LOCALE, for example "(2,PRIMARY_ONLY)".
        return String.format(
                Utility.LOCALE, "(%s,%s)", this.attempt, this.mode);
    }
}
