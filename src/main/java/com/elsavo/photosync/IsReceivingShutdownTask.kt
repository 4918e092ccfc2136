/*
 * Shuts down the web server after a background idle period, unless a transfer, web sharing or the
 * keep-active preference still needs it.
 */
package com.elsavo.photosync

import com.elsavo.android.Foreground
import com.elsavo.photosync.settings.PhotoSyncPrefs
import java.util.Date

class IsReceivingShutdownTask : Runnable {

  override fun run() {
    if (!Foreground.isForeground()) {
      // Elapsed milliseconds: for example, 60,000 ms since going to background passes, but 50,000
      // does not.
      if (Date().time - PhotoSyncApp.gonetobackground > 58000) {
        if (!PhotoSyncApp.isTransferring) {
          if (!PhotoSyncApp.isWebSharingEnabled) {
            if (!PhotoSyncPrefs.keepWebserverActive()) {
              PhotoSyncApp.stopWebServer()
              PhotoSyncApp.isUnannounced = true
            }
          }
        }
      }
    }
  }
}
