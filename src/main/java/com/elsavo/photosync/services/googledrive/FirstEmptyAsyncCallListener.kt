/*
 * An AsyncCallListener whose completion callback does nothing, for calls that need a listener but
 * no follow-up.
 */
package com.elsavo.photosync.services.googledrive

import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient

class FirstEmptyAsyncCallListener : AbstractPhotoSyncTransferClient.AsyncCallListener {
    override fun onAsyncCallFinished() {
       // Nothing to do
    }
}
