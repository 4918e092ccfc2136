/*
 * Sets up a cross-transfer downloader for the Canvio service: init stores the service,
 * configuration, files to download and optional listener in inherited fields, then selects the
 * transfer client.
 */
package com.elsavo.photosync.services.canvio

import com.elsavo.photosync.CrossTransferDownloader
import com.elsavo.photosync.data.PhotoSyncService
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.services.CrossTransferListener

class CanvioCrossTransferDownloader : CrossTransferDownloader() {
    override fun init(service: PhotoSyncService, serviceConfiguration: ServiceConfiguration, downloadList: List<RemoteFile>, listener: CrossTransferListener?) {
        this.service = service
        this.serviceConfiguration = serviceConfiguration
        this.downloadList = downloadList
        this.listener = listener
        // Gets the Canvio REST client for this configuration; the cast throws ClassCastException
        // if it is not an AbstractPhotoSyncTransferClient.
        client = CanvioRESTClient.getInstance(serviceConfiguration) as AbstractPhotoSyncTransferClient
    }
}
