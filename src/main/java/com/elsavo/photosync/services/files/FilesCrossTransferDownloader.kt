/*
 * Gives the base cross-transfer downloader a FilesRESTClient. The service, configuration, download
 * list and listener passed to init are stored on the base class unchanged.
 */
package com.elsavo.photosync.services.files

import com.elsavo.photosync.CrossTransferDownloader
import com.elsavo.photosync.data.PhotoSyncService
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.CrossTransferListener

class FilesCrossTransferDownloader : CrossTransferDownloader() {

    override fun init(service: PhotoSyncService, serviceConfiguration: ServiceConfiguration, downloadList: List<RemoteFile>, listener: CrossTransferListener?) {
        super.service = service
        super.serviceConfiguration = serviceConfiguration
        super.downloadList = downloadList
        super.listener = listener
        // The client is built from the same configuration stored just above, so transfers use the
        // settings passed to this init call.
        super.client = FilesRESTClient(serviceConfiguration)
    }
}
