package com.elsavo.photosync.services.ftp

/**
 * Focuses the port field's text input and opens the soft keyboard on it, skipping absent views.
 */
suspend fun focusPortPrefCoroutine(fragment: FTPConnectionFragment) {
    fragment.portPref?.textInputEditText?.requestFocus()
    fragment.portPref?.textInputEditText?.let { it1 -> fragment.showSoftKeyboard(it1) }
}
