/*
 * Opens ServiceSettingsTransferCaptionFragment on click and hands it the key to edit, its default
 * value and a selection type through a Bundle. All three constructor values are copied into the
 * bundle unchanged. The hosting activity, cast to CustomSettingsActivity, performs the navigation.
 */
package com.elsavo.photosync.settings.fragments

import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.activities.CustomSettingsActivity
import com.elsavo.photosync.settings.SettingsActivity
import org.apache.log4j.Logger

/**
 * The configKey, default and selectionType values describe which setting the caption fragment
 * edits, and they are fixed when the listener is created.
 */
class TransferSettingsCaptionTypeAddClickListener(private val configKey: String, private val default: String, private val selectionType: Int, private val attachedActivity: FragmentActivity?) : View.OnClickListener {

    override fun onClick(v: View?) {
        try {
            // These bundle keys are the names the target fragment must read. Renaming one here
            // without changing the reader leaves the fragment with nothing under that key.
            val bundle = Bundle()
            bundle.putString("configKey", configKey)
            bundle.putString("default", default)
            bundle.putInt("selectionType", selectionType)
            (attachedActivity as SettingsActivity as CustomSettingsActivity).pushPreferenceFragmentWithClassname(ServiceSettingsTransferCaptionFragment::class.java.name, bundle)
        } catch(ex: NullPointerException) {
            // A NullPointerException, for example from an absent activity, is logged with the
            // fragment name and swallowed.
            Logger.getLogger(ServiceSettingsFragment.TAG).error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(ex, "Cannot open fragment ServiceSettingsTransferCaptionFragment: "))
        }
    }

}
