/*
 * On click, opens the date size screen in the host activity, seeding it with the fragment's
 * current size and registering a DateSizeReturnListener bound to that fragment.
 */
package com.elsavo.photosync.services.camera

import android.os.Bundle
import android.view.View

import androidx.fragment.app.FragmentActivity

import com.elsavo.photosync.settings.SettingsActivity

/**
 * Pushes [CameraSettingsDateSizeFragment] to the [SettingsActivity] when clicked.
 */
class DateSizeClickListener(private val fragment: CameraSettingsWriteOnPhotoFragment, private val attachedActivity: FragmentActivity) : View.OnClickListener {
    /**
     * The host activity must be a SettingsActivity, or the cast throws.
     */
    override fun onClick(v: View?) {
        val bundle = Bundle()
        // DateSizeReturnListener reads the chosen size back under this same key.
        bundle.putInt("PREF_KEY_CAMERA_DATE_SIZE", fragment.valueSize)
        (attachedActivity as SettingsActivity).pushPreferenceFragmentWithClassname(
            CameraSettingsDateSizeFragment::class.java.name, bundle, DateSizeReturnListener(fragment)
        )
    }
}
