/*
 * Receives the result of a permission check and shows it as the summary of the fragment's media
 * access preference.
 */
package com.elsavo.photosync.settings.fragments

import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.PermissionExistsListener
import com.elsavo.photosync.R

internal class MediaAccessPermissionListener(private val expertSettingsFragment: ExpertSettingsFragment) : PermissionExistsListener {

    override fun onResult(exists: Boolean) {
        // If the preference is null the result is dropped; otherwise true shows the granted text
        // and false the not-granted text.
        expertSettingsFragment.mediaAccess?.let { mediaAccess ->
            mediaAccess.summary =
                if (exists) resourceTranslation(R.string.permission_granted)
                else resourceTranslation(
                    R.string.permission_not_granted
                )
        }
    }

}
