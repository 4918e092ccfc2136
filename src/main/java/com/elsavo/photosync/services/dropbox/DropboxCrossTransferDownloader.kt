/*
 * Configures a Dropbox cross-transfer download: init stores the service, configuration, file list
 * and optional listener on the base downloader, and attaches the client that
 * DropboxRESTClient.getInstance returns for that configuration.
 */
package com.elsavo.photosync.services.dropbox

import com.elsavo.photosync.CrossTransferDownloader
import com.elsavo.photosync.data.PhotoSyncService
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.CrossTransferListener

class DropboxCrossTransferDownloader : CrossTransferDownloader() {

    override fun init(
        s: PhotoSyncService,
        c: ServiceConfiguration,
        d: List<RemoteFile>,
        l: CrossTransferListener?
    ) {
        super.service = s
        super.serviceConfiguration = c
        super.downloadList = d
        super.listener = l
        super.client = DropboxRESTClient.getInstance(c)
    }

}
