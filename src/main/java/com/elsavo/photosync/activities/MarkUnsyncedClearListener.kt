package com.elsavo.photosync.activities

import android.content.Intent
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.Selections
import com.elsavo.photosync.listeners.ActionListener

/**
 * Clears the selection and closes the MediaContextActivity once marking as unsynced has completed or failed.
 */
internal class MarkUnsyncedClearListener(private val activity: MediaContextActivity) : ActionListener {

    override fun onActionCompleted() {
        // The selection is cleared only on success; finish runs directly on the calling thread,
        // not through uiScope.
        Selections.clear()
        activity.finish()
        val redrawIntent = Intent("com.elsavo.photosync.redraw")
        PhotoSyncApp.appContext.sendBroadcast(redrawIntent)
    }

    override fun onActionFailed() {
        activity.finish()
    }

}
