package com.elsavo.photosync.services.box

/** Logs in again when the user info request was unauthorized. */
fun handleUserInfoFailure(statusCode: Int, fragment: BoxSettingsFragment) {
    // Only HTTP 401 triggers a new login; other failures are ignored.
    if (statusCode == 401) {
        fragment.login()
    }
}
