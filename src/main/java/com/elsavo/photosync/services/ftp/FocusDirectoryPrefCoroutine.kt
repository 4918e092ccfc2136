package com.elsavo.photosync.services.ftp

/**
 * Focuses the directory field's text input and opens the soft keyboard on it, skipping absent
 * views.
 */
suspend fun focusDirectoryPrefCoroutine(fragment: FTPConnectionFragment) {
    fragment.directoryPref?.textInputEditText?.requestFocus()
    fragment.directoryPref?.textInputEditText?.let { it1 -> fragment.showSoftKeyboard(it1) }
}
