/*
 * Focuses the port field's text input and opens the soft keyboard; nothing happens while portPref
 * is null.
 */
package com.elsavo.photosync.services.webdav

internal fun WebDAVConnectionFragment.focusPortPref() {
    portPref?.textInputEditText?.requestFocus()
    portPref?.textInputEditText?.let { showSoftKeyboard(it) }
}
