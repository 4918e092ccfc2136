/*
 * Calls the activity's mediaAccessOnlyWasGranted only when the permission exists, and a false
 * result does nothing.
 */
package com.elsavo.photosync.activities

import com.elsavo.photosync.PermissionExistsListener

class MediaAccessGrantedListener(private val activity: PhotoSyncMainActivity) : PermissionExistsListener {
    override fun onResult(exists: Boolean) {
        if (exists) {
            activity.mediaAccessOnlyWasGranted()
        }
    }
}
