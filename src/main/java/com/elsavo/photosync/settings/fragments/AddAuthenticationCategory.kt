/*
 * Adds the given authentication category to the settings screen, and skips it when the category is
 * null.
 */
package com.elsavo.photosync.settings.fragments

import androidx.preference.PreferenceScreen

import com.elsavo.photosync.settings.views.CustomPreferenceCategory

fun ServiceSettingsClientSideEncryptionRcloneConfigurationFragment.addAuthenticationCategory(authenticationCat: CustomPreferenceCategory?, screen: PreferenceScreen) {
    authenticationCat?.let { screen.addPreference(it) }
}
