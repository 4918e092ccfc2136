/*
 * Lets the user view, move, save or delete one stored location, PhotoSyncApp.currentLocation, on a
 * Google map. After the view is created, the map is fetched asynchronously and setUpMap draws a
 * draggable pin and a radius circle at the stored coordinates. When a drag ends, the new point is
 * reverse-geocoded and addGeocodedLocation writes the title and coordinates back to
 * currentLocation and refreshes the pin. The Save button persists currentLocation, and a confirmed
 * delete removes its geofence and record; both then pop the screen through CustomSettingsActivity.
 */
package com.elsavo.photosync.settings.fragments

import android.content.Intent
import android.graphics.Color
import android.location.Address
import android.location.Geocoder
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.fragment.app.FragmentContainerView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.GoogleMap.OnMapLongClickListener
import com.google.android.gms.maps.GoogleMap.OnMarkerDragListener
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.startAlertDialogFor
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.CustomSettingsActivity
import com.elsavo.photosync.geofencing.GeofenceManager
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import kotlin.math.cos

class AutoTransferLocationFragment : CustomLayoutSettingsFragment(), OnMarkerDragListener, OnMapLongClickListener  {

    companion object {
        val TAG = "AutoTransferLocationFragment"
        /**
         * Mean Earth radius in meters, used by toRadiusLatLng to turn a distance into an angle.
         */
        val RADIUS_OF_EARTH_METERS = 6371009.0
    }

    /**
     * Stays null until getMapAsync delivers the map; every map call goes through a null-safe
     * access.
     */
    private var googleMap: GoogleMap? = null
    private var positionPin : Marker? = null
    private var positionCircle: Circle? = null
    private val strokeWidth = 2f
    private val strokeColor: Int = Color.rgb(255, 127, 0)
    private val fillColor: Int = Color.argb(51, 255, 127, 0)
    /**
     * Set from the stored JSON title in onViewCreated and replaced after each drag; read by
     * setUpMap when the pin is first created.
     */
    private var markerTitle = ""
    private var markerSnippet = ""
    private var removeButton: LinearLayoutCompat? = null
    private var removeTitle: AppCompatTextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Registered in onCreate because AndroidX requires result launchers to exist before the
        // fragment starts; the delete dialog reports back here, and only result code 10 triggers
        // removal.
        locationDeleteResultContract = registerForActivityResult<Intent, ActivityResult>(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode == 10) {
                PhotoSyncApp.currentLocation?.let {
                    // The geofence id is the latitude and longitude printed with ten decimals and
                    // joined by a comma, so it is built from the coordinates currently held in
                    // currentLocation.
                    val geofenceId = String.format("%1$.10f,%2$.10f", it.latitude, it.longitude)
                    GeofenceManager.removeGeofenceById(geofenceId)
                    it.delete()
                }
                // The cast assumes the host activity is a CustomSettingsActivity; any other host
                // would throw ClassCastException.
                activity?.let {
                    (it as CustomSettingsActivity).popOrClose()
                }
            }
        }
    }

    override fun addCustomButton() {
        // Save does nothing when currentLocation is null, so the screen stays open in that case.
        addCommandButtonWithTitle(resourceTranslation(R.string.save), { view: View? ->
            PhotoSyncApp.currentLocation?.let {
                it.save()
                activity?.let {
                    (it as CustomSettingsActivity).popOrClose()
                }
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.preference_fragment_location, container, false)
    }

    private fun setUpMapIfNeeded() {
        // The null check keeps a second call from adding another pin and circle once the map is
        // already set up.
        if (googleMap == null) {
            // Try to obtain the map from the SupportMapFragment.
            view?.findViewById<FragmentContainerView>(R.id.mapcontainer)?.getFragment<SupportMapFragment>()?.getMapAsync { map ->
                googleMap = map
                setUpMap()
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        activity?.let {
            PhotoSyncApp.currentLocation?.let {
                try {
                    // The stored title is expected to be a JSON object with address1; a plain
                    // coordinate title such as "48.8584, 2.2945" throws JSONException and
                    // markerTitle keeps its previous value.
                    val titleJO = JSONObject(it.title)
                    markerTitle = titleJO.getString("address1")
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
            markerSnippet = resourceTranslation(R.string.hold_and_drag_to_move)
            // Views are looked up in the activity's hierarchy, not the fragment's own view, and
            // map setup is posted to the container's message queue so it runs after the current
            // pass.
            val mapFragmentContainer = it.findViewById<View>(R.id.mapcontainer) as? FragmentContainerView
            mapFragmentContainer?.post {
                setUpMapIfNeeded()
            }

            removeButton = it.findViewById<LinearLayoutCompat>(R.id.removeButton)
            removeButton?.setOnClickListener {
                activity?.let {
                    val queryArgs = Bundle()
                    // These bundle keys and the dialog type are handed to startAlertDialogFor,
                    // whose answer comes back through locationDeleteResultContract.
                    queryArgs.putString("ttitle", resourceTranslation(R.string.please_confirm))
                    queryArgs.putString("tmessage", resourceTranslation(R.string.location_delete_query))
                    queryArgs.putString("tpositive", resourceTranslation(R.string.yes))
                    queryArgs.putString("tnegative", resourceTranslation(R.string.no))
                    queryArgs.putInt("dialogtype", 0)
                    activity?.let {
                        it.startAlertDialogFor(locationDeleteResultContract, queryArgs)
                    }
                }
            }

            removeTitle = it.findViewById<AppCompatTextView>(R.id.removeTitle)
            removeTitle?.setBackgroundResource(PhotoSyncApp.getResourceForTheme(
                R.drawable.preference_delete_background_light, R.drawable.preference_delete_background_dark))
        }
    }

    private fun callOnResume() {
        setActionBar(resourceTranslation(R.string.details), true, false)
    }

    override fun backStackChanged() {
        super.backStackChanged()
        // Resets the action bar only when this fragment is again on top of the back stack,
        // matching what onResume does.
        if (getOnTopOfStack()) {
            callOnResume()
        }
    }

    override fun onResume() {
        super.onResume()
        callOnResume()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
    }

    private fun setUpMap() {
        // This fragment is the listener for marker drags and long clicks on the map.
        googleMap?.setOnMarkerDragListener(this)
        googleMap?.setOnMapLongClickListener(this)

        PhotoSyncApp.currentLocation?.let {
            googleMap?.let { map ->
                positionPin = map.addMarker(MarkerOptions()
                    .position(LatLng(it.latitude, it.longitude))
                    .draggable(true)
                    .title(markerTitle)
                    .snippet(markerSnippet))
                positionPin?.showInfoWindow()
                // The circle radius is the location's resolution with a floor of 75 meters: a
                // resolution of 50 draws 75, while 120 draws 120.
                positionCircle = map.addCircle(CircleOptions().center(LatLng(it.latitude, it.longitude))
                    .radius(if (it.resolution > 75) it.resolution else 75.0)
                    .strokeWidth(strokeWidth)
                    .strokeColor(strokeColor)
                    .fillColor(fillColor)
                )
            }

            // Zoom level 16 centers the camera on the stored point; nothing moves the camera after
            // a drag.
            googleMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(it.latitude, it.longitude), 16f))
        }
    }

    private fun toRadiusLatLng(center: LatLng, radius: Double): LatLng {
        // Shifts the longitude by the angle the radius spans, widened by 1/cos(latitude): 1000 m
        // at latitude 60 gives 1000/6371009 rad ≈ 0.008993°, divided by 0.5 ≈ 0.017986° east.
        return LatLng(center.latitude, center.longitude + Math.toDegrees(radius / RADIUS_OF_EARTH_METERS) / cos(Math.toRadians(center.latitude)))
    }

    private fun toRadiusMeters(center: LatLng, radius: LatLng): Double {
        val result = FloatArray(1)
        // distanceBetween writes the distance in meters into result[0].
        android.location.Location.distanceBetween(center.latitude, center.longitude, radius.latitude, radius.longitude, result)
        return result[0].toDouble()
    }

    override fun onMapLongClick(p0: LatLng) {
    }

    override fun onMarkerDrag(marker: Marker) {
    }

    /**
     * Both geocoding branches and the IOException path end in addGeocodedLocation, with null
     * passed when there is no address, so the pin is always refreshed once a drag ends.
     */
    override fun onMarkerDragEnd(marker: Marker) {
        val newPosition = marker.position
        activity?.let {
            val geocoder = Geocoder(it)
            try {
                var addresses : MutableList<Address>?
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    geocoder.getFromLocation(newPosition.latitude, newPosition.longitude, 1, object : Geocoder.GeocodeListener {
                        override fun onGeocode(p0: MutableList<Address>) {
                            if (p0.size > 0) {
                                addGeocodedLocation(marker, newPosition, p0.first())
                            } else {
                                addGeocodedLocation(marker, newPosition, null)
                            }
                        }
                    })
                } else {
                    addresses = geocoder.getFromLocation(newPosition.latitude, newPosition.longitude, 1)
                    addresses?.let {
                        if (it.size > 0) {
                            addGeocodedLocation(marker, newPosition, it.first())
                        } else {
                            addGeocodedLocation(marker, newPosition, null)
                        }
                    }
                }
            } catch (e: IOException) {
                e.printStackTrace()
                addGeocodedLocation(marker, newPosition, null)
            }
        }
    }

    /**
     * Builds the title stored in currentLocation: a JSON string with address1 and address2 when an
     * address line exists, otherwise the coordinates with four decimals, such as "48.8584,
     * 2.2945".
     */
    private fun addGeocodedLocation(marker: Marker, location: LatLng, geocodedLocation: Address?) {
        var addressTitle = String.format("%1$.4f, %2$.4f", location.latitude, location.longitude)
        markerTitle = addressTitle
        geocodedLocation?.let {
            if (it.maxAddressLineIndex >= 0) {
                try {
                    val titleJO = JSONObject()
                    titleJO.put("address1", it.getAddressLine(0))
                    var address2 = ""
                    when (it.maxAddressLineIndex) {
                        0 -> address2 = ""
                        1 -> address2 = it.getAddressLine(1)
                        2 -> address2 = String.format("%1\$s, %2\$s", it.getAddressLine(1), it.getAddressLine(2))
                        3 -> address2 = String.format("%1\$s, %2\$s, %3\$s", it.getAddressLine(1), it.getAddressLine(2), it.getAddressLine(3))
                        else -> address2 = String.format("%1\$s, %2\$s, %3\$s, %4\$s", it.getAddressLine(1), it.getAddressLine(2), it.getAddressLine(3), it.getAddressLine(4))
                    }
                    titleJO.put("address2", address2)
                    // Only the JSON string is stored as the location title, while the pin shows
                    // just address1.
                    addressTitle = titleJO.toString()
                    markerTitle = titleJO.optString("address1")
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }
        // The new title and coordinates are written in memory only; they are persisted when Save
        // calls save().
        PhotoSyncApp.currentLocation?.let {
            it.title = addressTitle
            it.latitude = location.latitude
            it.longitude = location.longitude
        }
        // Map object changes go through uiScope.launch because this method is also reached from
        // the API 33 geocoder listener, not only from the drag callback.
        uiScope.launch {
            googleMap?.let {
                // Only the circle's center moves; its radius keeps the value set in setUpMap.
                positionCircle?.setCenter(location)
                positionCircle?.setVisible(true)
            }
            marker.title = markerTitle
            marker.snippet = markerSnippet
            marker.showInfoWindow()
        }
    }

    /**
     * The circle is hidden during the drag and shown again at the new center by
     * addGeocodedLocation.
     */
    override fun onMarkerDragStart(marker: Marker) {
        uiScope.launch {
            positionCircle?.setVisible(false)
            marker.hideInfoWindow()
        }
    }

    /**
     * Assigned in onCreate and used by the remove button's dialog; touching it before onCreate
     * throws UninitializedPropertyAccessException.
     */
    lateinit var locationDeleteResultContract: ActivityResultLauncher<Intent>

}
