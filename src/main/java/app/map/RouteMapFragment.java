/*
 * Shows a recorded route on a Google map inside a fragment whose host activity supplies the data
 * through RouteDataSource. onCreate takes the activity as that source. onCreateView inflates the
 * layout and requests the child map asynchronously. Once the map is ready, the way points become
 * parallel coordinate, elapsed-time and speed arrays, which go to a RouteDrawer along with start
 * and destination labels. Image records with a position and path then become markers tagged with
 * the record, and a custom info window reads that tag back to show the record's text and a rotated
 * picture.
 */
package app.map;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.export.dialogs.BaseFragment;
import app.route.AppPreferences;
import app.route.BitmapUtils;
import app.route.RouteDrawer;
import app.tracking3.TripTracker;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.dravavik.freelogbook.R;
import com.dravavik.logbook.entities.TimeImage;
import com.dravavik.logbook.entities.TimeWay;
import com.dravavik.logbook.entities.interfaces.ITimeImage;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.joda.time.Duration;

public class RouteMapFragment extends BaseFragment {

    /**
     * Created only inside the map-ready callback; drawImageMarkers uses its map, so it must run
     * after this is assigned.
     */
    private RouteDrawer routeMap;
    /**
     * Set from the host activity in onCreate and read later when the map becomes ready.
     */
    RouteDataSource dataSource;

    /**
     * The lists are raw: getWays entries are cast to TimeWay and getImages entries to ITimeImage,
     * so other element types fail with ClassCastException.
     */
    public interface RouteDataSource {

        List getWays();
        List getImages();

        String getStartName();
        String getDestinationName();
    }

    public static RouteMapFragment newInstance(){
        final RouteMapFragment result = new RouteMapFragment();
        return result;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Throws ClassCastException if the host activity does not implement RouteDataSource.
        dataSource = (RouteDataSource) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the root is later cast to LinearLayout, so the layout root
        // must be one.
        final View result = inflater.cloneInContext(getActivity()).inflate(R.layout.maps_fragment,null);


        // Looked up by id in the child fragment manager; if no such fragment exists, the
        // getMapAsync call below throws NullPointerException.
        final SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mMap);


        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {


                final List waysList = dataSource.getWays();

                double lats[] = null;
                double lons[] = null;

                Float speeds[] = null;

                long times[] = null;


                // For an empty list every array stays null. Below, lats and lons are replaced with
                // empty arrays, but times and speeds reach drawRoute as null.
                if(waysList.size() > 0) {
                    lats = new double[waysList.size()];
                    lons = new double[waysList.size()];
                    speeds = new Float[waysList.size()];
                    times = new long[waysList.size()];


                    final TimeWay firstWay = (TimeWay) waysList.get(0);

                    // The country name of the current locale in English, for example "Germany", is
                    // used to build the TripTracker whose units supply the speed factor.
                    final String country = getResources().getConfiguration().locale
                            .getDisplayCountry(java.util.Locale.ENGLISH);
                    final TripTracker aTripTracker = new TripTracker(country);
                    for (int i = 0; i < waysList.size(); i++) {
                        final TimeWay way = (TimeWay) waysList.get(i);

                        lats[i] = way.getLatitude();
                        lons[i] = way.getLongitude();
                        // Milliseconds elapsed since the first point, so times[0] is 0; a point
                        // recorded 90 s after the first gets 90000.
                        times[i] = new Duration(firstWay.getTime(), way.getTime()).getMillis();


                        // The stored speed is multiplied by the unit factor; for example, a factor
                        // of 3.6 turns 10 into 36.
                        speeds[i] = way.getSpeed() * aTripTracker.units.getSpeedFactor();
                    }
                }



                //init variables
                if (lats == null || lons == null){
                    // Reached only when the way list was empty, so drawRoute gets empty coordinate
                    // arrays instead of null.
                    lats = new double[0];
                    lons = new double[0];
                }


                routeMap = new RouteDrawer(googleMap, getActivity(), AppPreferences.getMapType(getActivity()));
                String startLabel = dataSource.getStartName();
                String destLabel = dataSource.getDestinationName();

                // Null or empty names fall back to the localized default labels.
                if (startLabel == null || startLabel.isEmpty()) {
                    startLabel = getActivity().getResources().getString(R.string.map_start);
                }
                if (destLabel == null || destLabel.isEmpty()) {
                    destLabel = getActivity().getResources().getString(R.string.map_destination);
                }
                routeMap.drawRoute(startLabel, destLabel, lats, lons, times, speeds);


                //draw images
                drawImageMarkers(dataSource.getImages());

                routeMap.map.setInfoWindowAdapter(
                        new GoogleMap.InfoWindowAdapter() {

                            @Override
                            public View getInfoContents(final com.google.android.gms.maps.model.Marker marker) {
                                // The map consults this only when getInfoWindow returns null;
                                // returning null here then leaves the default info window.
                                return null;
                            }

                            @Override
                            public View getInfoWindow(final com.google.android.gms.maps.model.Marker marker) {
                                View view = null;


                                // A null from marker.getTag() yields a null view; any other value is
                                // cast to TimeImage, so it must be one.
                                if (marker.getTag() != null) {

                                    view = getLayoutInflater().inflate(R.layout.map_info_window, null);
                                    final ImageView ivImage = (ImageView) view.findViewById(R.id.ivImage);

                                    final TimeImage image = (TimeImage) marker.getTag();
                                    final TextView tvData = (TextView) view.findViewById(R.id.tvData);


                                    tvData.setText(image.toString2());


                                    final String imagePath = image.getImageUrl();
                                    final File file = new File(imagePath);
                                    // If the file is missing, the image view stays empty while the
                                    // text is still shown.
                                    if (file.exists()) {
                                        final Bitmap bitmap = BitmapUtils.decodeFile(file.getAbsolutePath());

                                        // -1 means no orientation. It is the default for a missing
                                        // tag and is kept if reading EXIF fails, in which case the
                                        // bitmap is shown unrotated.
                                        int orientation = -1;
                                        try {
                                            final ExifInterface ei = new ExifInterface(imagePath);
                                            orientation = ei.getAttributeInt(
                                                    ExifInterface.TAG_ORIENTATION, -1);
                                        } catch (final IOException e1) {
                                            e1.printStackTrace();
                                        }
                                        if (orientation != -1) {
                                            ivImage.setImageBitmap(BitmapUtils.rotateBitmap(bitmap,
                                                    orientation));
                                        } else {
                                            ivImage.setImageBitmap(bitmap);
                                        }
                                    }
                                }

                                return view;
                            }

                        });
            }
        });


        final LinearLayout lila = (LinearLayout)result;

        return lila;
    }

    /**
     * Only records with latitude, longitude and image path get a marker; records missing any of
     * these are silently skipped.
     */
    private void drawImageMarkers(final List images) {

        for (final Object o : images) {
            final ITimeImage aImage = (ITimeImage) o;
            if (aImage.getLatitude() != null && aImage.getLongitude() != null && aImage.getImageUrl() != null) {

                final com.google.android.gms.maps.model.MarkerOptions markerOptions = new com.google.android.gms.maps.model.MarkerOptions().position(
                        new LatLng(aImage.getLatitude(), aImage.getLongitude()));
                markerOptions.title("image");
                // Centres the marker icon on the position instead of anchoring its bottom edge
                // there.
                markerOptions.anchor(0.5f, 0.5f);
                final com.google.android.gms.maps.model.Marker m = routeMap.map.addMarker(
                        markerOptions);

                // A hue of 210 tints the default pin blue, so image markers differ from the
                // default-coloured pins.
                m.setIcon(com.google.android.gms.maps.model.BitmapDescriptorFactory.defaultMarker(210.f));

                // The tag is read back in getInfoWindow, which casts it to TimeImage.
                m.setTag(aImage);

            }
        }
    }

}
