package app.retry;

import app.common.Utility;

/**
 * Represents a retry decision.
 */
public class RetryDecision {

    private Endpoint endpoint;
    /**
     * Used only until setDelay is called; buildDecision always overwrites it.
     */
    private int delay = 3000;
    private EndpointMode mode;

    /**
     * Creates a new instance of the RetryDecision class.
     *
     * @param retryContext The {@link RetryContext} instance representing what the state of the current request was for
     *                     which this retry decision is being made.
     */
    public RetryDecision(RetryContext retryContext) {
        // Starts with the endpoint and mode of the failed attempt; buildDecision may redirect it
        // to the primary.
        super();

        Utility.assertNotNull("retryContext", retryContext);

        this.endpoint = retryContext.getEndpoint();
        this.mode = retryContext.getMode();
    }

    /**
     * @return the delay
     */
    public int getDelay() {
        return delay;
    }

    /**
     * @return the endpoint
     */
    public final Endpoint getEndpoint() {
        return endpoint;
    }

    /**
     * @return the endpointMode
     */
    public EndpointMode getMode() {
        return mode;
    }

    /**
     * @param delay the delay to set
     */
    public void setDelay(int delay) {
        // Negative values clamp to 0, so a retry whose interval has already passed runs at once.
        this.delay = delay > 0 ? delay : 0;
    }

    /**
     * @param endpoint the endpoint to set
     */
    public void setEndpoint(Endpoint endpoint) {
        this.endpoint = endpoint;
    }

    /**
     * @param mode the endpointMode to set
     */
    public void setMode(EndpointMode mode) {
        this.mode = mode;
    }

    @Override
    public String toString() {
        // Prints endpoint and delay, for example "(PRIMARY,27000)".
        return String.format(Utility.LOCALE, "(%s,%s)", this.endpoint, this.delay);
    }

}
