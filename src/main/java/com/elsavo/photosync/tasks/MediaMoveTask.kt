/*
 * Moves a list of media items into one destination bucket in the background, reporting progress
 * through an optional listener. Each item is looked up in VisualMediaStore, moved with
 * moveToBucket and deselected when that succeeds; a failure sets an error flag without stopping
 * the loop. On completion or cancel it first broadcasts a request to process queued deletions when
 * DeleteHelper reports pending items, then switches the active album to the destination and flags
 * a media store refresh before calling the listener's finish.
 */
package com.elsavo.photosync.tasks

import android.content.Intent
import android.util.Log

import com.elsavo.background.CoroutinesAsyncTask
import com.elsavo.photosync.DeleteHelper
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.Selections
import com.elsavo.photosync.VisualMediaStore
import com.elsavo.photosync.listeners.MediaProgressListener
import com.elsavo.photosync.media.MediaBucket
import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.settings.PhotoSyncPrefs

class MediaMoveTask(private val listener: MediaProgressListener?, private val destination: MediaBucket, taskname: String) : CoroutinesAsyncTask<java.util.ArrayList<String>, Float, Boolean?>(taskname) {

    override fun doInBackground(vararg mediaidentifiers: java.util.ArrayList<String>): Boolean? {
        var error = false
        // Only the first list is processed; target info and zero progress are reported only when
        // that list exists.
        if (mediaidentifiers != null && mediaidentifiers[0] != null) {
            if (listener != null) {
                val msg = String.format(PhotoSyncApp.getResources().getString(R.string.move_to), destination.displayName)
                listener!!.setTargetInfo(msg)
            }
            if (listener != null) {
                listener!!.setTotalprogress(0f)
            }
            for (i in 0 until mediaidentifiers[0].size) {
                // A cancel stops the task before the next file.
                if (isCancelled) break
                val mediaid = mediaidentifiers[0][i]
                if (listener != null) {
                    listener!!.setFileProgress(PhotoSyncApp.getResources().getString(R.string.move),
                            i + 1, mediaidentifiers[0].size)
                }
                // Ids that resolve to no file are skipped without an error but still count toward
                // progress.
                val mediaFile: MediaFile? = VisualMediaStore.getMediaFileWithIdOrUri(mediaid)
                if (mediaFile != null) {
                    // Move the file to the destination album
                    val filename = mediaFile.displayName
                    if (filename != null) {
                        if (listener != null) listener!!.setFileInfo(filename)
                    }

                    if (mediaFile.moveToBucket(destination, listener)) {
                        // Only moved files are deselected; failed ones stay selected.
                        Selections.setSelected(mediaFile, false)
                    } else {
                        Log.e(TAG, "Error moving file " + mediaFile.displayName + " to bucket " + destination.displayName)
                        error = true
                    }
                }
                if (listener != null)
                    // Progress is the share of items handled, e.g. 0.5 after two of four.
                    listener!!.setTotalprogress(1f * (i + 1) / mediaidentifiers[0].size * 1f)
            }
        }
        // False if any resolved file failed to move.
        return !error
    }

    override fun onPostExecute(result: Boolean?) {
        // The delete broadcast goes out even when there is no listener or no result.
        if (DeleteHelper.getHasItemsToDelete()) {
            PhotoSyncApp.appContext.sendBroadcast(Intent("com.elsavo.photosync.deletequeuedmediafiles-broadcast"))
        }
        // The album switch and finish call need both a listener and a non-null result.
        if ((listener != null) && (result != null)) {
            // Change active album to the destination the user was moving images to
            PhotoSyncApp.setActiveAlbumID(destination.identifier)
            PhotoSyncApp.setActiveAlbumName(destination.displayName)
            PhotoSyncPrefs.needsMediaStoreUpdate()
            listener!!.finish(result)
        }
    }

    // A cancelled task ends like a finished one, for the files it has moved or copied.
    override fun onCancelled(result: Boolean?) = onPostExecute(result)

    companion object {
        private const val TAG = "MediaMoveTask"
    }
}
