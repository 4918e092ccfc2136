/*
 * Guava predicate that accepts RAW media files for one bucket. Bucket types 2, 4, 5, 6, 11, 7 and
 * 8 take any file whose isRAW() is true, ignoring which bucket it sits in. Other types also need
 * the file's bucketId to equal the bucket identifier. Null files fail.
 */
package com.elsavo.photosync

import com.google.common.base.Predicate
import com.elsavo.photosync.media.MediaBucket
import com.elsavo.photosync.media.MediaFile

class RawSizeBucketPredicate(private val bucket: MediaBucket) : Predicate<MediaFile?> {
    override fun apply(input: MediaFile?): Boolean {
        return if (input != null) {
            if (bucket.bucketType == 2) {
                input.isRAW()
            } else if (bucket.bucketType == 4) {
                input.isRAW()
            } else if (bucket.bucketType == 5) {
                input.isRAW()
            } else if (bucket.bucketType == 6) {
                input.isRAW()
            } else if (bucket.bucketType == 11) {
                input.isRAW()
            } else if (bucket.bucketType == 7) {
                input.isRAW()
            } else if (bucket.bucketType == 8) {
                input.isRAW()
            } else input.bucketId == bucket.identifier && input.isRAW()
        } else {
            false
        }
    }
}
