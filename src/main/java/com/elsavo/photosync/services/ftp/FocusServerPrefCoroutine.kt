package com.elsavo.photosync.services.ftp

/**
 * Focuses the server field's text input and opens the soft keyboard on it, skipping absent views.
 */
suspend fun focusServerPrefCoroutine(fragment: FTPConnectionFragment) {
    fragment.serverPref?.textInputEditText?.requestFocus()
    fragment.serverPref?.textInputEditText?.let { it1 -> fragment.showSoftKeyboard(it1) }
}
