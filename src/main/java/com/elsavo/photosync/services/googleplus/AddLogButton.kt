/*
 * Adds the log action button preference to a preference screen; callable only from a coroutine or
 * suspend function.
 */
package com.elsavo.photosync.services.googleplus

import androidx.preference.PreferenceScreen

import com.elsavo.photosync.settings.views.CustomActionButtonPreference

internal suspend fun addLogButton(screen: PreferenceScreen, logButton: CustomActionButtonPreference) {
    screen.addPreference(logButton)
}
