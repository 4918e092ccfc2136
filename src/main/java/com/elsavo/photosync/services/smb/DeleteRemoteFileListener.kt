/*
 * Translates SMB command outcomes into delete-file callbacks. The failure code and message pass
 * straight through, success is reported as status 0, and a null listener drops both.
 */
package com.elsavo.photosync.services.smb

import com.elsavo.libsmb2.SMBCommandListener
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient

class DeleteRemoteFileListener(private val listener: AbstractPhotoSyncTransferClient.DeleteFileListener?) : SMBCommandListener {
    override fun onCommandFailure(code: Int, message: String) {
        listener?.onFileDeleteFailure(code, message)
    }

    override fun onCommandSuccess() {
        listener?.onFileDeleteSuccess(0, "success")
    }
}
