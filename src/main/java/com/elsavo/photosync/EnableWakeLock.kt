/*
 * Keeps the main activity's screen on; mainActivity must be non-null.
 */
package com.elsavo.photosync

import android.view.WindowManager

suspend fun enableWakeLock() {
  val mainActivity = PhotoSyncApp.mainActivity!!
  mainActivity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
}
