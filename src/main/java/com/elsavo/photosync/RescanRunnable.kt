/*
 * Runs after the queued delay: it clears the waiting flag, rescans, then quits the calling
 * thread's looper so RescanThread's Looper.loop() returns.
 */
package com.elsavo.photosync

import android.os.Handler
import android.os.Looper

class RescanRunnable(private val handler: Handler) : Runnable {
    override fun run() {
        VisualMediaStore.isWaiting = false
        VisualMediaStore.rescan()
        handler.removeCallbacks(this)
        val looper = Looper.myLooper()
        looper!!.quit()
    }
}
