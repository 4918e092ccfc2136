/*
 * Adds the quota preference to the top level of the given screen.
 */
package com.elsavo.photosync.services.googledrive

import androidx.preference.PreferenceScreen

import com.elsavo.photosync.settings.views.CustomPreference

internal fun addQuota(screen: PreferenceScreen, quota: CustomPreference) {
    screen.addPreference(quota)
}
