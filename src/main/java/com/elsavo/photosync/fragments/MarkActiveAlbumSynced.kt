/*
 * Marks every object of the active album as synced through PhotoSyncPrefs. When that completes, it
 * clears selections, ends the waiting HUD and updates the display.
 */
package com.elsavo.photosync.fragments

import android.content.Intent

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.Selections
import com.elsavo.photosync.activities.PhotoSyncMainBaseActivity
import com.elsavo.photosync.listeners.ActionListener
import com.elsavo.photosync.settings.PhotoSyncPrefs

fun AlbumContentFragment.markActiveAlbumSynced() {
    PhotoSyncPrefs.markObjectsSynced(PhotoSyncApp.getActiveAlbumObjects(), object : ActionListener {
        override fun onActionCompleted() {
            Selections.clear()
            if (activity != null) {
                (activity as PhotoSyncMainBaseActivity).endWaitingHUD()
            }
            // With a new_objects or synced_objects bucket the fragment reloads through refresh().
            // Any other bucket, or a null one, gets only a redraw broadcast.
            if (activeMediaBucket != null && activeMediaBucket!!.identifier == "new_objects") {
                refresh()
            } else if (activeMediaBucket != null && activeMediaBucket!!.identifier == "synced_objects") {
                refresh()
            } else {
                // Broadcast a redraw request
                val intent = Intent("com.elsavo.photosync.redraw")
                PhotoSyncApp.getAppContext().sendBroadcast(intent)
            }
        }

        // On failure nothing happens here: selections stay and this listener does not end the HUD.
        override fun onActionFailed() {}
    })
}
