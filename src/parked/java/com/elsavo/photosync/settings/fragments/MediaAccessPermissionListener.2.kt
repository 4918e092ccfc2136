package com.elsavo.photosync.settings.fragments

import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.PermissionExistsListener
import com.elsavo.photosync.R

/**
 * Shows whether media access is granted as the summary of the fragment's mediaAccess preference.
 */
class MediaAccessPermissionListener(private val fragment: ExpertSettingsFragment) : PermissionExistsListener {

    override fun onResult(exists: Boolean) {
        // Nothing happens when mediaAccess is null.
        fragment.mediaAccess?.setSummary(
            if (exists) {
                resourceTranslation(R.string.permission_granted)
            } else {
                resourceTranslation(R.string.permission_not_granted)
            }
        )
    }

}
