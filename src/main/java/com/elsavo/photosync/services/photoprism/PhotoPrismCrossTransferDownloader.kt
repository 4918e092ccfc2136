/*
 * Supplies the PhotoPrism-specific setup for a cross-transfer download. init stores the service,
 * its configuration, the files to fetch and an optional listener in inherited fields, then
 * attaches the shared REST client.
 */
package com.elsavo.photosync.services.photoprism

import com.elsavo.photosync.CrossTransferDownloader
import com.elsavo.photosync.data.PhotoSyncService
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.CrossTransferListener

class PhotoPrismCrossTransferDownloader : CrossTransferDownloader() {

    override fun init(service: PhotoSyncService,
                             serviceConfiguration: ServiceConfiguration,
                             downloadList: List<RemoteFile>,
                             listener: CrossTransferListener?)
    {
        this.service = service
        this.serviceConfiguration = serviceConfiguration
        this.downloadList = downloadList
        this.listener = listener
        // getInstance hands back one shared client and reconfigures it with these settings if it
        // already exists, so other holders of that client see the change.
        client = PhotoPrismRESTClient.getInstance(serviceConfiguration)
    }

}
