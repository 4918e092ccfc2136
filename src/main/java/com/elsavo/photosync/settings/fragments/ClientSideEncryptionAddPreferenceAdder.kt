package com.elsavo.photosync.settings.fragments

import androidx.preference.PreferenceScreen

import com.elsavo.photosync.settings.views.CustomPreference

/**
 * Adds the client-side encryption preference to the ServiceSettingsFragment screen.
 */
internal class ClientSideEncryptionAddPreferenceAdder(
        private val screen: PreferenceScreen, private val clientSideEncryptionSettings: CustomPreference) {
    /**
     * Adds the client-side encryption preference to the screen.
     */
    fun run() {
        // The preference goes after those added earlier unless it carries an explicit order, so
        // the order in which adders run sets the layout.
        screen.addPreference(clientSideEncryptionSettings)
    }
}
