/*
 * An AsyncCallListener with an empty completion callback, usable wherever a listener is required
 * but no reaction is needed.
 */
package com.elsavo.photosync.services.googledrive

import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient

class SecondEmptyAsyncCallListener : AbstractPhotoSyncTransferClient.AsyncCallListener {
    override fun onAsyncCallFinished() {
       // Nothing to do
    }
}
