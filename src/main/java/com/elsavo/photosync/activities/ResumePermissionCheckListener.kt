package com.elsavo.photosync.activities

import com.elsavo.photosync.InitialPermissionCheckListener

/** Continues with the media permission check once the initial permission check on resume succeeds. */
internal class ResumePermissionCheckListener(
    private val activity: PhotoSyncMainActivity,
) : InitialPermissionCheckListener {
    override fun onResult(exists: Boolean) {
        // When the check reports false nothing follows; media permissions are checked only on
        // success.
        if (exists) {
            activity.initialCheckForMediaPermissions(ResumePermissionChainListener(activity))
        }
    }
}
