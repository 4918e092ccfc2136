package com.elsavo.photosync.services.camera

import android.os.Bundle
import android.view.View

import androidx.fragment.app.FragmentActivity

import com.elsavo.photosync.settings.SettingsActivity

/**
 * Pushes [CameraSettingsDateEffectsFragment] to the [SettingsActivity] when clicked.
 */
class DateEffectsClickListener(private val fragment: CameraSettingsWriteOnPhotoFragment, private val attachedActivity: FragmentActivity) : View.OnClickListener {
    /**
     * On click, opens the date effects screen in the host activity, seeding it with the fragment's
     * current effects value and registering a DateEffectsReturnListener bound to that fragment.
     */
    override fun onClick(v: View?) {
        // The host activity must be a SettingsActivity, or the cast throws.
        val bundle = Bundle()
        // DateEffectsReturnListener reads the result back under this same key.
        bundle.putInt("PREF_KEY_CAMERA_DATE_EFFECTS", fragment.valueEffects)
        (attachedActivity as SettingsActivity).pushPreferenceFragmentWithClassname(
            CameraSettingsDateEffectsFragment::class.java.name, bundle, DateEffectsReturnListener(fragment)
        )
    }
}
