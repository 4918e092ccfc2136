/*
 * Appends the given transfer category to the preference screen via PreferenceScreen.addPreference.
 */
package com.elsavo.photosync.services.webdav

import androidx.preference.PreferenceScreen

import com.elsavo.photosync.settings.views.CustomPreferenceCategory

fun addTransferCategory(screen: PreferenceScreen, transferCat: CustomPreferenceCategory) {
    screen.addPreference(transferCat)
}
