/*
 * Applies the format returned from the date-format page to the fragment, saves it, then rebuilds
 * and refills the settings entries.
 */
package com.elsavo.photosync.services.camera

import android.os.Bundle

import com.elsavo.photosync.settings.interfaces.ReturnFromPreferenceFragmentListener

internal class DateFormatReturnListener(private val fragment: CameraSettingsWriteOnPhotoFragment) :
    ReturnFromPreferenceFragmentListener {

    override fun onReturnFromPreferenceFragment(bundle: Bundle?) {
        // A null bundle leaves the fragment unchanged.
        if (bundle != null) {
            // Format 0 is used when the key is absent.
            fragment.valueFormat = bundle.getInt("PREF_KEY_CAMERA_DATE_FORMAT", 0)
            fragment.saveChanges()

            fragment.root?.let { root -> fragment.addEntries(root) }
            fragment.populateSettings()
        }
    }
}
