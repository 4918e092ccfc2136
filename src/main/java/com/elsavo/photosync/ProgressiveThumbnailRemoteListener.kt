/*
 * Result callbacks for a remote thumbnail fetch; the bitmap may be null.
 */
package com.elsavo.photosync

import android.graphics.Bitmap

interface ProgressiveThumbnailRemoteListener {
    fun onSuccess(bmp: Bitmap?)
    fun onFailure(errMessage: String)
}
