/*
 * Passes the media location result to the wrapped listener, and when it is missing starts the
 * activity's media location check right after, without reading any stored state.
 */
package com.elsavo.photosync.activities

import com.elsavo.photosync.InitialPermissionCheckListener
import com.elsavo.photosync.PermissionExistsListener

class InitialCheckForMediaLocationPermissionsListener(val listener: InitialPermissionCheckListener, val activity: PhotoSyncMainActivity) : PermissionExistsListener {
    override fun onResult(exists: Boolean) {
        if (exists) {
            listener.onResult(true)
        }
        else {
            listener.onResult(false)
            activity.checkMediaLocation()
        }
    }
}
