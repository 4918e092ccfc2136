/*
 * Opens the ServiceSettingsWiFiFragment screen when a view is clicked. It passes a title in a
 * Bundle, so the pushed fragment gets the translated transfer caption. Navigation goes through the
 * hosting activity's pushPreferenceFragmentWithClassname, which receives the class name and
 * arguments.
 */
package com.elsavo.photosync.settings.fragments

import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.CustomSettingsActivity
import com.elsavo.photosync.settings.SettingsActivity
import org.apache.log4j.Logger

/**
 * The nullable activity is only dereferenced inside onClick, so the listener can be built before
 * the activity is known.
 */
class TransferSettingsAddClickListener(private val attachedActivity: FragmentActivity?) : View.OnClickListener {

    override fun onClick(v: View?) {
        try {
            val bundle = Bundle()
            // The "title" key carries the translated R.string.transfer text, making the shown
            // heading differ from WifiSettingsAddClickListener, which opens the same fragment
            // without a bundle.
            bundle.putString("title", R.string.transfer.resourceTranslation())
            (attachedActivity as SettingsActivity as CustomSettingsActivity).pushPreferenceFragmentWithClassname(ServiceSettingsWiFiFragment::class.java.name, bundle)
        } catch(ex: NullPointerException) {
            // A NullPointerException during the cast or push is logged here and not rethrown, so
            // the click leaves the current screen unchanged.
            Logger.getLogger(ServiceSettingsFragment.TAG).error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(ex, "Cannot open fragment ServiceSettingsWiFiFragment: "))
        }
    }

}
