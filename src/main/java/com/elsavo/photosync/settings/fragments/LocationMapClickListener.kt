/*
 * Click listener that stores the location as the app's current location, then has the fragment
 * open the map.
 */
package com.elsavo.photosync.settings.fragments

import android.view.View
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.data.Location

/**
 * View the location on the map
 */

class LocationMapClickListener(
    private val location: Location,
    private val fragment: AutoTransferFragment
) : View.OnClickListener {

    override fun onClick(view: View) {
        PhotoSyncApp.setCurrentLocation(location)
        fragment.locationMapActivity()
    }
}
