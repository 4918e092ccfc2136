/*
 * Appends the given folder category to the preference screen via PreferenceScreen.addPreference.
 */
package com.elsavo.photosync.services.webdav

import androidx.preference.PreferenceScreen

import com.elsavo.photosync.settings.views.CustomPreferenceCategory

fun addFolderCategory(screen: PreferenceScreen, folderCat: CustomPreferenceCategory) {
    screen.addPreference(folderCat)
}
