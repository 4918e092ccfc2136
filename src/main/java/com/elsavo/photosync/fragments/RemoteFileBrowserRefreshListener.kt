/*
 * Async-call callback that reloads the remote file browser by calling the fragment's refresh once
 * the transfer client's call has finished.
 */
package com.elsavo.photosync.fragments

import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient

class RemoteFileBrowserRefreshListener(private var fragment: RemoteFileBrowserFragment) : AbstractPhotoSyncTransferClient.AsyncCallListener {
    override fun onAsyncCallFinished() {
        fragment.refresh()
    }
}
