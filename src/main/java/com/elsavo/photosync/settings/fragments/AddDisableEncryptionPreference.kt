/*
 * When invoked, adds the supplied disable-encryption button to the preference screen. If no button
 * was given (null), the screen is left unchanged.
 */
package com.elsavo.photosync.settings.fragments

import androidx.preference.PreferenceScreen

import com.elsavo.photosync.settings.views.CustomActionButtonPreference

class AddDisableEncryptionPreference(
    private val disableEncryptionButton: CustomActionButtonPreference?,
    private val screen: PreferenceScreen,
) {

    operator fun invoke() {
        disableEncryptionButton?.let {
            screen.addPreference(it)
        }
    }
}
