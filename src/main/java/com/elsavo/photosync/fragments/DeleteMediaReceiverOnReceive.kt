/*
 * Handles a delete-media broadcast by deleting either one named item or the current selection. The
 * target is first written into the fragment's delete_singleitem and delete_singleitemid fields.
 * Those fields are set before the version check, so both the direct-delete path and the
 * deleteMessage path see the same target.
 */
package com.elsavo.photosync.fragments

import android.content.Intent
import android.net.Uri
import android.os.Build

import com.elsavo.photosync.Selections
import com.elsavo.photosync.VisualMediaStore
import com.elsavo.photosync.activities.MediaContextActivity

/** Extracted body of deleteMediaReceiver.onReceive. */
internal fun AlbumContentFragment.deleteMediaReceiverOnReceive(intent: Intent?) {
    // Reset first, so a null intent or a missing id falls back to deleting the selection.
    delete_singleitemid = ""
    delete_singleitem = false
    if (intent != null) {
        val singleitem = intent.getBooleanExtra(MediaContextActivity.PARAM_SINGLEITEM, false)
        if (singleitem) {
            val tmpString = intent.getStringExtra(MediaContextActivity.PARAM_SINGLEITEM_ID)
            // A true single-item flag with no id string is treated as a selection delete.
            if (tmpString != null) {
                delete_singleitem = true
                delete_singleitemid = tmpString
            }
        }
    }
    // From R (API 30) the delete is attempted directly; older versions go through a confirmation
    // message instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // we can just attempt to delete the item(s)
        if (delete_singleitem) {
            val singleitem = VisualMediaStore.getMediaFileWithIdOrUri(delete_singleitemid)
            if (singleitem != null) {
                val singleitemlist = ArrayList<Uri>()
                val tmpUri = singleitem.uri ?: null
                if (tmpUri != null) {
                    singleitemlist.add(tmpUri)
                }

                // If the found file has no uri the list stays empty and deleteMediaObjects is
                // skipped.
                if (singleitemlist.size > 0) {
                    deleteMediaObjects(singleitemlist)
                }
            }
        } else {
            val urisToDelete = Selections.selectionUris
            // Null entries in the selection are dropped before deleting.
            deleteMediaObjects(urisToDelete.filterNotNull())
        }
    } else {
        // we have to show a dialog and have that confirm this
        deleteMessage()
    }
}
