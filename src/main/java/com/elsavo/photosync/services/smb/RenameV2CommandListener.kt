/*
 * Adapts an SMB2 command result to a rename listener, passing the status code and message through
 * unchanged.
 */
package com.elsavo.photosync.services.smb

import com.elsavo.libsmb2.SMBCommandListener

internal class RenameV2CommandListener(private val listener: SMBRESTClient.RenameFileListener) : SMBCommandListener {
    override fun onCommandSuccess() {
        listener.onRenameSuccess()
    }

    override fun onCommandFailure(statusCode: Int, statusMessage: String) {
        listener.onRenameFailure(statusCode, statusMessage)
    }
}
