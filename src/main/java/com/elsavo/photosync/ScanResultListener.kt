package com.elsavo.photosync

import com.elsavo.photosync.media.MediaBucket
import com.elsavo.photosync.media.MediaFile

/**
 * A listener for media store scan results.
 */
class ScanResultListener : MediaStoreScanResult {
    // Scanner Result Listener implementation
    override fun onMediaStoreScanned(
        mediaFiles: ArrayList<MediaFile>,
        mediaBuckets: ArrayList<MediaBucket>
    ) {
        // The new data is stored before the refresh is flagged, so the refresh sees it.
        VisualMediaStore.setData(mediaFiles, mediaBuckets)
        PhotoSyncApp.setRefreshNeeded(true)
    }
}
