/*
 * Appends the camera setup preference built by the caller to the given preference screen.
 */
package com.elsavo.photosync.settings.fragments

import androidx.preference.PreferenceScreen

import com.elsavo.photosync.settings.views.CustomPreference

fun addSetupCamera(screen: PreferenceScreen, setupCamera: CustomPreference) {
    screen.addPreference(setupCamera)
}
