/*
 * Opens ServiceSettingsViewSortFilesFragment when the bound view is clicked, by asking the host
 * activity to push that fragment by class name.
 */
package com.elsavo.photosync.settings.fragments

import android.view.View
import androidx.fragment.app.FragmentActivity
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.activities.CustomSettingsActivity
import com.elsavo.photosync.settings.SettingsActivity
import org.apache.log4j.Logger

class ViewSettingsSortFilesAddClickListener(private val attachedActivity: FragmentActivity?) : View.OnClickListener {

    override fun onClick(v: View?) {
        // A null bundle is passed because this fragment needs no arguments.
        try {
            (attachedActivity as SettingsActivity as CustomSettingsActivity).pushPreferenceFragmentWithClassname(ServiceSettingsViewSortFilesFragment::class.java.name, null)
        } catch(ex: NullPointerException) {
            // A NullPointerException from the cast or push is logged under
            // ServiceSettingsFragment.TAG and then dropped.
            Logger.getLogger(ServiceSettingsFragment.TAG).error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(ex, "Cannot open fragment ServiceSettingsViewSortFilesFragment: "))
        }
    }

}
