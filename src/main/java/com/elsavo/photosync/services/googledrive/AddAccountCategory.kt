/*
 * Adds the given account category to the settings screen as one of its top-level preferences.
 */
package com.elsavo.photosync.services.googledrive

import androidx.preference.PreferenceScreen

import com.elsavo.photosync.settings.views.CustomPreferenceCategory

internal fun addAccountCategory(screen: PreferenceScreen, accountCat: CustomPreferenceCategory) {
    screen.addPreference(accountCat)
}
