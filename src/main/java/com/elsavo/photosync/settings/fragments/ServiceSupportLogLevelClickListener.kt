/*
 * Opens the log level screen on a click by casting the attached activity to CustomSettingsActivity
 * and pushing that preference fragment by class name.
 */
package com.elsavo.photosync.settings.fragments

import android.view.View
import androidx.fragment.app.FragmentActivity
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.activities.CustomSettingsActivity
import org.apache.log4j.Logger

class ServiceSupportLogLevelClickListener(private val attachedActivity: FragmentActivity?) : View.OnClickListener {
    override fun onClick(v: View) {
        try {
            // A null activity passes this cast but fails at the !! on the next line, and that
            // NullPointerException is caught below.
            val activity = attachedActivity as CustomSettingsActivity?
            activity!!.pushPreferenceFragmentWithClassname(ServiceSupportLogLevelFragment::class.java.name, null)
        } catch (e: NullPointerException) {
            // The error is logged under ServiceSettingsFragment's tag, with the app's log info
            // prefixed.
            val logger = Logger.getLogger(ServiceSettingsFragment.TAG)
            logger.error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(e,"Cannot open fragment ServiceSupportLogLevelFragment: "))
        }
    }
}
