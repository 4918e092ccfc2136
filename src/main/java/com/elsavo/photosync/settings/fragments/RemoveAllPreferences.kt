/*
 * Removes every preference from the given screen in one call.
 */
package com.elsavo.photosync.settings.fragments

import androidx.preference.PreferenceScreen

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.removeAllPreferences(screen: PreferenceScreen) {
    screen.removeAll()
}
