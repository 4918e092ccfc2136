/*
 * Starts the client's fingerprint check, with a FingerprintCallback tied to this fragment and
 * client handling the result.
 */
package com.elsavo.photosync.services.ftp

suspend fun FTPRESTClient.checkFingerprintCoroutine(fragment: FTPConnectionFragment) {
    this.checkFingerprint(FingerprintCallback(fragment, this))
}
