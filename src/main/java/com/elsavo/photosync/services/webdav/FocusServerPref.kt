/*
 * Focuses the server field's text input and opens the soft keyboard; nothing happens while
 * serverPref is null.
 */
package com.elsavo.photosync.services.webdav

internal fun WebDAVConnectionFragment.focusServerPref() {
    serverPref?.textInputEditText?.requestFocus()
    serverPref?.textInputEditText?.let { showSoftKeyboard(it) }
}
