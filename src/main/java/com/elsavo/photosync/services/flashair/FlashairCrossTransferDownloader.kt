/*
 * Binds the generic cross-transfer downloader to a FlashAir card. init copies the service, its
 * configuration, the files to fetch and an optional listener into inherited fields, then attaches
 * a FlashAir REST client obtained for that configuration.
 */
package com.elsavo.photosync.services.flashair

import com.elsavo.photosync.CrossTransferDownloader
import com.elsavo.photosync.data.PhotoSyncService
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.CrossTransferListener

class FlashairCrossTransferDownloader : CrossTransferDownloader() {

    override fun init(
        service: PhotoSyncService,
        serviceConfiguration: ServiceConfiguration,
        downloadList: List<RemoteFile>,
        fragment: CrossTransferListener?
    ) {
        this.service = service
        this.serviceConfiguration = serviceConfiguration
        this.downloadList = downloadList
        listener = fragment
        // The client comes from the same configuration stored above, so downloads target the card
        // described there.
        client = FlashairRESTClient.getInstance(serviceConfiguration)
    }
}
