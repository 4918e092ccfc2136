/*
 * On click, opens the auto-transfer target services screen unless the hosting settings activity is
 * in edit mode.
 */
package com.elsavo.photosync.settings.fragments

import android.view.View

import androidx.fragment.app.FragmentActivity

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.settings.SettingsActivity

import org.apache.log4j.Logger

class TargetServicesClickListener(private val attachedActivity: FragmentActivity?): View.OnClickListener {
    override fun onClick(v: View?) {
        // The activity must be a SettingsActivity; while editMode is on, clicks do nothing.
        if (!(attachedActivity as SettingsActivity).editMode) {
            try {
                (attachedActivity as SettingsActivity).pushPreferenceFragmentWithClassname(AutoTransferTargetServicesFragment::class.java.name, null)
            } catch (e: NullPointerException) {
                // Only a NullPointerException from the push is caught; it is logged under the
                // AutoTransferFragment tag with the app log info in front.
                Logger.getLogger(AutoTransferFragment.TAG).error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(e, "Cannot open fragment AutoTransferTargetServicesFragment: "))
            }
        }
    }

}
