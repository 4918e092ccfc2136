/*
 * Applies the effects value chosen on return: it stores it in the fragment, saves, rebuilds
 * entries, then repopulates the settings.
 */
package com.elsavo.photosync.services.camera

import android.os.Bundle

import com.elsavo.photosync.settings.interfaces.ReturnFromPreferenceFragmentListener

/**
 * Listener for returning from [CameraSettingsDateEffectsFragment] to [CameraSettingsWriteOnPhotoFragment].
 */
class DateEffectsReturnListener(private val fragment: CameraSettingsWriteOnPhotoFragment) : ReturnFromPreferenceFragmentListener {

    override fun onReturnFromPreferenceFragment(bundle: Bundle?) {
        // A null bundle leaves the fragment untouched.
        if (bundle != null) {
            // A bundle without this key yields 4.
            fragment.valueEffects = bundle.getInt("PREF_KEY_CAMERA_DATE_EFFECTS", 4)
            fragment.saveChanges()
            // Entries are rebuilt only while the fragment has a root.
            fragment.root?.let {
                fragment.addEntries(it)
            }
            fragment.populateSettings()
        }
    }

}
