/*
 * Adds the internet connection help preference, built by the caller, to the given screen with no
 * further setup.
 */
package com.elsavo.photosync.settings.fragments

import androidx.preference.PreferenceScreen

import com.elsavo.photosync.settings.views.CustomPreference

fun addHowtoInternetConnection(screen: PreferenceScreen, howtoInternetConnection: CustomPreference) {
    screen.addPreference(howtoInternetConnection)
}
