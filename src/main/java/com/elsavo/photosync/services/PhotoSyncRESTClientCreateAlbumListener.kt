/*
 * Result callbacks for album creation; a failure carries a status string.
 */
package com.elsavo.photosync.services

abstract class PhotoSyncRESTClientCreateAlbumListener {
    abstract fun onSuccess()
    abstract fun onFailure(status: String)
}
