package com.elsavo.photosync.settings.fragments

import androidx.preference.PreferenceScreen

/**
 * Removes every preference from the screen. Anything shown afterwards must be added again.
 */
internal class ClearPreferenceScreen(private val screen: PreferenceScreen) {

    fun run() {
        screen.removeAll()
    }

}
