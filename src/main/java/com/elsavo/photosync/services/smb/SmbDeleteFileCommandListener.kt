/*
 * Adapts SMB command callbacks to the delete-file listener, passing failures through unchanged and
 * reporting success as code 0 with "success"; with a null listener, every callback is dropped.
 */
package com.elsavo.photosync.services.smb

import com.elsavo.libsmb2.SMBCommandListener
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient

class SmbDeleteFileCommandListener(private val listener: AbstractPhotoSyncTransferClient.DeleteFileListener?) : SMBCommandListener {
    override fun onCommandFailure(code: Int, message: String) {
        listener?.onFileDeleteFailure(code, message)
    }

    override fun onCommandSuccess() {
        listener?.onFileDeleteSuccess(0, "success")
    }
}
