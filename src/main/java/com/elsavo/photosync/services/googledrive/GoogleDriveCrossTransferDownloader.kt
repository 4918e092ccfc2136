/*
 * Prepares a Google Drive cross-transfer download by storing the service, its configuration, the
 * files to fetch and an optional listener in inherited state, then getting the REST client for
 * that configuration.
 */
package com.elsavo.photosync.services.googledrive

import com.elsavo.photosync.CrossTransferDownloader
import com.elsavo.photosync.data.PhotoSyncService
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.CrossTransferListener

class GoogleDriveCrossTransferDownloader : CrossTransferDownloader() {
    override fun init(s: PhotoSyncService, c: ServiceConfiguration, d: List<RemoteFile>, l: CrossTransferListener?) {
        service = s
        serviceConfiguration = c
        downloadList = d
        listener = l
        client = GoogleDriveRESTClient.getInstance(c)
    }
}
