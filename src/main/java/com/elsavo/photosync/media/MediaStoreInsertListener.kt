/*
 * Single callback taking a Uri that may be null after an insert.
 */
package com.elsavo.photosync.media

import android.net.Uri

interface MediaStoreInsertListener {
    fun onInsert(uri: Uri?)
}
