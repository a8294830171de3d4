package app.retry;

/**
 * Represents a retry policy that has a single attempt and no retries.
 */
public final class NoRetryPolicy extends RetryPolicy {

    /**
     * Instance of no retry policy.
     */
    private static NoRetryPolicy instance;

    /**
     * Initializes the instance.
     */
    static {
        // Built with the no-argument base constructor, so initialDelay and maxAttempts stay 0.
        instance = new NoRetryPolicy();
    }

    /**
     * Gets the single instance of the no retry policy.
     *
     * @return Instance of no retry policy.
     */
    public static NoRetryPolicy getInstance() {
        return instance;
    }

    /**
     * Clones this RetryPolicy with its current settings.
     *
     * @return - A RetryPolicy with the same settings as this RetryPolicy.
     */
    @Override
    public RetryPolicy create(Request request) {
        // The shared instance is returned rather than a copy. shouldRetry never calls
        // recordFailure, so the failure timestamps stay null and nothing per-request is kept.
        return NoRetryPolicy.getInstance();
    }

    /**
     * Determines whether the operation should be retried and the interval until the next retry.
     *
     * @param retryContext The RetryContext.
     * @param request      - The request to be retried.
     * @return A RetryDecision that indicates whether to retry the operation, and the delay before the next attempt
     */
    @Override
    public RetryDecision shouldRetry(RetryContext retryContext, Request request) {
        // Never retry
        return null;
    }

}
