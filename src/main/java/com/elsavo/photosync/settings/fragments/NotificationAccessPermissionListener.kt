/*
 * Receives the result of a permission check and writes it as the summary of the fragment's
 * notification access preference.
 */
package com.elsavo.photosync.settings.fragments

import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.PermissionExistsListener
import com.elsavo.photosync.R

internal class NotificationAccessPermissionListener(private val expertSettingsFragment: ExpertSettingsFragment) : PermissionExistsListener {

    override fun onResult(exists: Boolean) {
        // A null preference drops the result; true selects the granted string and false the
        // not-granted string.
        expertSettingsFragment.notificationAccess?.let { notificationAccess ->
            notificationAccess.summary =
                if (exists) resourceTranslation(R.string.permission_granted)
                else resourceTranslation(
                    R.string.permission_not_granted
                )
        }
    }

}
