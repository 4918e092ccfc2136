/*
 * Clears the screen by removing every preference from it in one call.
 */
package com.elsavo.photosync.services.webdav

import androidx.preference.PreferenceScreen

fun removeAllPreferences(screen: PreferenceScreen) {
    screen.removeAll()
}
