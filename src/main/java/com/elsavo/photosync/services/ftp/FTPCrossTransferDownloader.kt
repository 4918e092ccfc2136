/*
 * Prepares a cross-transfer download from an FTP service by storing the service, configuration,
 * file list and listener on the base class and getting the FTP client for that configuration.
 */
package com.elsavo.photosync.services.ftp

import com.elsavo.photosync.CrossTransferDownloader
import com.elsavo.photosync.data.PhotoSyncService
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.CrossTransferListener

class FTPCrossTransferDownloader: CrossTransferDownloader() {
    override fun init(
        s: PhotoSyncService,
        c: ServiceConfiguration,
        d: List<RemoteFile>,
        l: CrossTransferListener?,
    ) {
        service = s
        serviceConfiguration = c
        downloadList = d
        listener = l

        // The client comes from c, the configuration passed in, so every file in d is read through
        // it.
        client = FTPRESTClient.getInstance(c)
    }
}
