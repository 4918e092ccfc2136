/*
 * Attaches an optional preference category to a preference screen; a null category leaves the
 * screen unchanged.
 */
package com.elsavo.photosync.settings.fragments

import androidx.preference.PreferenceScreen

import com.elsavo.photosync.settings.views.CustomPreferenceCategory

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.addOpenSSLOptionsCategory(
    preferenceCategory: CustomPreferenceCategory?,
    screen: PreferenceScreen
) {
    preferenceCategory?.let {
        screen.addPreference(it)
    }
}
