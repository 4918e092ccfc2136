/*
 * Adds the given custom preference to the receiving preference screen as one more child, and does
 * nothing else.
 */
package com.elsavo.photosync.settings.fragments

import androidx.preference.PreferenceScreen

import com.elsavo.photosync.settings.views.CustomPreference

fun PreferenceScreen.addAlbumPreference(customPreference: CustomPreference) {
    this.addPreference(customPreference)
}
