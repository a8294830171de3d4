package app.route;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import model.Named;

/**
 * Looks up the named places around a position: an OpenStreetMap Overpass query for the nodes with
 * a name within the given radius (metres). Each result is a Place whose description is its
 * address, or its kind when the map has no address for it.
 */
public class PlacesClient {

    /** The Overpass interpreter the query is sent to, unless the JVM property places.url names another. */
    public static final String ENDPOINT = "https://overpass-api.de/api/interpreter";

    /** At most this many places are returned. */
    private static final int MAX_RESULTS = 30;

    /**
     * A named place found near the position.
     */
    public static class Place implements Named {
        private final String code;
        private final String name;
        private final String description;
        private final double latitude;
        private final double longitude;

        public Place(String code, String name, String description, double latitude, double longitude) {
            this.code = code;
            this.name = name;
            this.description = description;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        /** The attribution the map data asks for. */
        @Override
        public CharSequence getTitle() {
            return "&copy; OpenStreetMap contributors";
        }

        /** The map's id of the place. */
        @Override
        public String getCode() {
            return code;
        }

        @Override
        public CharSequence getDescription() {
            return description;
        }

        @Override
        public CharSequence getName() {
            return name;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }
    }

    /**
     * The named places within radius metres of latitude/longitude (decimal degrees, as text).
     * Throws IOException when the service cannot be reached or answers with an error.
     */
    public List searchNearby(String latitude, String longitude, String radius) throws IOException {
        String query = "[out:json][timeout:20];node(around:" + Integer.parseInt(radius) + ","
                + Double.parseDouble(latitude) + "," + Double.parseDouble(longitude) + ")[name];out " + MAX_RESULTS + ";";
        URL url = new URL(System.getProperty("places.url", ENDPOINT) + "?data=" + URLEncoder.encode(query, "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Place search failed: HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            try {
                return parse(readAll(in));
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The places of an Overpass JSON answer, in the order given.
     */
    static List parse(String json) throws IOException {
        try {
            List places = new ArrayList();
            JSONArray elements = new JSONObject(json).optJSONArray("elements");
            if (elements == null) return places;
            for (int i = 0; i < elements.length(); i++) {
                JSONObject element = elements.getJSONObject(i);
                JSONObject tags = element.optJSONObject("tags");
                if (tags == null || !tags.has("name")) continue;
                places.add(new Place(String.valueOf(element.optLong("id")), tags.optString("name"), describe(tags),
                        element.optDouble("lat"), element.optDouble("lon")));
            }
            return places;
        } catch (org.json.JSONException e) {
            throw new IOException("Unreadable place search answer", e);
        }
    }

    /**
     * "street number, postcode city" from the address tags, or the kind of place (amenity, shop,
     * ...) when no address is tagged.
     */
    private static String describe(JSONObject tags) {
        StringBuilder street = new StringBuilder(tags.optString("addr:street"));
        if (street.length() > 0 && tags.has("addr:housenumber")) {
            street.append(' ').append(tags.optString("addr:housenumber"));
        }
        StringBuilder city = new StringBuilder(tags.optString("addr:postcode"));
        if (tags.has("addr:city")) {
            if (city.length() > 0) city.append(' ');
            city.append(tags.optString("addr:city"));
        }
        if (street.length() > 0 && city.length() > 0) return street + ", " + city;
        if (street.length() > 0 || city.length() > 0) return street.toString() + city;
        for (String key : new String[]{"amenity", "shop", "tourism", "leisure", "office", "building"}) {
            if (tags.has(key)) return tags.optString(key);
        }
        return "";
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
