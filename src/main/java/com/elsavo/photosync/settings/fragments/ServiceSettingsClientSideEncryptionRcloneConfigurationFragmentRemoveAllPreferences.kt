/*
 * Removes every preference from the given screen in one call.
 */
package com.elsavo.photosync.settings.fragments

import androidx.preference.PreferenceScreen

fun removeAllPreferences(screen: PreferenceScreen) {
    screen.removeAll()
}
