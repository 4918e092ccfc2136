package com.elsavo.photosync.data

import com.elsavo.photosync.media.RemoteFile

/**
 * What a browser of a service observes while it shows that service: the remote files selected there.
 */
class ServiceObserver {
    val selection: MutableList<RemoteFile> = ArrayList()
}
