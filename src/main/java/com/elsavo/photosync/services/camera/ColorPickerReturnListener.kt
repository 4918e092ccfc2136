/*
 * Applies the color chosen in the picker back to the owning fragment: it stores the value, saves,
 * rebuilds entries, then repopulates the settings.
 */
package com.elsavo.photosync.services.camera

import android.os.Bundle

import com.elsavo.photosync.settings.interfaces.ReturnFromPreferenceFragmentListener

/**
 * Listener for returning from [CameraSettingsColorPickerFragment] to [CameraSettingsWriteOnPhotoFragment].
 */
class ColorPickerReturnListener(private val fragment: CameraSettingsWriteOnPhotoFragment) : ReturnFromPreferenceFragmentListener {

    override fun onReturnFromPreferenceFragment(bundle: Bundle?) {
        // A null bundle leaves the fragment untouched.
        if (bundle != null) {
            // A bundle without this key yields #FF000000.
            fragment.valueColor = bundle.getString("PREF_KEY_CAMERA_DATE_COLOR", "#FF000000")
            fragment.saveChanges()
            // Entries are rebuilt only while the fragment has a root.
            fragment.root?.let {
                fragment.addEntries(it)
            }
            fragment.populateSettings()
        }
    }

}
