/*
 * Opens the temporary-file transfer settings page by asking the attached settings activity to push
 * that fragment by its class name.
 */
package com.elsavo.photosync.settings.fragments

import android.view.View

import androidx.fragment.app.FragmentActivity

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.settings.SettingsActivity

import org.apache.log4j.Logger

/**
 * Helper class that pushes the Fragment when a preference item is clicked
 *
 */
class TemporaryFileOnClick(private val attachedActivity: FragmentActivity?) : View.OnClickListener {
    override fun onClick(v: View) {
        try {
            (attachedActivity as SettingsActivity).pushPreferenceFragmentWithClassname(ServiceSettingsTransferToTemporaryFileFragment::class.java.name, null)
        } catch (e: NullPointerException) {
            // A NullPointerException from the cast or the push is logged under the service
            // settings tag with the app's log info, so the click does nothing instead of crashing.
            Logger.getLogger(ServiceSettingsFragment.TAG).error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(e, "Cannot open fragment ServiceSettingsTransferToTemporaryFileFragment: "))
        }
    }
}
