/*
 * Appends the file-names preference, already set up by the caller, to the screen.
 */
package com.elsavo.photosync.settings.fragments

import androidx.preference.PreferenceScreen

import com.elsavo.photosync.settings.views.CustomPreference

fun addFileNames(screen: PreferenceScreen, filenames: CustomPreference) {
    screen.addPreference(filenames)
}
