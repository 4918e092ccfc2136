/*
 * Adds the transfer category preference to a preference screen; being suspend, it must run inside
 * a coroutine.
 */
package com.elsavo.photosync.services.googleplus

import androidx.preference.PreferenceScreen

import com.elsavo.photosync.settings.views.CustomPreferenceCategory

internal suspend fun addTransferCategory(screen: PreferenceScreen, transferCat: CustomPreferenceCategory) {
    screen.addPreference(transferCat)
}
