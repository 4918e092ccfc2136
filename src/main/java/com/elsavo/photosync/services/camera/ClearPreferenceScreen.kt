package com.elsavo.photosync.services.camera

import androidx.preference.PreferenceScreen

/**
 * Removes all preferences from the [PreferenceScreen].
 */
class ClearPreferenceScreen(private val screen: PreferenceScreen) {
    /**
     * Declared suspend, yet nothing here suspends; removeAll runs immediately on the caller.
     */
    suspend operator fun invoke() {
        screen.removeAll()
    }
}
