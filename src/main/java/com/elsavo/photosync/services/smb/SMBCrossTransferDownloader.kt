/*
 * Builds the SMB side of a cross transfer: init stores the service, configuration, file list and
 * listener in inherited fields and creates a new SMBRESTClient bound to the given configuration.
 */
package com.elsavo.photosync.services.smb

import com.elsavo.photosync.CrossTransferDownloader
import com.elsavo.photosync.data.PhotoSyncService
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.CrossTransferListener

class SMBCrossTransferDownloader : CrossTransferDownloader() {

    override fun init(s: PhotoSyncService, c: ServiceConfiguration, d: List<RemoteFile>, l: CrossTransferListener?) {
        service = s
        serviceConfiguration = c
        downloadList = d
        listener = l
        client = SMBRESTClient(c)
    }
}
