/*
 * Finishes the activity directly on the calling thread when a mark-as-unsynced action ends; only
 * success also broadcasts a redraw intent through the application context.
 */
package com.elsavo.photosync.activities

import android.content.Intent
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.listeners.ActionListener

/**
 * Closes the MediaContextActivity once marking as unsynced has completed or failed.
 */
internal class MarkUnsyncedListener(private val activity: MediaContextActivity) : ActionListener {

    override fun onActionCompleted() {
        activity.finish()
        val redrawIntent = Intent("com.elsavo.photosync.redraw")
        PhotoSyncApp.appContext.sendBroadcast(redrawIntent)
    }

    override fun onActionFailed() {
        // Failure skips the redraw.
        activity.finish()
    }

}
