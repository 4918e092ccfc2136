/*
 * Treats a successful directory load as a successful login; load failures are passed on as login
 * failures with the same code and text, and the loaded files are ignored.
 */
package com.elsavo.photosync.services.smb

import java.util.ArrayList

class SmbLoginV1Listener(private val listener: SMBRESTClient.LoginListener?) : SMBRESTClient.LoadDirectoryListener {
    override fun onLoadDirectorySuccess(files: ArrayList<SMBFile>) {
        listener?.onLoginSuccess()
    }

    override fun onLoadDirectoryFailure(statusCode: Int, statusText: String?) {
        listener?.onLoginFailure(statusCode, statusText)
    }
}
