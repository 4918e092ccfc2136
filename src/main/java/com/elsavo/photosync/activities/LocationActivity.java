/*
 * Shows one stored place on a map as a draggable marker inside a circle, and lets the user move or
 * delete it. onCreate reads the current location from the app object, takes the marker title from
 * the "address1" field of its JSON title and requests the map asynchronously. setUpMap then
 * registers the drag listeners and builds the DraggableCircle. Each drag event moves the circle
 * with the marker. The drag end stores the new coordinates, reverse-geocodes them and stores the
 * address as JSON. Deleting goes through a yes/no dialog whose answer reaches onActivityResult,
 * which removes the matching geofence and then the place.
 */
package com.elsavo.photosync.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.elsavo.photosync.PhotoSyncApp;
import com.elsavo.photosync.R;
import com.elsavo.photosync.data.Location;
import com.elsavo.photosync.geofencing.GeofenceManager;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This activity shows a stored location on a map and lets the user move or delete it.
 */
public class LocationActivity extends AppCompatActivity implements
        GoogleMap.OnMarkerDragListener, GoogleMap.OnMapLongClickListener {

    /**
     * Circle outline width and colors; the fill uses the same color as the stroke with alpha 51 of
     * 255, about 20% opacity.
     */
    private float strokeWidth = 2;
    private int strokeColor = Color.rgb(255, 127, 0);
    private int fillColor = Color.argb(51, 255, 127, 0);

    /**
     * Shown as the info window title. It stays empty when the stored title has no JSON "address1"
     * field, and a drag end replaces it with coordinates or an address line.
     */
    private String markerTitle = "";
    private String markerSnippet = "";

    /**
     * Mean Earth radius in meters, used by toRadiusLatLng to turn a distance into an angle.
     */
    public static final double RADIUS_OF_EARTH_METERS = 6371009;

    /**
     * Null until the map callback fires; position is created only after that, in setUpMap.
     */
    private GoogleMap googleMap;
    private DraggableCircle position;
    private Location location;

    private TextView deleteView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(PhotoSyncApp.getApp().getThemeStyle(0));
        super.onCreate(savedInstanceState);

        // If the app uses fullscreen mode on a phone...
        if (!PhotoSyncApp.isTablet()) {
            boolean fullScreen = PhotoSyncApp.getApp().isFullScreen(this);
            // ... we force portrait orientation.
            if (fullScreen) {
                setRequestedOrientation(
                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        location = PhotoSyncApp.getApp().getCurrentLocation();
        try {
            // A title that is not JSON, such as the coordinates string stored when a lookup finds
            // nothing, throws here and leaves markerTitle empty.
            markerTitle = new JSONObject(location.getTitle()).getString("address1");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        markerSnippet = getResources().getString(R.string.hold_and_drag_to_move);

        // Set the content view.
        setContentView(R.layout.location_map);

        Toolbar mytoolbar = findViewById(R.id.photosync_toolbar);
        if (mytoolbar != null)
            setSupportActionBar(mytoolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getResources().getString(R.string.details));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        setUpMapIfNeeded();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setUpMapIfNeeded();
    }

    /**
     * Called from both onCreate and onResume; while the map has not arrived, each call requests it
     * again and re-sets the delete view's text and listener.
     */
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (googleMap == null) {
            SupportMapFragment mapFragment =
                    (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap map) {
                    // Several getMapAsync requests can be pending, because onResume repeats the
                    // call before the first answer; this check lets only the first answer set up
                    // the map, so one marker and one circle are drawn.
                    if (googleMap != null) {
                        return;
                    }
                    googleMap = map;
                    setUpMap();
                }
            });
            deleteView = findViewById(R.id.title);
            if (deleteView != null) {
                deleteView.setText(R.string.delete_this_location);
                deleteView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        deleteLocationQuestion();
                    }
                });
            }
        }
    }

    /**
     * The yes button is given code 902 and no is given 903; onActivityResult acts only on 902.
     */
    private void deleteLocationQuestion() {
        PhotoSyncApp.getApp().alertDialog(
                this,
                getResources().getString(R.string.warning),
                getResources().getString(R.string.delete_location_question),
                getResources().getString(R.string.yes),
                902,
                getResources().getString(R.string.no),
                903,
                0);
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        // Only resultCode 902 with requestCode 2943 deletes. The geofence id is built from the
        // stored coordinates with ten decimals and no space, e.g. 52.5 and 13.4 give
        // "52.5000000000,13.4000000000". The geofence is removed first, then the place is deleted
        // and the activity closes.
        if (requestCode == 2943 && resultCode == 902) {
            GeofenceManager.INSTANCE.removeGeofenceById(
                    String.format("%1$.10f,%2$.10f", location.getLatitude(), location.getLongitude()));
            location.delete();
            finish();
        }
    }

    @Override
    public void onMapLongClick(LatLng point) {
    }

    @Override
    public void onMarkerDragStart(Marker marker) {
        position.onMarkerDragStart(marker);
    }

    @Override
    public void onMarkerDragEnd(Marker marker) {
        position.onMarkerMoved(marker);
        // The place follows the marker; until an address is found, its title is the coordinates,
        // as for a new place.
        markerTitle = String.format("%1$.4f, %2$.4f", marker.getPosition().latitude, marker.getPosition().longitude);
        // Four decimals: latitude 48.137154 and longitude 11.576124 become "48.1372, 11.5761".
        // Saving here keeps the new position stored even if the lookup below fails.
        location.setTitle(markerTitle);
        location.setLatitude(marker.getPosition().latitude);
        location.setLongitude(marker.getPosition().longitude);
        location.save();
        Geocoder gcd = new Geocoder(this);
        List<Address> addresses;
        try {
            // At most one result is requested, so the loop runs no more than once. An IOException
            // or an empty list leaves the coordinates title stored above.
            addresses = gcd.getFromLocation(marker.getPosition().latitude,
                    marker.getPosition().longitude, 1);

            for (Address foundLocation : addresses) {

                String coordinates = String.format("%1$.4f, %2$.4f",
                        marker.getPosition().latitude, marker.getPosition().longitude);

                // A result with no address lines (max index -1) is skipped, so the coordinates
                // title stays.
                if (foundLocation.getMaxAddressLineIndex() >= 0) {
                    try {
                        JSONObject locationObject = new JSONObject();
                        locationObject.put("address1", foundLocation.getAddressLine(0));
                        markerTitle = foundLocation.getAddressLine(0);
                        switch (foundLocation.getMaxAddressLineIndex()) {
                            case 0:
                                locationObject.put("address2", "");
                                break;
                            case 1:
                                locationObject.put("address2", foundLocation.getAddressLine(1));
                                break;
                            case 2:
                                locationObject.put("address2", String.format("%1$s, %2$s",
                                        foundLocation.getAddressLine(1),
                                        foundLocation.getAddressLine(2)));
                                break;
                            case 3:
                                locationObject.put("address2", String.format("%1$s, %2$s, %3$s",
                                        foundLocation.getAddressLine(1),
                                        foundLocation.getAddressLine(2),
                                        foundLocation.getAddressLine(3)));
                                break;
                            default:
                                locationObject.put("address2", String.format("%1$s, %2$s, %3$s, %4$s",
                                        foundLocation.getAddressLine(1),
                                        foundLocation.getAddressLine(2),
                                        foundLocation.getAddressLine(3),
                                        foundLocation.getAddressLine(4)));
                                break;
                        }
                        String title = locationObject.toString();
                        location.setTitle(title);
                        location.setLatitude(marker.getPosition().latitude);
                        location.setLongitude(marker.getPosition().longitude);
                        // Saves a second time, now with the JSON title, replacing the coordinates
                        // title stored before the lookup; markerTitle holds only the first address
                        // line.
                        location.save();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Runs after markerTitle has been updated, so the info window shows the new address. If
        // the lookup failed, it shows the coordinates.
        position.onMarkerDragEnd(marker);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onMarkerDrag(Marker marker) {
        position.onMarkerMoved(marker);
    }


    private void setUpMap() {
        // The drag callbacks come after setUpMap returns, when position has already been created
        // below.
        googleMap.setOnMarkerDragListener(this);
        googleMap.setOnMapLongClickListener(this);
        double fences;
        // The circle radius is the stored resolution, but at least 75 meters: 40 gives 75, 120
        // gives 120.
        double resolution = location.getResolution();
        if (resolution > 75)
            fences = resolution;
        else
            fences = 75;
        position = new DraggableCircle(new LatLng(location.getLatitude(), location.getLongitude()), fences);
        // Centers the camera on the place at zoom level 16 without animation.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 16));
    }


    /**
     * Pairs the draggable center marker with the circle so they move together. The info window
     * shows markerTitle and markerSnippet as they are when it is built or when a drag ends.
     */
    private class DraggableCircle {
        private final Marker centerMarker;
        private final Circle circle;
        /**
         * Set at construction and passed to the circle; drags change only the center, never the
         * radius.
         */
        private double radius;

        public DraggableCircle(LatLng center, double radius) {
            this.radius = radius;
            centerMarker = googleMap.addMarker(new MarkerOptions()
                    .position(center)
                    .draggable(true)
                    .title(markerTitle)
                    .snippet(markerSnippet));
            // Opens the info window at once, so the title and the drag hint are visible without a
            // tap.
            centerMarker.showInfoWindow();
            circle = googleMap.addCircle(new CircleOptions()
                    .center(center)
                    .radius(radius)
                    .strokeWidth(strokeWidth)
                    .strokeColor(strokeColor)
                    .fillColor(fillColor));
        }

        /**
         * Takes a point on the circle's edge instead of a radius and derives the meters from the
         * distance between the two points.
         */
        public DraggableCircle(LatLng center, LatLng radiusLatLng) {
            this.radius = toRadiusMeters(center, radiusLatLng);
            centerMarker = googleMap.addMarker(new MarkerOptions()
                    .position(center)
                    .draggable(true)
                    .title(markerTitle)
                    .snippet(markerSnippet));
            centerMarker.showInfoWindow();
            circle = googleMap.addCircle(new CircleOptions()
                    .center(center)
                    .radius(radius)
                    .strokeWidth(strokeWidth)
                    .strokeColor(strokeColor)
                    .fillColor(fillColor));
        }

        /**
         * Each handler ignores any marker other than its own and returns whether it handled the
         * event.
         */
        public boolean onMarkerDragStart(Marker marker) {
            if (marker.equals(centerMarker)) {
                // Move to a new location.
                circle.setCenter(marker.getPosition());
                // Hidden during the drag; onMarkerDragEnd shows it again with the updated title.
                centerMarker.hideInfoWindow();
                return true;
            }
            return false;
        }

        public boolean onMarkerDragEnd(Marker marker) {
            if (marker.equals(centerMarker)) {
                circle.setCenter(marker.getPosition());
                centerMarker.setTitle(markerTitle);
                centerMarker.setSnippet(markerSnippet);
                centerMarker.showInfoWindow();
                return true;
            }
            return false;
        }

        public boolean onMarkerMoved(Marker marker) {
            if (marker.equals(centerMarker)) {
                circle.setCenter(marker.getPosition());
                return true;
            }
            return false;
        }
    }

    /**
     * Returns the point due east of center at the given distance. The distance divided by the
     * Earth radius gives an angle in radians, converted to degrees and widened by 1/cos(latitude)
     * because longitude degrees shrink toward the poles. Example: 100 m at latitude 60 gives about
     * 0.000899 degrees, divided by 0.5 to about 0.0018 degrees of longitude.
     */
    private static LatLng toRadiusLatLng(LatLng center, double radius) {
        double radiusAngle = Math.toDegrees(radius / RADIUS_OF_EARTH_METERS) /
                Math.cos(Math.toRadians(center.latitude));
        return new LatLng(center.latitude, center.longitude + radiusAngle);
    }

    /**
     * Reverses toRadiusLatLng: distanceBetween writes the distance in meters into the first array
     * element, which is returned.
     */
    private static double toRadiusMeters(LatLng center, LatLng radius) {
        float[] result = new float[1];
        android.location.Location.distanceBetween(center.latitude, center.longitude,
                radius.latitude, radius.longitude, result);
        return result[0];
    }
}
