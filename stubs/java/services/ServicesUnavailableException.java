// Stand-in for Play services' exception that the place picker's Intent cannot be built because the
// services are missing (see places.PlacePicker).
package services;

public class ServicesUnavailableException extends Exception {
}
