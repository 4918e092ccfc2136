/*
 * Adds the given available preference directly to the screen's top level, not inside a category.
 */
package com.elsavo.photosync.services.googledrive

import androidx.preference.PreferenceScreen

import com.elsavo.photosync.settings.views.CustomPreference

internal fun addAvailable(screen: PreferenceScreen, available: CustomPreference) {
    screen.addPreference(available)
}
