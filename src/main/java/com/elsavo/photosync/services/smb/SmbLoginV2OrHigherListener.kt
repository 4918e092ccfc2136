/*
 * Treats a successful directory load as a successful login; load failures become login failures
 * with the same code and text, and the files themselves are ignored.
 */
package com.elsavo.photosync.services.smb

import java.util.ArrayList

class SmbLoginV2OrHigherListener(private val listener: SMBRESTClient.LoginListener?) : SMBRESTClient.LoadDirectoryListener {
    override fun onLoadDirectorySuccess(files: ArrayList<SMBFile>) {
        listener?.onLoginSuccess()
    }

    override fun onLoadDirectoryFailure(statusCode: Int, statusText: String?) {
        listener?.onLoginFailure(statusCode, statusText)
    }
}
