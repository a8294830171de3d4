package app.retry;

import java.util.Random;

/**
 * Represents an exponential policy used to determine the next retry to make to the service.
 */
public final class ExponentialBackoffPolicy extends RetryPolicy {
    private int maxDelay;
    private int minDelay;
    private final Random random = new Random();

    /**
     * Initializes a new instance of the ExponentialBackoffPolicy class with default settings.
     */
    public ExponentialBackoffPolicy() {
        this(30000, 3);
    }

    /**
     * Initializes a new instance of the ExponentialBackoffPolicy class with specified settings.
     *
     * @param deltaBackoff The back-off interval between retries. Multiples of this value will be used to define the next retry attempt.
     * @param maxAttempts  The maximum number of attempts before failing.
     */
    public ExponentialBackoffPolicy(int deltaBackoff, int maxAttempts) {
        super(deltaBackoff, maxAttempts);
        this.maxDelay = 90000;
        this.minDelay = 3000;
    }

    /**
     * Initializes a new instance of the ExponentialBackoffPolicy class with specified settings.
     *
     * @param minBackoff   The mininum back-off interval, in milliseconds.
     * @param deltaBackoff The back-off interval, in milliseconds, between retries. Multiples of this value will be used to define the next retry attempt.
     * @param maxBackoff   The maximum back-off time.
     * @param maxAttempts  The maximum number of attempts before failing.
     */
    public ExponentialBackoffPolicy(int minBackoff, int deltaBackoff, int maxBackoff, int maxAttempts) {
        super(deltaBackoff, maxAttempts);
        this.minDelay = minBackoff;
        this.maxDelay = maxBackoff;
    }

    /**
     * Clones this RetryPolicy with its current settings.
     *
     * @return - A RetryPolicy with the same settings as this RetryPolicy.
     */
    @Override
    public RetryPolicy create(Request request) {
        // Each request gets a fresh copy, so the per-instance failure timestamps set by
        // recordFailure are never shared between requests.
        return new ExponentialBackoffPolicy(this.minDelay, this.initialDelay, this.maxDelay, this.maxAttempts);
    }

    /**
     * Determines whether the operation should be retried and the interval until the next retry.
     *
     * @param retryContext - An instance of the RetryContext class that contains state information for use by this instance of the retry policy.
     * @param request      - The request to be retried.
     * @return - A RetryDecision that indicates whether to retry the operation, and the delay before the attempt
     */
    @Override
    public RetryDecision shouldRetry(RetryContext retryContext, Request request) {
        // Must run before the attempt check so the failure time is recorded even when no retry
        // follows.
        final boolean primaryNotFound = recordFailure(retryContext);

        // Attempts numbered at or above maxAttempts never get a retry.
        if (retryContext.getAttempt() < this.maxAttempts) {
            final int statusCode = retryContext.getResponse().getStatusCode();

            // Retried: a 404 from the secondary, any status below 300, 408, and 5xx except 501 and
            // 505. Other 3xx and 4xx are not retried.
            if ((primaryNotFound || statusCode < 300 || statusCode >= 500 || statusCode == 408)
                    && statusCode != 501 // Don't retry on not-implemented
                    && statusCode != 505 // HTTP Version not supported
            ) {
                // Grows as 1, 3, 7, 15 for attempts 1, 2, 3, 4.
                final double incrementDelta = (Math.pow(2, retryContext.getAttempt()) - 1);

                // Random multiplier in [0.8, 1.2) of initialDelay; with 30000 it is 24000 to
                // 35999. initialDelay must be at least 1, or nextInt gets a bound of 0 and throws.
                final double boundedRandDelta = (int) (this.initialDelay * 0.8)
                        + random.nextInt((int) (this.initialDelay * 1.2) - (int) (this.initialDelay * 0.8));

                final double incrementDeltaWithBound = incrementDelta * boundedRandDelta;

                // With the defaults (min 3000, delta 30000, max 90000), attempt 1 waits 27000 to
                // 38999 ms, and attempt 2 is capped at 90000.
                final int retryInterval = (int) Math.round(
                        Math.min(this.minDelay + incrementDeltaWithBound, this.maxDelay)
                );

                // buildDecision subtracts the time already passed since the endpoint failed.
                return buildDecision(retryContext, primaryNotFound, retryInterval);
            }
        }

        // Null means no retry.
        return null;
    }
}
