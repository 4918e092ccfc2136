/*
 * Builds the ordered list of buckets shown in the album sidebar and exposes it as LiveData. It
 * follows the same pattern as the album content model. The first read of the data property
 * triggers loadData, and each load is wrapped in show and hide refresh broadcasts. The bucket
 * queries run on the IO dispatcher, and the result is published on the main thread.
 */
package com.elsavo.photosync.models

import android.content.Intent
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.VisualMediaStore
import com.elsavo.photosync.media.MediaBucket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AlbumSidebarModel : ViewModel() {

    private val data: MutableLiveData<List<MediaBucket>> by lazy {
        MutableLiveData<List<MediaBucket>>().also {
            loadData()
        }
    }

    fun getData(): LiveData<List<MediaBucket>> {
        return data
    }

    fun loadData() {
        viewModelScope.launch {
            PhotoSyncApp.appContext.sendBroadcast(Intent("com.elsavo.photosync.showsidebarrefresh-broadcast"))
            // The order of adds sets the sidebar order: special buckets, then smart albums, then
            // all albums.
            val _data: ArrayList<MediaBucket> = arrayListOf()
            withContext(Dispatchers.IO) {
                _data.addAll(VisualMediaStore.specialBuckets)

                val smartAlbums = VisualMediaStore.smartBuckets
                // A section header is added only when its section has entries. For example, with
                // no smart buckets and three albums the list is the special buckets, one albums
                // header and three buckets.
                if (smartAlbums.isNotEmpty()) {
                    _data.add(MediaBucket.createSectionHeader(R.string.smartalbums.resourceTranslation()))
                    _data.addAll(smartAlbums)
                }

                if (VisualMediaStore.allMediaBuckets.isNotEmpty()) {
                    _data.add(MediaBucket.createSectionHeader(R.string.albums.resourceTranslation()))
                    _data.addAll(VisualMediaStore.allMediaBuckets)
                }
            }
            data.value = _data
            PhotoSyncApp.appContext.sendBroadcast(Intent("com.elsavo.photosync.hidesidebarrefresh-broadcast"))
        }
    }
}
