package com.elsavo.photosync.settings.fragments

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.PhotoSyncPrefs
import org.apache.log4j.Logger

// ----------------------------------------------------------------------------
//     Reset all settings and restart the app
// ----------------------------------------------------------------------------
fun resetAllSettings() {
    // Any exception is swallowed, so a failure part-way leaves the later steps, including the
    // restart, undone.
    try {
        Logger.getLogger(ServiceSupportFragment.TAG).debug(PhotoSyncApp.logInfo + "reset all settings thread")
        // Call the reset of the Prefererences class to reset all settings
        PhotoSyncPrefs.resetToDefaults()
        // Let the app also reset the cache
        PhotoSyncApp.trimCache()
        // Both preference stores are reset before the restart is triggered.
        AppPreferences.resetToDefaults()
        // Restart the app
        PhotoSyncApp.triggerRestart()
    } catch (e: Exception) {
        // Deal with any other exceptions
    }
}
