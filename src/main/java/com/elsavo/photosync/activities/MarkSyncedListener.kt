/*
 * Closes the activity through its UI coroutine scope when a mark-as-synced action ends; success
 * also broadcasts a redraw intent, failure does not.
 */
package com.elsavo.photosync.activities

import android.content.Intent
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.listeners.ActionListener
import kotlinx.coroutines.launch

/**
 * Closes the MediaContextActivity once marking as synced has completed or failed.
 */
internal class MarkSyncedListener(private val activity: MediaContextActivity) : ActionListener {

    override fun onActionCompleted() {
        // Finish is queued on the UI scope, so the broadcast below is not ordered after it.
        activity.uiScope.launch { activity.finish() }
        val redrawIntent = Intent("com.elsavo.photosync.redraw")
        PhotoSyncApp.appContext.sendBroadcast(redrawIntent)
    }

    override fun onActionFailed() {
        activity.uiScope.launch {  activity.finish() }
    }

}
