/*
 * Delivers either the album list with its entity type or a failure status.
 */
package com.elsavo.photosync.services

import java.util.ArrayList

abstract class PhotoSyncRESTClientGetAlbumsListener {
    abstract fun onAlbumList(albums: ArrayList<DeviceAlbum>, entityType: String)
    abstract fun onFailure(status: String)
}
