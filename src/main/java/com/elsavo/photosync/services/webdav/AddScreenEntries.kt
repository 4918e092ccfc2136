/*
 * Passes the given preference screen straight to the fragment's addEntries.
 */
package com.elsavo.photosync.services.webdav

import androidx.preference.PreferenceScreen

internal fun WebDAVConnectionFragment.addScreenEntries(screen: PreferenceScreen) {
    addEntries(screen)
}
