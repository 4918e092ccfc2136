/*
 * Opens ServiceSettingsWiFiFragment on click through the host activity, passing no arguments.
 */
package com.elsavo.photosync.settings.fragments

import android.view.View
import androidx.fragment.app.FragmentActivity
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.activities.CustomSettingsActivity
import com.elsavo.photosync.settings.SettingsActivity
import org.apache.log4j.Logger

class WifiSettingsAddClickListener(private val attachedActivity: FragmentActivity?) : View.OnClickListener {

    override fun onClick(v: View?) {
        // Unlike TransferSettingsAddClickListener, no title bundle is sent, so the fragment opens
        // without that heading.
        try {
            (attachedActivity as SettingsActivity as CustomSettingsActivity).pushPreferenceFragmentWithClassname(ServiceSettingsWiFiFragment::class.java.name, null)
        } catch(ex: NullPointerException) {
            // A NullPointerException is logged under ServiceSettingsFragment.TAG instead of
            // escaping the click handler.
            Logger.getLogger(ServiceSettingsFragment.TAG).error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(ex, "Cannot open fragment ServiceSettingsWiFiFragment: "))
        }
    }

}
