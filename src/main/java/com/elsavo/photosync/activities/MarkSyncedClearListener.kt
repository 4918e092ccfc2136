package com.elsavo.photosync.activities

import android.content.Intent
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.Selections
import com.elsavo.photosync.listeners.ActionListener
import kotlinx.coroutines.launch

/**
 * Clears the selection and closes the MediaContextActivity once marking as synced has completed or failed.
 */
internal class MarkSyncedClearListener(private val activity: MediaContextActivity) : ActionListener {

    override fun onActionCompleted() {
        // The selection is cleared only on success; a failure leaves it.
        Selections.clear()
        // Finish is queued on uiScope, so the redraw broadcast may go out first.
        activity.uiScope.launch { activity.finish() }
        val redrawIntent = Intent("com.elsavo.photosync.redraw")
        PhotoSyncApp.appContext.sendBroadcast(redrawIntent)
    }

    override fun onActionFailed() {
        activity.uiScope.launch {  activity.finish() }
    }

}
