/*
 * Adds the Google Drive category to the screen; the category's own child preferences are left
 * untouched.
 */
package com.elsavo.photosync.services.googledrive

import androidx.preference.PreferenceScreen

import com.elsavo.photosync.settings.views.CustomPreferenceCategory

internal fun addGoogleDriveCategory(screen: PreferenceScreen, googleDriveCat: CustomPreferenceCategory) {
    screen.addPreference(googleDriveCat)
}
