/*
 * Callback that receives the captured bitmap, or null when no capture exists.
 */
package com.elsavo.photosync.media

import android.graphics.Bitmap

interface ScreenshotListener {
    fun onCompleted(bitmap: Bitmap?)
}
