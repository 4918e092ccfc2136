/*
 * Adds the given CustomPreference to a preference screen; must be called from a coroutine or
 * suspend function.
 */
package com.elsavo.photosync.services.googleplus

import androidx.preference.PreferenceScreen

import com.elsavo.photosync.settings.views.CustomPreference

internal suspend fun addLogPreference(screen: PreferenceScreen, logButton: CustomPreference) {
    screen.addPreference(logButton)
}
