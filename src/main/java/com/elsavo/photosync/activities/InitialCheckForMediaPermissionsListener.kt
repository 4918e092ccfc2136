/*
 * Passes the media permission result to the wrapped listener. When it is granted, it then launches
 * handleEmptyContent(false) in the activity's uiScope, and when it is missing it calls
 * checkMediaAccess.
 */
package com.elsavo.photosync.activities

import com.elsavo.photosync.InitialPermissionCheckListener
import com.elsavo.photosync.PermissionExistsListener
import kotlinx.coroutines.launch

class InitialCheckForMediaPermissionsListener(val listener: InitialPermissionCheckListener, val activity: PhotoSyncMainActivity) : PermissionExistsListener {
    override fun onResult(exists: Boolean) {
        if (exists) {
            listener.onResult(true)
            // The coroutine is launched only after the listener has been told true.
            activity.uiScope.launch {
                activity.handleEmptyContent(false)
            }
        }
        else {
            listener.onResult(false)
            activity.checkMediaAccess()
        }
    }
}
