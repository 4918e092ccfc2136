/*
 * Prepares a cross-transfer download: init copies the service, configuration, file list and
 * optional listener into the inherited fields, then attaches the REST client.
 */
package com.elsavo.photosync.services.teracloud

import com.elsavo.photosync.CrossTransferDownloader
import com.elsavo.photosync.data.PhotoSyncService
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.services.CrossTransferListener

class TeraCLOUDCrossTransferDownloader: CrossTransferDownloader() {
  override fun init(service: PhotoSyncService, configuration: ServiceConfiguration, downloadList: List<RemoteFile>, listener: CrossTransferListener?) {
    this.service = service
    this.serviceConfiguration = configuration
    this.downloadList = downloadList
    this.listener = listener
    // Uses the instance getInstance returns for this configuration; the cast throws if that
    // instance is not an AbstractPhotoSyncTransferClient.
    this.client = TeraCLOUDRESTClient.getInstance(configuration) as AbstractPhotoSyncTransferClient
  }
}
