/*
 * Click listener that removes a saved location. It drops the matching geofence, deletes the stored
 * location, rebuilds the fragment's settings and location list, and then updates edit mode.
 */
package com.elsavo.photosync.settings.fragments

import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceScreen
import com.elsavo.photosync.data.Location
import com.elsavo.photosync.geofencing.GeofenceManager
import com.elsavo.photosync.settings.SettingsActivity

/**
 * Delete the location
 */

class LocationDeleteClickListener(
    private val location: Location,
    private val fragment: AutoTransferFragment,
    private val screen: PreferenceScreen,
    private val attachedActivity: FragmentActivity
) : View.OnClickListener {

    override fun onClick(view: View) {
        // The geofence id is both coordinates, each formatted with ten decimal places, joined by a
        // comma.
        val latitude = String.format("%1$.10f", location.latitude)
        val longitude = String.format("%1$.10f", location.longitude)
        val loc = "$latitude,$longitude"
        GeofenceManager.removeGeofenceById(loc)
        location.delete()
        fragment.populateSettings()
        fragment.addLocations(screen)

        // Checked after the rebuild, so it sees the list without the deleted entry.
        if (!fragment.hasEditableContent) {
            (attachedActivity as SettingsActivity).editMode = false
        }
        fragment.resumeEditableContent()
    }
}
