/*
 * Opens the delete-after-transfer settings fragment inside SettingsActivity when its setting is
 * tapped.
 */
package com.elsavo.photosync.settings.fragments

import android.view.View

import androidx.fragment.app.FragmentActivity

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.settings.SettingsActivity

import org.apache.log4j.Logger

/**
 * attachedActivity may be null, and onClick handles that case only through its catch.
 */
class DeleteAfterTransferAddClickListener(
        private val attachedActivity: FragmentActivity?
) : View.OnClickListener {

    /**
     * The fragment is opened with no arguments, since null is passed as the second parameter.
     */
    override fun onClick(v: View?) {
        try {
            (attachedActivity as SettingsActivity).pushPreferenceFragmentWithClassname(ServiceSettingsDeleteAfterTransferFragment::class.java.name, null)
        } catch (e: NullPointerException) {
            // The failure is logged under ServiceSettingsFragment's tag and the click is otherwise
            // ignored.
            Logger.getLogger(ServiceSettingsFragment.TAG).error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(e, "Cannot open fragment ServiceSettingsDeleteAfterTransferFragment: "))
        }

    }
}
