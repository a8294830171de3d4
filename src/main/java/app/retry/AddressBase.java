/*
 * Holds an absolute base address and the transform to apply to it, checking both once at
 * construction so subclasses can read them through final getters without validating again.
 */
package app.retry;

import app.common.Utility;

public abstract class AddressBase {

    private Address2 address;
    private boolean ipHost;

    protected AddressTransform transform;

    protected AddressBase(Address2 baseAddress, AddressTransform transform) {
        Utility.assertNotNull("baseUri", baseAddress);

        // Only absolute base addresses are permitted
        if (!baseAddress.isAbsolute()) {
            // A relative address fails here, before any field is set.
            throw new IllegalArgumentException(String.format("Address %s is a relative address. Only absolute addresses are permitted.", baseAddress));
        }

        if (transform == null) {
            // A null transform is replaced by the identity singleton, so a missing transform
            // leaves the address unchanged.
            transform = IdentityAddressTransform.IDENTITY;
        }

        this.transform = transform;
        this.ipHost = Utility.isIpHost(baseAddress.getHost());
        this.address = baseAddress;
    }

    /**
     * Gets the address transform.
     */
    public final AddressTransform getTransform() {
        return transform;
    }

    /**
     * Gets the address.
     */
    public final Address2 getAddress() {
        return address;
    }

}
