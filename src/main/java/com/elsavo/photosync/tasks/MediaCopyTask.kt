/*
 * Copies a list of media items, given as ids or URIs, into one destination bucket in the
 * background while reporting progress to an optional listener. Each item is looked up in
 * VisualMediaStore, copied with copyToBucket and deselected on success; a failure only sets an
 * error flag, so the rest still run. On completion or cancel, the destination becomes the active
 * album and a media store refresh is flagged before the listener is told the outcome.
 */
package com.elsavo.photosync.tasks

import android.util.Log

import com.elsavo.background.CoroutinesAsyncTask
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.Selections
import com.elsavo.photosync.VisualMediaStore
import com.elsavo.photosync.listeners.MediaProgressListener
import com.elsavo.photosync.media.MediaBucket
import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.settings.PhotoSyncPrefs

class MediaCopyTask(private val listener: MediaProgressListener?, private val destination: MediaBucket, taskname: String) : CoroutinesAsyncTask<java.util.ArrayList<String>, Float, Boolean?>(taskname) {
    override fun doInBackground(vararg mediaidentifiers: java.util.ArrayList<String>): Boolean? {
        if (listener != null) {
            val msg = String.format(PhotoSyncApp.getResources().getString(R.string.copy_to), destination.displayName)
            listener!!.setTargetInfo(msg)
        }
        if (listener != null) {
            listener!!.setTotalprogress(0f)
        }
        var error = false
        // Only the first list passed in is processed.
        if (mediaidentifiers != null && mediaidentifiers[0] != null) {
            for (i in 0 until mediaidentifiers[0].size) {
                // A cancel stops the task before the next file.
                if (isCancelled) break
                val mediaid = mediaidentifiers[0][i]
                if (listener != null) {
                    listener!!.setFileProgress(PhotoSyncApp.getResources().getString(R.string.copy),
                            i + 1, mediaidentifiers[0].size)
                }
                // An id that resolves to no file is skipped without counting as an error, yet
                // still advances the progress.
                val mediafile: MediaFile? = VisualMediaStore.getMediaFileWithIdOrUri(mediaid)
                if (mediafile != null) {
                    // Copy the file to the destination album
                    val filename = mediafile.displayName
                    if (filename != null) {
                        if (listener != null) listener!!.setFileInfo(filename)
                    }

                    if (mediafile.copyToBucket(destination, listener)) {
                        // Deselecting only copied files leaves failed ones selected.
                        Selections.setSelected(mediafile, false)
                    } else {
                        Log.e(TAG, "Error copying file " + mediafile.displayName + " to bucket " + destination.displayName)
                        error = true
                    }
                }
                if (listener != null)
                    // Fraction of items handled so far, e.g. 0.75 after the third of four.
                    listener!!.setTotalprogress(1f * (i + 1) / mediaidentifiers[0].size * 1f)
            }
        }
        // True only when every resolved file was copied.
        return !error
    }

    override fun onPostExecute(result: Boolean?) {
        // Without a listener or a result, the active album is left unchanged.
        if ((listener != null) && (result != null)) {
            // Change active album to the destination the user was copying images to
            PhotoSyncApp.setActiveAlbumID(destination.identifier)
            PhotoSyncApp.setActiveAlbumName(destination.displayName)
            PhotoSyncPrefs.needsMediaStoreUpdate()
            listener!!.finish(result)
        }
    }

    // A cancelled task ends like a finished one, for the files it has moved or copied.
    override fun onCancelled(result: Boolean?) = onPostExecute(result)

    companion object {
        private const val TAG = "MediaCopyTask"
    }
}
