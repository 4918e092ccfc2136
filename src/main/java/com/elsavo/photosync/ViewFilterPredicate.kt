/*
 * Decides whether a media file is shown under the current view filter from PhotoSyncPrefs,
 * optionally narrowed by a bucket. FilterSection entries are always excluded. Bucket types 0, 5,
 * 6, 11, 7 and 8 first require, in turn, a matching bucket id, a video, a RAW file, a favorite, a
 * new file or a not-new file, and then defer to viewFilterApplies. Other bucket types and a null
 * bucket use only the general filter check. A NullPointerException in any of these checks makes
 * the file pass.
 */
package com.elsavo.photosync

import com.google.common.base.Predicate
import com.elsavo.photosync.media.FilterSection
import com.elsavo.photosync.media.MediaBucket
import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.settings.PhotoSyncPrefs

class ViewFilterPredicate(private val byBucket: MediaBucket?) : Predicate<MediaFile?> {
    override fun apply(input: MediaFile?): Boolean {
        if (input is FilterSection) return false
        if (byBucket != null) {
            if (byBucket.bucketType == 0) {
                try {
                    // Example: with bucket type 0 and identifier 3, a file whose bucketId is 5
                    // returns false without consulting the view filter.
                    if (input != null && input.bucketId == byBucket.identifier) {
                        return input.viewFilterApplies(PhotoSyncPrefs.getViewFilter())
                    }
                    return false
                } catch (e: NullPointerException) {
                    return true
                }
            } else if (byBucket.bucketType == 5) {
                try {
                    if (input != null && input.isVideo()) {
                        return input.viewFilterApplies(PhotoSyncPrefs.getViewFilter())
                    }
                    return false
                } catch (e: NullPointerException) {
                    return true
                }
            } else if (byBucket.bucketType == 6) {
                try {
                    if (input != null && input.isRAW()) {
                        return input.viewFilterApplies(PhotoSyncPrefs.getViewFilter())
                    }
                    return false
                } catch (e: NullPointerException) {
                    return true
                }
            } else if (byBucket.bucketType == 11) {
                try {
                    if (input != null && input.isFavorite) {
                        return input.viewFilterApplies(PhotoSyncPrefs.getViewFilter())
                    }
                    return false
                } catch (e: NullPointerException) {
                    return true
                }
            } else if (byBucket.bucketType == 7) {
                try {
                    if (input != null && input.isNew) {
                        return input.viewFilterApplies(PhotoSyncPrefs.getViewFilter())
                    }
                    return false
                } catch (e: NullPointerException) {
                    return true
                }
            } else if (byBucket.bucketType == 8) {
                try {
                    // Type 8 is the complement of type 7: only files whose isNew is false can
                    // pass.
                    if (input != null && !input.isNew) {
                        return input.viewFilterApplies(PhotoSyncPrefs.getViewFilter())
                    }
                    return false
                } catch (e: NullPointerException) {
                    return true
                }
            }
        }
        try {
            // A view filter of 0 accepts everything, including a null input; with any other
            // filter, a null input is rejected.
            if (PhotoSyncPrefs.getViewFilter() == 0) return true
            return input?.viewFilterApplies(PhotoSyncPrefs.getViewFilter()) ?: false
        } catch (e: NullPointerException) {
            return true
        }
    }
}
