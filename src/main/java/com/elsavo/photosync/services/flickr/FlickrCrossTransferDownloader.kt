/*
 * Flickr variant of CrossTransferDownloader. init fills the inherited service, configuration,
 * download list and listener fields. It also attaches a FlickrRESTClient, cast to
 * AbstractPhotoSyncTransferClient, for the base downloader to use.
 */
package com.elsavo.photosync.services.flickr

import com.elsavo.photosync.CrossTransferDownloader
import com.elsavo.photosync.data.PhotoSyncService
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.services.CrossTransferListener

class FlickrCrossTransferDownloader : CrossTransferDownloader() {

    override fun init(s: PhotoSyncService, c: ServiceConfiguration, d: List<RemoteFile>, l: CrossTransferListener?) {
        service = s
        serviceConfiguration = c
        downloadList = d
        listener = l
        client = FlickrRESTClient.getInstance(c) as AbstractPhotoSyncTransferClient
    }
}
