/*
 * A non-media entry whose date and id both come from nextFile's taken time.
 */
package com.elsavo.photosync.media

class MomentsSection(nextFile: MediaFile): MediaFile() {

    init {
        taken = nextFile.taken
        mediaStoreId = taken!!.time
    }

    override val isMedia: Boolean
        get() = false
}
