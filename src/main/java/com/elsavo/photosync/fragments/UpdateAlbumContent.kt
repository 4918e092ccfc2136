/*
 * Loads a new list of media files into the fragment. It drops selections unless keepSelections is
 * set, re-reads the active album's bucket, and hands the list to the adapter.
 */
package com.elsavo.photosync.fragments

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.Selections
import com.elsavo.photosync.VisualMediaStore
import com.elsavo.photosync.media.MediaFile

import kotlinx.coroutines.launch

fun AlbumContentFragment.updateAlbumContent(mediaFiles: List<MediaFile>) {
    if (!keepSelections) {
        Selections.clear()
    }
    bucket = VisualMediaStore.getBucketWithId(PhotoSyncApp.activeAlbumID)
    uiScope.launch {
        // A copy is passed, so later changes to mediaFiles do not reach the adapter.
        adapter?.entries = ArrayList(mediaFiles)
    }
    updateUIAfterSettingContent()
}
