package com.elsavo.photosync.media

import java.util.Date

/**
 * A non-media entry; its id is the time it was created
 */
class FilterSection : MediaFile() {
    override val isMedia: Boolean
        get() = false

    init {
        // Epoch milliseconds at construction serve as this entry's id.
        mediaStoreId = Date().time
    }
}
