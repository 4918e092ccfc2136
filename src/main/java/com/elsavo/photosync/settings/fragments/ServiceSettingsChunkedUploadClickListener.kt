/*
 * Opens the chunked-upload settings screen on a click by asking the hosting settings activity to
 * push that fragment by its class name, with null as the second argument.
 */
package com.elsavo.photosync.settings.fragments

import android.view.View

import androidx.fragment.app.FragmentActivity

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.settings.SettingsActivity

import org.apache.log4j.Logger

class ServiceSettingsChunkedUploadClickListener(private val attachedActivity: FragmentActivity?) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        // The activity is cast to SettingsActivity before the push. A NullPointerException raised
        // here is logged rather than thrown out of the click handler.
        try {
            (attachedActivity as SettingsActivity).pushPreferenceFragmentWithClassname(
                ChunkedUploadSettingsFragment::class.java.name,
                null
            )
        } catch (e: NullPointerException) {
            // The logger is looked up only on this error path, under the service settings
            // fragment's tag.
            val logger = Logger.getLogger(
                ServiceSettingsFragment.TAG
            )
            logger.error(
                PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(
                    e,
                    "Cannot open fragment ChunkedUploadSettingsFragment: "
                )
            )
        }
    }
}
