/*
 * Receives callbacks from a delete process run for AlbumContentFragment. Each deleted file is
 * unselected, removed from the fragment's adapter, and its position is recorded in the fragment's
 * delete range. A failed file opens an error dialog. The finish callback clears the single-item
 * delete state and the app's sending flag, ends the waiting HUD and then refreshes the fragment.
 */
package com.elsavo.photosync.fragments

import android.os.Bundle

import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.startAlertDialogFor
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.PhotoSyncMainBaseActivity
import com.elsavo.photosync.listeners.DeleteMediaFileListener
import com.elsavo.photosync.media.MediaFile

import org.apache.log4j.Logger

class AlbumDeleteMediaFileListener(private val fragment: AlbumContentFragment) : DeleteMediaFileListener {

    override fun onMediaFileDeleted(mf: MediaFile) {
        // Without an adapter there is nothing to remove from, so the deletion is only logged.
        if (fragment.adapter == null) {
            Logger.getLogger(AlbumContentFragment.TAG).error(PhotoSyncApp.logInfo + "Could not delete a selected media object. View adapter no longer exists")
            return
        }

        if (mf.isSelected) {
            mf.isSelected = false
        }

        val index = fragment.adapter!!.removeMediaFile(mf)

        // Track the range of removed positions
        if (fragment.deletePositionStart == -1) {
            // -1 means no position has been recorded yet, so only the first deletion sets the
            // start, while the end follows every deletion. For example, removals returning 4 then
            // 2 leave start 4 and end 2.
            fragment.deletePositionStart = index
        }
        fragment.deletePositionEnd = index
    }

    override fun onMediaFileDeleteError(mf: MediaFile) {
        val title = resourceTranslation(R.string.error)
        val message = resourceTranslation(R.string.error_not_deleted)
        val localCopyDeleteCancelTitle = resourceTranslation(R.string.cancel)

        // The error dialog gets only a negative button label and reports to emptyResultContract.
        val extras = Bundle()
        extras.putString("ttitle", title)
        extras.putString("tmessage", message)
        extras.putString("tnegative", localCopyDeleteCancelTitle)
        extras.putInt("dialogtype", 2)
        // If the fragment is no longer attached to an activity, no dialog is shown.
        fragment.activity?.let {
            it.startAlertDialogFor(fragment.emptyResultContract, extras)
        }
    }

    override fun onDeleteProcessFinished() {
        fragment.delete_singleitem = false
        fragment.delete_singleitemid = ""
        PhotoSyncApp.setSending(false)
        // The host activity must be a PhotoSyncMainBaseActivity, or the cast throws.
        fragment.activity?.let {
            (it as PhotoSyncMainBaseActivity).endWaitingHUD()
        }
        // Refresh runs last, after the single-item and sending state have been reset.
        fragment.refresh()
    }
}
