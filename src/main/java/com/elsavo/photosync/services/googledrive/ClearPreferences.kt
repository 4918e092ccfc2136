/*
 * Removes every preference and category now attached to the given screen.
 */
package com.elsavo.photosync.services.googledrive

import androidx.preference.PreferenceScreen

internal fun clearPreferences(screen: PreferenceScreen) {
    screen.removeAll()
}
