package com.elsavo.photosync

import com.elsavo.photosync.media.MediaBucket
import com.elsavo.photosync.media.MediaFile
import java.util.ArrayList

/**
 * Receives the outcome of a media store scan.
 */
interface MediaStoreScanResult {
    /**
     * Callback with the result of a media store scan
     *
     * @param mediaFiles
     * media files found
     * @param mediaBuckets
     * media buckets found
     */
    fun onMediaStoreScanned(
        mediaFiles: ArrayList<MediaFile>,
        mediaBuckets: ArrayList<MediaBucket>
    )
}
