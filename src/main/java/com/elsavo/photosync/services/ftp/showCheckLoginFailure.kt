/*
 * Resets the form after a failed login check and shows statusText on the username field.
 */
package com.elsavo.photosync.services.ftp

fun FTPConnectionFragment.showCheckLoginFailure(statusText: String) {
    hideProgress()
    addSaveButton()
    setUsernameError(statusText)
}
