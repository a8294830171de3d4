/*
 * Holds one int constant that NearbyPlacesActivity passes to getStringArray to get the radius
 * entries.
 */
package app.base;

public abstract class ProviderArrayIds {

    public static final int stringArrayId = 2130903075;
}
