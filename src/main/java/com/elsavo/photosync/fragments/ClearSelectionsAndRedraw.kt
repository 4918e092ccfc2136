/*
 * Clears shared selections, broadcasts a redraw request through the application context, then ends
 * the host activity's waiting HUD if the fragment is still attached.
 */
package com.elsavo.photosync.fragments

import android.content.Intent

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.Selections
import com.elsavo.photosync.activities.PhotoSyncMainBaseActivity

fun AlbumContentFragment.clearSelectionsAndRedraw() {
    Selections.clear()

    // Broadcast a redraw request
    val intent = Intent("com.elsavo.photosync.redraw")
    PhotoSyncApp.getAppContext().sendBroadcast(intent)

    // End our wait
    if (activity != null) {
        (activity as PhotoSyncMainBaseActivity).endWaitingHUD()
    }
}
