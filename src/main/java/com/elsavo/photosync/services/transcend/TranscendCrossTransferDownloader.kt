/*
 * Connects the Transcend REST client to the generic cross-transfer download flow: init stores the
 * service, its configuration, the files to fetch and an optional listener on the inherited fields,
 * then gets the client from TranscendRESTClient.getInstance for that configuration.
 */
package com.elsavo.photosync.services.transcend

import com.elsavo.photosync.CrossTransferDownloader
import com.elsavo.photosync.data.PhotoSyncService
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.services.CrossTransferListener

class TranscendCrossTransferDownloader : CrossTransferDownloader() {
    override fun init(
        service: PhotoSyncService,
        serviceConfiguration: ServiceConfiguration,
        downloadList: List<RemoteFile>,
        listener: CrossTransferListener?
    ) {
        this.service = service
        this.serviceConfiguration = serviceConfiguration
        this.downloadList = downloadList
        this.listener = listener
        // The client is fetched after serviceConfiguration is stored and cast to the base
        // transfer-client type that the inherited download code works with.
        client = TranscendRESTClient.getInstance(serviceConfiguration) as AbstractPhotoSyncTransferClient
    }
}
