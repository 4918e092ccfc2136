package com.elsavo.photosync.settings.fragments

import androidx.preference.PreferenceScreen

import com.elsavo.photosync.settings.views.CustomPreference

/**
 * Adds the delete after transfer custom preference to the ServiceSettingsFragment screen.
 */
internal class DeleteAfterTransferAddPreferenceAdder(
        private val screen: PreferenceScreen,
        private val deleteAfterTransfer: CustomPreference
) {

    /**
     * Adds the delete after transfer preference to the screen.
     */
    fun run() {
        // Without an explicit order on the preference, it lands after the preferences added before
        // this call.
        screen.addPreference(deleteAfterTransfer)
    }
}
