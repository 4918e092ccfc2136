package com.elsavo.photosync.services.ftp

/**
 * Stops the progress display, brings back the save button and shows the server's status text as an
 * error.
 */
suspend fun showFingerprintFailure(fragment: FTPConnectionFragment, statusText: String) {
    fragment.hideProgress()
    fragment.addSaveButton()
    fragment.setServerError(statusText)
}
