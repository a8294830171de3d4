// Stand-in for Play services' exception that the place picker's Intent cannot be built until the
// services are repaired or updated (see places.PlacePicker).
package services;

public class ServicesRepairException extends Exception {
}
