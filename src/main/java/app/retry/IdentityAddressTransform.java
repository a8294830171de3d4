package app.retry;

public final class IdentityAddressTransform extends AddressTransform {

    /**
     * Gets a singleton of the IdentityAddressTransform.
     */
    public static final AddressTransform IDENTITY = new IdentityAddressTransform();

    /**
     * Returns the path prefix, which is empty for the identity transform.
     */
    @Override
    public String getPrefix(boolean secondaryAllowed) {
        return "";
    }

    /**
     * Returns the address unchanged.
     */
    @Override
    public Address2 apply(Address2 address, Request request) {
        // Returns the same object, not a copy.
        return address;
    }

    /**
     * Private, so IDENTITY is the only instance.
     */
    private IdentityAddressTransform() {
        // nothing to do
    }

}
