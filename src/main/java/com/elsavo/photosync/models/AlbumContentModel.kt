/*
 * Loads the media items of the currently active album into LiveData for observers. The first read
 * of the data property starts a load; later loads run only when loadData is called. Each load
 * broadcasts a show-refresh intent, resolves the album from PhotoSyncApp.activeAlbumID (or by name
 * when that ID is "new") on the IO dispatcher, and writes the resolved bucket's ID and name back
 * into PhotoSyncApp. It then publishes the media list and broadcasts a hide-refresh intent.
 */
package com.elsavo.photosync.models

import android.content.Intent
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.VisualMediaStore
import com.elsavo.photosync.media.MediaFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AlbumContentModel : ViewModel() {

    companion object {
        val TAG = "AlbumContentModel"
    }

    /**
     * Creating the LiveData starts the first load, so the list arrives without a separate loadData
     * call.
     */
    private val data: MutableLiveData<List<MediaFile>> by lazy {
        MutableLiveData<List<MediaFile>>().also {
            loadData()
        }
    }

    fun getData(): LiveData<List<MediaFile>> {
        return data
    }

    fun loadData() {
        viewModelScope.launch {
            PhotoSyncApp.appContext.sendBroadcast(Intent("com.elsavo.photosync.showlibraryrefresh-broadcast"))
            var _data: List<MediaFile> = ArrayList()
            withContext(Dispatchers.IO) {
                // Example: ID "new" and name "Camera" looks up the bucket named "Camera"; if none
                // exists, the all-media bucket is used instead.
                if (PhotoSyncApp.activeAlbumID != null && PhotoSyncApp.activeAlbumID == "new") {
                    // The album ID is not known yet - look the album up by its name
                    var thisAlbum = VisualMediaStore.bucketWithNameInDefaultStorageLocation(PhotoSyncApp.activeAlbumName)
                    if (thisAlbum == null) {
                        // fall back to the bucket with all media
                        thisAlbum = VisualMediaStore.mediaBucketAll
                    }
                    // And now update the album id
                    PhotoSyncApp.activeAlbumID = thisAlbum.identifier
                    // Storing the resolved ID means the next load takes the ID branch rather than
                    // the name lookup.
                    PhotoSyncApp.activeAlbumName = thisAlbum.displayName
                    _data = VisualMediaStore.getMediaForBucket(thisAlbum)
                } else {
                    // Fetch the album with the id we already have
                    var thisAlbum = VisualMediaStore.getBucketWithId(PhotoSyncApp.activeAlbumID)
                    if (thisAlbum == null) {
                        // fall back to the bucket with all media
                        thisAlbum = VisualMediaStore.mediaBucketAll
                    }
                    PhotoSyncApp.activeAlbumID = thisAlbum.identifier
                    PhotoSyncApp.activeAlbumName = thisAlbum.displayName
                    _data = VisualMediaStore.getMediaForBucket(thisAlbum)
                }
            }
            // This runs after withContext returns, back on viewModelScope's main dispatcher, which
            // LiveData.setValue requires.
            data.value = _data
            PhotoSyncApp.appContext.sendBroadcast(Intent("com.elsavo.photosync.hidelibraryrefresh-broadcast"))
        }
    }
}
