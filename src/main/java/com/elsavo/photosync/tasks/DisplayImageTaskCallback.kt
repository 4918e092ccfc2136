/*
 * Declares one callback, onTaskCompleted, which takes a Bitmap that may be null.
 */
package com.elsavo.photosync.tasks

import android.graphics.Bitmap

interface DisplayImageTaskCallback {
    fun onTaskCompleted(bitmap: Bitmap?)
}
