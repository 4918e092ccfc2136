/*
 * Opens the manual devices screen on a click by casting the attached activity to a settings
 * activity and asking it to push that preference fragment by class name.
 */
package com.elsavo.photosync.settings.fragments

import android.view.View
import androidx.fragment.app.FragmentActivity
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.activities.CustomSettingsActivity
import com.elsavo.photosync.settings.SettingsActivity
import org.apache.log4j.Logger

class ManualDevicesClickListener(private val attachedActivity: FragmentActivity?) : View.OnClickListener {

    override fun onClick(v: View) {
        try {
            (attachedActivity as SettingsActivity? as CustomSettingsActivity?)!!.pushPreferenceFragmentWithClassname(ManualDevicesFragment::class.java.name, null)
        } catch (e: NullPointerException) {
            // Reached when the activity is null and the !! throws; the failure is logged under
            // ServiceSupportFragment's tag with the app's log info prefixed.
            val logger = Logger.getLogger(ServiceSupportFragment.TAG)
            logger.error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(e,"Cannot open fragment ManualDevicesFragment: "))
        }
    }

}
