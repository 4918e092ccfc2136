/*
 * Orders media buckets by displayName using compareValues, so a null name sorts before any
 * non-null one.
 */
package com.elsavo.photosync

import com.elsavo.photosync.media.MediaBucket

import java.util.Comparator

class MediaBucketDisplayNameComparator<T> : Comparator<MediaBucket> {
    override fun compare(mediaBucket1: MediaBucket, mediaBucket2: MediaBucket): Int {
        return compareValues(mediaBucket1.displayName, mediaBucket2.displayName)
    }
}
