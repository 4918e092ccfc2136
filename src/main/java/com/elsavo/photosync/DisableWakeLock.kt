/*
 * Lets the main activity's screen turn off again; mainActivity must be set.
 */
package com.elsavo.photosync

import android.view.WindowManager

suspend fun disableWakeLock() {
  val mainActivity = PhotoSyncApp.mainActivity!!
  mainActivity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
}
