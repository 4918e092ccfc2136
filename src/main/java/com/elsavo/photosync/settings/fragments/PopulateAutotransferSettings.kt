/*
 * Fills the auto-transfer settings screen from an Autotransfer and stored preferences, then saves
 * it and updates geofences to match its transfer type. Summaries, icon and checkboxes are set
 * first. Saving runs as a coroutine on defaultScope, while geofence removal and registration run
 * straight away on the calling thread, so they may finish before the save.
 */
package com.elsavo.photosync.settings.fragments

import android.text.format.DateFormat
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.data.Autotransfer
import com.elsavo.photosync.geofencing.GeofenceManager
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.PhotoSyncPrefs
import kotlinx.coroutines.launch

fun AutoTransferFragment.populateAutotransferSettings(autotransfer: Autotransfer) {

    // show the current target summary and icon
    if (autotransfer.target.isNotEmpty()) {
        target?.summary = PhotoSyncPrefs.autoTransferDescription
        val resId = PhotoSyncPrefs.currentAutoTransferSettingIconResource
        // A resource id of 0 means there is no icon, so the existing icon is kept.
        if (resId != 0) {
            target?.setIcon(resId)
        }
    }

    // the current auto-transfer start date
    datePref?.summary = DateFormat.getDateFormat(PhotoSyncApp.appContext).format(autotransfer.startDate)

    if (PhotoSyncPrefs.isActiveAutotransferConfigured) {
        autotransferEnabled?.isChecked = PhotoSyncPrefs.isAutoTransferEnabled
    } else {
        // Without a configured active auto-transfer, the stored enabled flag is forced off so the
        // checkbox and the preference agree.
        PhotoSyncPrefs.setBoolPreference("pref_key_auto_transfer", false)
        autotransferEnabled?.isChecked = false
    }

    val albumInfo = PhotoSyncPrefs.autotransferDefaultAlbuminfo
    albumsScreen?.summary  = albumInfo.displayName

    // look up the service of the current target; non-numeric targets are ignored
    try {
        AppPreferences.serviceWithId(autotransfer.target.toLong())
    } catch (_: NumberFormatException) {

    }
    // update the UI
    connectionPref?.summary = autotransfer.getConnectionSummary()

    vpnPreference?.isChecked = autotransfer.usesVPN

    // save and apply
    defaultScope.launch {
        saveAutotransfer(autotransfer)
    }

    // transfer type 2 is triggered by geofences
    if (autotransfer.transfertype == 2) {
        if (PhotoSyncPrefs.isAutoTransferEnabled) {
            // Removing first and then adding registers the geofences from scratch instead of
            // adding them on top of existing ones.
            GeofenceManager.removeGeofences()
            GeofenceManager.addGeofences()
        }
    } else {
        GeofenceManager.removeGeofences()
    }
}
