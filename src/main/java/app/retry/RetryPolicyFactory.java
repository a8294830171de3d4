package app.retry;

/**
 * Produces the RetryPolicy used for one request; an implementation may return a fresh or a shared
 * instance.
 */
public interface RetryPolicyFactory {

    /**
     * Clones this RetryPolicy with its current settings.
     *
     * @return - A RetryPolicy with the same settings as this RetryPolicy.
     */
    RetryPolicy create(Request request);

}
