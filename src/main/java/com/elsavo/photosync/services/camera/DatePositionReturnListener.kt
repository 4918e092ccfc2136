/*
 * Applies the position returned from the date-position page to the fragment, saves it, then
 * rebuilds and refills the settings entries.
 */
package com.elsavo.photosync.services.camera

import android.os.Bundle

import com.elsavo.photosync.settings.interfaces.ReturnFromPreferenceFragmentListener

internal class DatePositionReturnListener(private val fragment: CameraSettingsWriteOnPhotoFragment) :
    ReturnFromPreferenceFragmentListener {

    override fun onReturnFromPreferenceFragment(bundle: Bundle?) {
        // A null bundle leaves the fragment unchanged.
        if (bundle != null) {
            // Position 3 is used when the key is absent.
            fragment.valuePosition = bundle.getInt("PREF_KEY_CAMERA_DATE_POSITION", 3)
            fragment.saveChanges()

            fragment.root?.let { root -> fragment.addEntries(root) }
            fragment.populateSettings()
        }
    }
}
