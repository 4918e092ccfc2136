/*
 * Focuses the server text field and opens the soft keyboard on it, and does nothing when the
 * preference or its field is null.
 */
package com.elsavo.photosync.services.smb

internal suspend fun focusServerPref(fragment: SMBConnectionFragment) {
            fragment.serverPref?.textInputEditText?.requestFocus()
            fragment.serverPref?.textInputEditText?.let { fragment.showSoftKeyboard(it) }
        }
