package com.elsavo.photosync.services.ftp

/**
 * Focuses the username field's text input and opens the soft keyboard on it, skipping absent
 * views.
 */
suspend fun focusUsernamePrefCoroutine(fragment: FTPConnectionFragment) {
    fragment.usernamePref?.textInputEditText?.requestFocus()
    fragment.usernamePref?.textInputEditText?.let { it1 -> fragment.showSoftKeyboard(it1) }
}
