/*
 * Passes the background location result on to the wrapped listener first, then, when it is
 * missing, picks a follow-up step from stored state.
 */
package com.elsavo.photosync.activities

import com.elsavo.photosync.InitialPermissionCheckListener
import com.elsavo.photosync.PermissionExistsListener
import com.elsavo.photosync.settings.PhotoSyncPrefs

class InitialCheckForLocationBackgroundPermissionsListener(val listener: InitialPermissionCheckListener, val activity: PhotoSyncMainActivity) : PermissionExistsListener {
    override fun onResult(exists: Boolean) {
        if (exists) {
            listener.onResult(true)
        }
        else {
            listener.onResult(false)
            // After the check is finished, the forced prompt needs both the activity flag and the
            // warning preference to be true, and clearing the flag stops repeats.
            if (PhotoSyncPrefs.backgroundLocationCheckFinished) {
                if (activity.showBackgroundLocationAccess) {
                    if (PhotoSyncPrefs.shouldShowBackgroundLocationWarning) {
                        activity.showBackgroundLocationAccess = false
                        activity.showForcedBackgroundLocationAccess()
                    }
                }
            }
            else {
                // Otherwise the regular check runs.
                activity.showBackgroundLocationAccess = false
                activity.checkBackgroundLocationPermission()
            }
        }
    }
}
