/*
 * Either queues one delayed rescan or notifies observers right away. While a transfer is running
 * and no rescan is pending, it claims the waiting flag under the VisualMediaStore lock. It then
 * runs a looper that fires RescanRunnable after 10 seconds.
 */
package com.elsavo.photosync

import android.os.Handler
import android.os.Looper

class RescanThread : Thread() {
    override fun run() {
        val queue = synchronized(VisualMediaStore) {
            val free = PhotoSyncApp.isTransferring() && !VisualMediaStore.isWaiting
            if (free) VisualMediaStore.isWaiting = true
            free
        }
        if (queue) {
            Looper.prepare()
            val handler = Handler()
            handler.postDelayed(RescanRunnable(handler), 10000)
            Looper.loop()
        } else {
            // skip notifying while a delayed rescan is pending
            if (!VisualMediaStore.isWaiting) {
                VisualMediaStore.notifyObservers()
            }
        }
    }
}
