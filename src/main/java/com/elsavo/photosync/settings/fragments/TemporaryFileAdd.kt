/*
 * Appends the transfer-to-temporary-file preference to the given screen without changing it.
 */
package com.elsavo.photosync.settings.fragments

import androidx.preference.PreferenceScreen

import com.elsavo.photosync.settings.views.CustomPreference

fun addTemporaryFile(screen: PreferenceScreen, transferToTemporaryFile: CustomPreference) {
    screen.addPreference(transferToTemporaryFile)
}
