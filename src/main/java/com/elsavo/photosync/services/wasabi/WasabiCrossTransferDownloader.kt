/*
 * Prepares a CrossTransferDownloader for Wasabi: init stores the service, configuration, download
 * list and optional listener in the inherited fields. It then takes the REST client from
 * WasabiRESTClient.getInstance for that configuration.
 */
package com.elsavo.photosync.services.wasabi

import com.elsavo.photosync.CrossTransferDownloader
import com.elsavo.photosync.data.PhotoSyncService
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.CrossTransferListener

class WasabiCrossTransferDownloader: CrossTransferDownloader() {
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
        // The client follows the configuration passed here, so calling init again with another
        // configuration replaces it.
        client = WasabiRESTClient.getInstance(serviceConfiguration)
    }
}
