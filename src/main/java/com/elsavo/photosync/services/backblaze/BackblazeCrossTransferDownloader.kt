/*
 * Prepares a Backblaze download for a cross transfer. init stores the service, configuration, file
 * list and optional listener in fields it does not declare here, then attaches a REST client
 * obtained for that configuration.
 */
package com.elsavo.photosync.services.backblaze

import com.elsavo.photosync.CrossTransferDownloader
import com.elsavo.photosync.data.PhotoSyncService
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.CrossTransferListener

class BackblazeCrossTransferDownloader() : CrossTransferDownloader() {
    /**
     * Each call overwrites all five fields, so calling init again rebinds this downloader to the
     * new service, configuration and list.
     */
    override fun init(service: PhotoSyncService, configuration: ServiceConfiguration, downloadList: List<RemoteFile>, listener: CrossTransferListener?) {
        this.service = service
        this.serviceConfiguration = configuration
        this.downloadList = downloadList
        this.listener = listener
        // The client comes from BackblazeRESTClient.getInstance for this configuration.
        this.client = BackblazeRESTClient.getInstance(configuration)
    }
}
