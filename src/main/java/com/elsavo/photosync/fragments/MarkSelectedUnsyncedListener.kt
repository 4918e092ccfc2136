/*
 * An ActionListener holding one AlbumContentFragment. When the action completes it empties
 * Selections, stops the waiting HUD if attached, and either reloads the fragment or sends a redraw
 * broadcast.
 */
package com.elsavo.photosync.fragments

import android.content.Intent

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.Selections
import com.elsavo.photosync.activities.PhotoSyncMainBaseActivity
import com.elsavo.photosync.listeners.ActionListener

internal class MarkSelectedUnsyncedListener(private val fragment: AlbumContentFragment) : ActionListener {
    override fun onActionCompleted() {
        Selections.clear()
        if (fragment.activity != null) {
            (fragment.activity as PhotoSyncMainBaseActivity).endWaitingHUD()
        }
        // refresh() is called only for the new_objects and synced_objects buckets. Any other
        // identifier, or a null bucket, sends the redraw broadcast instead, and a failure leaves
        // everything unchanged.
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
