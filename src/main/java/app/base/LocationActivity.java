/*
 * Abstract subclass that adds nothing, so its subclasses get NearbyPlacesActivity's location and
 * place picking unchanged.
 */
package app.base;

public abstract class LocationActivity extends NearbyPlacesActivity {
}
