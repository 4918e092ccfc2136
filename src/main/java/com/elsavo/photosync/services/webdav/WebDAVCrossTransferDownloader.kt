/*
 * Sets up a WebDAV downloader for cross transfers. init stores the service, configuration, file
 * list and optional listener in the base class fields, and gets the WebDAVRESTClient for that
 * configuration.
 */
package com.elsavo.photosync.services.webdav

import com.elsavo.photosync.CrossTransferDownloader
import com.elsavo.photosync.data.PhotoSyncService
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.services.CrossTransferListener

class WebDAVCrossTransferDownloader : CrossTransferDownloader() {
    override fun init(service: PhotoSyncService, serviceConfiguration: ServiceConfiguration, downloadList: List<RemoteFile>, listener: CrossTransferListener?) {
        this.service = service
        this.serviceConfiguration = serviceConfiguration
        this.downloadList = downloadList
        this.listener = listener
        // The cast throws a ClassCastException if getInstance returns something that is not an
        // AbstractPhotoSyncTransferClient.
        client = WebDAVRESTClient.getInstance(serviceConfiguration) as AbstractPhotoSyncTransferClient
    }
}
