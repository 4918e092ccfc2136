package com.elsavo.photosync.fragments

/** Extracted body of hideRefreshReceiver.onReceive. */
internal fun AlbumContentFragment.hideRefreshReceiverOnReceive() {
    // wait half a second before hiding the refresh status
    Thread.sleep(500)
    // Reached only after the receiving thread has been blocked for 500 ms.
    hideRefreshStatus()
}
