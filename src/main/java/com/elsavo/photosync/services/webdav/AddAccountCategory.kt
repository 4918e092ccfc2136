/*
 * Appends the given account category to the preference screen via PreferenceScreen.addPreference.
 */
package com.elsavo.photosync.services.webdav

import androidx.preference.PreferenceScreen

import com.elsavo.photosync.settings.views.CustomPreferenceCategory

fun addAccountCategory(screen: PreferenceScreen, accountCat: CustomPreferenceCategory) {
    screen.addPreference(accountCat)
}
