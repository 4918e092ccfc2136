/*
 * An ActionListener bound to one AlbumContentFragment. On completion it clears selections, ends
 * the host activity's waiting HUD, then either refreshes the fragment or broadcasts a redraw,
 * depending on the active bucket.
 */
package com.elsavo.photosync.fragments

import android.content.Intent

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.Selections
import com.elsavo.photosync.activities.PhotoSyncMainBaseActivity
import com.elsavo.photosync.listeners.ActionListener

internal class MarkSelectedSyncedListener(private val fragment: AlbumContentFragment) : ActionListener {
    override fun onActionCompleted() {
        Selections.clear()
        // A detached fragment has a null activity, so the HUD step is skipped. A non-null host
        // must be a PhotoSyncMainBaseActivity or the cast throws.
        if (fragment.activity != null) {
            (fragment.activity as PhotoSyncMainBaseActivity).endWaitingHUD()
        }
        if (fragment.activeMediaBucket != null && fragment.activeMediaBucket!!.identifier == "new_objects") {
            fragment.refresh()
        } else if (fragment.activeMediaBucket != null && fragment.activeMediaBucket!!.identifier == "synced_objects") {
            fragment.refresh()
        } else {
            // Broadcast a redraw request
            val intent = Intent("com.elsavo.photosync.redraw")
            PhotoSyncApp.getAppContext().sendBroadcast(intent)
        }
    }

    override fun onActionFailed() {}
}
