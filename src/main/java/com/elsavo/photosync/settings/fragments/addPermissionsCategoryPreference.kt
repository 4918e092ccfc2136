/*
 * Adds the caller's permissions category to the screen; unlike the other add helpers, it has no
 * null check.
 */
package com.elsavo.photosync.settings.fragments

import androidx.preference.PreferenceScreen

import com.elsavo.photosync.settings.views.CustomPreferenceCategory

fun ExpertSettingsFragment.addPermissionsCategoryPreference(screen: PreferenceScreen, permissionsCategory: CustomPreferenceCategory) {
    screen.addPreference(permissionsCategory)
}
