/*
 * Collects disk shares from a share listing into the given list and hands that list to the
 * directory listener when the listing ends; a listing failure is passed on with its code.
 */
package com.elsavo.photosync.services.smb

import com.elsavo.libsmb2.SMBListSharesListener
import com.elsavo.libsmb2.SMBShare
import java.util.ArrayList

class SmbGetSharesListener (private val listener: SMBRESTClient.LoadDirectoryListener?, private val files: ArrayList<SMBFile>, private val client: SMBRESTClient): SMBListSharesListener {
    override fun onListSharesSuccess() {
        listener?.onLoadDirectorySuccess(files)
    }

    override fun onListSharesFailure(code: Int, message: String) {
        listener?.onLoadDirectoryFailure(code, message)
    }

    override fun onShareFound(name: String, comment: String?, type: Long) {
        // A null comment becomes an empty string.
        val share = SMBShare(name, comment ?: "", type)
        // Only disk-tree shares are kept; other share types are skipped.
        if (share.shareType == SMBShare.SHARE_TYPE_DISKTREE) {
            // Each entry is built from the client's URL for an empty path together with the share.
            files.add(SMBFile(client.SMBUrl(""), share))
        }
    }
}
