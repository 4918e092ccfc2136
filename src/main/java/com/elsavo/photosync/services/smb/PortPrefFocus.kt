/*
 * Focuses the port text field and opens the soft keyboard on it, and does nothing when the
 * preference or its field is null.
 */
package com.elsavo.photosync.services.smb

internal suspend fun focusPortPref(fragment: SMBConnectionFragment) {
            fragment.portPref?.textInputEditText?.requestFocus()
            fragment.portPref?.textInputEditText?.let { fragment.showSoftKeyboard(it) }
        }
