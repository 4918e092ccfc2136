/*
 * On click, opens the auto-transfer types screen unless the fragment's activity is in edit mode.
 */
package com.elsavo.photosync.settings.fragments

import android.view.View

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.activities.CustomSettingsActivity
import com.elsavo.photosync.settings.SettingsActivity

import org.apache.log4j.Logger

class TargetTypesClickListener(private val fragment: AutoTransferFragment): View.OnClickListener {
    override fun onClick(v: View?) {
        // This is null while the fragment is not attached, and then the click is ignored.
        val activity = fragment.activity
        activity?.let { fragmentActivity ->
            if (!(fragmentActivity as SettingsActivity).editMode) {
                // The same activity is read as a SettingsActivity for editMode but pushed through
                // as a CustomSettingsActivity, so it must be both.
                try {
                    (fragmentActivity as CustomSettingsActivity).pushPreferenceFragmentWithClassname(
                        AutoTransferTypesFragment::class.java.name, null)
                } catch (e: NullPointerException) {
                    // A NullPointerException from the push is logged under the
                    // AutoTransferFragment tag, and the screen stays unchanged.
                    Logger.getLogger(AutoTransferFragment.TAG).error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(e, "Cannot open fragment AutoTransferTypesFragment: "))
                }
            }
        }
    }

}
