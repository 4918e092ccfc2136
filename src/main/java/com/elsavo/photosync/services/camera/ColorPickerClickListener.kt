/*
 * On click, opens the color picker screen in the host activity, seeding it with the fragment's
 * current color and registering a ColorPickerReturnListener bound to that fragment.
 */
package com.elsavo.photosync.services.camera

import android.os.Bundle
import android.view.View

import androidx.fragment.app.FragmentActivity

import com.elsavo.photosync.settings.SettingsActivity

/**
 * Pushes [CameraSettingsColorPickerFragment] to the [SettingsActivity] when clicked.
 */
class ColorPickerClickListener(private val fragment: CameraSettingsWriteOnPhotoFragment, private val attachedActivity: FragmentActivity) : View.OnClickListener {
    /**
     * The host activity must be a SettingsActivity, or the cast throws.
     */
    override fun onClick(v: View?) {
        val bundle = Bundle()
        // ColorPickerReturnListener reads the chosen color back under this same key.
        bundle.putString("PREF_KEY_CAMERA_DATE_COLOR", fragment.valueColor)
        (attachedActivity as SettingsActivity).pushPreferenceFragmentWithClassname(
            CameraSettingsColorPickerFragment::class.java.name, bundle, ColorPickerReturnListener(fragment)
        )
    }
}
