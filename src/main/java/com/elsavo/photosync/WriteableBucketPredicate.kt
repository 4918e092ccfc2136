package com.elsavo.photosync

import com.google.common.base.Predicate
import com.elsavo.photosync.media.MediaBucket

/**
 * Passes only non-null buckets whose isWriteable flag is set; a null bucket is rejected.
 */
class WriteableBucketPredicate : Predicate<MediaBucket?> {
    override fun apply(bucket: MediaBucket?): Boolean {
        return if (bucket != null) bucket.isWriteable else false
    }
}
