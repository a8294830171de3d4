/*
 * Declares getters and setters for the address and place name, while latitude, longitude, altitude
 * and place id can only be set.
 */
package app.data2;

public interface Location2 {
    String getAdress();
    void setAdress(String adress);

    void setLatitude(Double latitude);

    void setLongitude(Double longitude);

    void setAltitute(Double altitute);

    void setPlaceId(String placeId);

    String getPlaceName();
    void setPlaceName(String placeName);
}
