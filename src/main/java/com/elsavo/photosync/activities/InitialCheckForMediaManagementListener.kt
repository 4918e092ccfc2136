/*
 * Passes the media management result to the wrapped listener, and when it is missing calls the
 * activity's checkMediaManagement right after; a present permission needs nothing more.
 */
package com.elsavo.photosync.activities

import com.elsavo.photosync.InitialPermissionCheckListener
import com.elsavo.photosync.PermissionExistsListener

class InitialCheckForMediaManagementListener(val listener: InitialPermissionCheckListener, val activity: PhotoSyncMainActivity) : PermissionExistsListener {
    override fun onResult(exists: Boolean) {
        if (exists) {
            listener.onResult(true)
        }
        else {
            listener.onResult(false)
            activity.checkMediaManagement()
        }
    }
}
