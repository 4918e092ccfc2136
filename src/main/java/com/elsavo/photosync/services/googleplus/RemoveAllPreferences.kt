/*
 * Removes all preferences from the given screen within a coroutine context.
 */
package com.elsavo.photosync.services.googleplus

import androidx.preference.PreferenceScreen

internal suspend fun removeAllPreferences(screen: PreferenceScreen) {
    screen.removeAll()
}
