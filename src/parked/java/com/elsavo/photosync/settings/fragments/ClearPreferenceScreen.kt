package com.elsavo.photosync.settings.fragments

import androidx.preference.PreferenceScreen

/**
 * Drops every row so the screen can be rebuilt without duplicate entries.
 */
fun PreferenceScreen.clearPreferenceScreen() {
    this.removeAll()
}
