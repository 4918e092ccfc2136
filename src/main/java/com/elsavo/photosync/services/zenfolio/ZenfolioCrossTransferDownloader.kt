/*
 * Sets up a cross-transfer download by storing the service, configuration, file list and listener
 * in the inherited fields, then using the ZenfolioRESTClient for that configuration as the
 * transfer client.
 */
package com.elsavo.photosync.services.zenfolio

import com.elsavo.photosync.CrossTransferDownloader
import com.elsavo.photosync.data.PhotoSyncService
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.services.CrossTransferListener

class ZenfolioCrossTransferDownloader : CrossTransferDownloader() {
    override fun init(s: PhotoSyncService, c: ServiceConfiguration, d: List<RemoteFile>, l: CrossTransferListener?) {
        service = s
        serviceConfiguration = c
        downloadList = d
        listener = l

        // The cast throws ClassCastException if the returned client is not an
        // AbstractPhotoSyncTransferClient.
        client = ZenfolioRESTClient.getInstance(c) as AbstractPhotoSyncTransferClient
    }
}
