/*
 * Sets up S3 cross-transfer downloads: init copies the service, configuration, list of remote
 * files and optional listener into inherited fields, then gets an S3RESTClient for that same
 * configuration.
 */
package com.elsavo.photosync.services.s3

import com.elsavo.photosync.CrossTransferDownloader
import com.elsavo.photosync.data.PhotoSyncService
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.CrossTransferListener

class S3CrossTransferDownloader : CrossTransferDownloader() {
    override fun init(s: PhotoSyncService, c: ServiceConfiguration, d: List<RemoteFile>, l: CrossTransferListener?) {
        service = s
        serviceConfiguration = c
        downloadList = d
        listener = l
        client = S3RESTClient.getInstance(c)
    }
}
