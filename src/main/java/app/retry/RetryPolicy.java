package app.retry;

import java.util.Date;

import app.common.Utility;

/**
 * Represents the base class for client retry policies.
 */
public abstract class RetryPolicy implements RetryPolicyFactory {

    /**
     * The time when the primary endpoint failed.
     */
    protected Date primaryFailedAt = null;

    /**
     * The time when the secondary endpoint failed.
     */
    protected Date secondaryFailedAt = null;

    /**
     * The delta backoff interval, in milliseconds, between retries.
     */
    protected int initialDelay;

    /**
     * The maximum number of attempts.
     */
    protected int maxAttempts;

    /**
     * Leaves initialDelay and maxAttempts at 0 and both failure times null.
     */
    public RetryPolicy() {
    }

    /**
     * Records the failure of the endpoint associated with the retry context.
     *
     * @param retryContext The RetryContext to be evaluated.
     * @return true if a 404 was received on the secondary endpoint; otherwise, false.
     */
    protected boolean recordFailure(RetryContext retryContext) {
        Utility.assertNotNull("retryContext", retryContext);

        // Any endpoint other than PRIMARY updates the secondary timestamp.
        if (retryContext.getResponse().getEndpoint() == Endpoint.PRIMARY) {
            this.primaryFailedAt = retryContext.getResponse().getDate();
        } else {
            this.secondaryFailedAt = retryContext.getResponse().getDate();
        }

        // True only for a 404 from the secondary; callers pass this on as moveToPrimary.
        return (retryContext.getResponse().getEndpoint() == Endpoint.SECONDARY) && (retryContext.getResponse().getStatusCode() == 404);
    }

    /**
     * Builds the retry decision.
     *
     * @param retryContext    The RetryContext associated with the request.
     * @param moveToPrimary   True to indicate to move to the primary; otherwise, false.
     * @param retryIntervalMs The retry interval to use in milliseconds.
     * @return The RetryDecision to use for this request.
     */
    protected RetryDecision buildDecision(RetryContext retryContext, boolean moveToPrimary, long retryIntervalMs) {
        final RetryDecision decision = new RetryDecision(retryContext);

        // SECONDARY_ONLY mode is never overridden, even when moving to the primary is requested.
        if (moveToPrimary && (retryContext.getMode() != EndpointMode.SECONDARY_ONLY)) {
            decision.setMode(EndpointMode.PRIMARY_ONLY);
            decision.setEndpoint(Endpoint.PRIMARY);
        }

        // Uses the failure time of the endpoint the retry will target, which may differ from the
        // endpoint that just failed.
        final Date failedAt = decision.getEndpoint() == Endpoint.PRIMARY ? this.primaryFailedAt
                : this.secondaryFailedAt;

        // A failure time in the future gives a negative elapsed value, which is treated as 0 on
        // the next line.
        final long elapsed = failedAt != null ? (new Date()).getTime() - failedAt.getTime() : 0;
        final long retryInterval = elapsed > 0 ? elapsed : 0;
        // Example: interval 27000 ms, failure 5000 ms ago, delay 22000. If more time has passed
        // than the interval, the result is negative and setDelay turns it into 0.
        final int delay = (int) (retryIntervalMs - retryInterval);

        // If the target endpoint has no recorded failure, the retry gets no delay.
        decision.setDelay(failedAt != null ? delay : 0);

        return decision;
    }

    /**
     * @param initialDelay The delta backoff interval between retries.
     * @param maxAttempts  The maximum number of attempts.
     */
    public RetryPolicy(int initialDelay, int maxAttempts) {
        this.initialDelay = initialDelay;
        this.maxAttempts = maxAttempts;
    }

    /**
     * Determines whether the operation should be retried and the interval until the next retry.
     *
     * @param retryContext - An instance of the RetryContext class that contains state information for use by this instance of the retry policy.
     * @param request      - The request to be retried.
     * @return A RetryDecision that indicates whether to retry the operation, and the delay before the next attempt
     */
    public abstract RetryDecision shouldRetry(RetryContext retryContext, Request request);
}
