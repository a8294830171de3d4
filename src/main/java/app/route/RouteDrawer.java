package app.route;

import android.content.Context;
import android.graphics.Color;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import org.joda.time.Period;

/**
 * Draws a recorded route on a Google map: the track as a line coloured by speed (green slow, red
 * at the route's top speed), a marker at the start and one at the destination, and the camera
 * fitted to the track. For a live route updatePosition moves a position marker and follows it.
 */
public class RouteDrawer {

    /** The map drawn on; callers add their own markers and info windows to it. */
    public GoogleMap map;

    private final Context context;
    private final float zoom;
    private Marker positionMarker;

    /**
     * mapType is the stored map type setting (GoogleMap.MAP_TYPE_NORMAL is 1). Without a zoom the
     * camera is fitted to the whole route.
     */
    public RouteDrawer(GoogleMap map, Context context, int mapType) {
        this(map, context, mapType, 0f);
    }

    /**
     * A zoom above 0 is kept when the camera follows the route's last point.
     */
    public RouteDrawer(GoogleMap map, Context context, int mapType, float zoom) {
        this.map = map;
        this.context = context;
        this.zoom = zoom;
        map.setMapType(mapType);
    }

    /**
     * Clears the map and draws the route through the given points. lats and lons must have the same
     * length; times (milliseconds) and speeds may be null, and a null speed draws its segment in
     * the neutral colour. A null destination label draws no destination marker, as for a route
     * still being recorded.
     */
    public void drawRoute(String startLabel, String destLabel, double[] lats, double[] lons, long[] times, Float[] speeds) {
        map.clear();
        positionMarker = null;
        if (lats.length == 0)
            return;

        float maxSpeed = 0f;
        if (speeds != null) {
            for (Float speed : speeds) {
                if (speed != null && speed > maxSpeed)
                    maxSpeed = speed;
            }
        }

        // Consecutive segments of the same colour are drawn as one line, so a long track gives a
        // few lines rather than one per segment.
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        PolylineOptions line = null;
        int lineColor = 0;
        LatLng previous = null;
        for (int i = 0; i < lats.length; i++) {
            LatLng point = new LatLng(lats[i], lons[i]);
            bounds.include(point);
            if (previous != null) {
                Float speed = speeds != null && i < speeds.length ? speeds[i] : null;
                int color = speedColor(speed, maxSpeed);
                if (line == null || color != lineColor) {
                    if (line != null)
                        map.addPolyline(line);
                    line = new PolylineOptions().add(previous).width(8f).color(color);
                    lineColor = color;
                }
                line.add(point);
            }
            previous = point;
        }
        if (line != null)
            map.addPolyline(line);

        LatLng start = new LatLng(lats[0], lons[0]);
        map.addMarker(new MarkerOptions().position(start).title(startLabel)
                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)));

        LatLng end = new LatLng(lats[lats.length - 1], lons[lons.length - 1]);
        if (destLabel != null) {
            String title = destLabel;
            // The trip's duration follows the label when the times are known.
            if (times != null && times.length == lats.length)
                title = destLabel + " (" + DateFormats.getDurationFormatterHm().print(new Period(times[times.length - 1] - times[0])) + ")";
            map.addMarker(new MarkerOptions().position(end).title(title)
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));
        }

        if (zoom > 0f || lats.length == 1) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(end, zoom > 0f ? zoom : 15f));
        } else {
            final CameraUpdate fit = CameraUpdateFactory.newLatLngBounds(bounds.build(), 60);
            try {
                map.moveCamera(fit);
            } catch (IllegalStateException e) {
                // The map has no size before its first layout: fit the route once it is loaded.
                map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                    @Override
                    public void onMapLoaded() {
                        map.moveCamera(fit);
                    }
                });
            }
        }
    }

    /**
     * Moves the live position marker to the point and centres the map on it.
     */
    public void updatePosition(double lat, double lng) {
        LatLng point = new LatLng(lat, lng);
        if (positionMarker == null) {
            positionMarker = map.addMarker(new MarkerOptions().position(point)
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)));
        } else {
            positionMarker.setPosition(point);
        }
        if (zoom > 0f)
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(point, zoom));
        else
            map.animateCamera(CameraUpdateFactory.newLatLng(point));
    }

    /**
     * Green at standstill through yellow to red at the top speed, in ten steps; grey without a
     * speed.
     */
    private int speedColor(Float speed, float maxSpeed) {
        if (speed == null || maxSpeed <= 0f)
            return Color.GRAY;
        float ratio = Math.min(1f, Math.max(0f, speed / maxSpeed));
        ratio = Math.round(ratio * 10f) / 10f;
        // Hue 120 is green and 0 is red.
        return Color.HSVToColor(new float[]{120f * (1f - ratio), 1f, 0.9f});
    }
}
