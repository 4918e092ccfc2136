package com.elsavo.photosync.settings.fragments

import androidx.preference.PreferenceScreen
import com.elsavo.photosync.settings.views.CustomActionButtonPreference

/** Adds the disable encryption button to the screen, if there is one.
 */
fun addDisableEncryptionButton(disableEncryptionButton: CustomActionButtonPreference?, screen: PreferenceScreen) {
    // A null button is skipped, so callers may pass it unchecked.
    disableEncryptionButton?.let { screen.addPreference(it) }

}
