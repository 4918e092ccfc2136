package com.elsavo.photosync.settings.fragments

import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.PermissionExistsListener
import com.elsavo.photosync.R

/**
 * Shows whether notification access exists as the summary of the fragment's notificationAccess
 * preference.
 */
class NotificationAccessPermissionListener(private val fragment: ExpertSettingsFragment) : PermissionExistsListener {

    override fun onResult(exists: Boolean) {
        // Nothing happens when notificationAccess is null.
        fragment.notificationAccess?.setSummary(
            if (exists) {
                resourceTranslation(R.string.permission_granted)
            } else {
                resourceTranslation(R.string.permission_not_granted)
            }
        )
    }

}
