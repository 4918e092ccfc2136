/*
 * Fetches a remote file's bitmap from Glide's cache only, scales it through the activity and hands
 * the result to onTaskCompleted on the activity's UI scope. run waits on the request future, so it
 * blocks its thread until the load finishes or fails.
 */
package com.elsavo.photosync.activities

import android.graphics.Bitmap
import com.elsavo.extensions.resourceAsBitmap
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.glide.GlideApp
import com.elsavo.photosync.media.RemoteFile
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import kotlinx.coroutines.launch

/**
 * Loads the remote file's bitmap from the cache and hands the scaled result to the activity.
 */
internal class RemoteItemLoader(private val remoteFile: RemoteFile, private val activity: MediaContextActivity) {

    fun run() {
        val target = GlideApp.with(PhotoSyncApp.appContext).asBitmap()
                .load(remoteFile)
                .placeholder(remoteFile.getViewerPlaceHolderDrawable())
                .thumbnail(GlideApp.with(PhotoSyncApp.appContext).asBitmap().load(remoteFile).override(500))
                .onlyRetrieveFromCache(true)
                .submit()
        // With cache-only retrieval a miss fails the request, so get throws and the placeholder
        // drawable is converted instead.
        val bitmap: Bitmap? = try {
            target.get()
        } catch (ce: CancellationException) {
            resourceAsBitmap(remoteFile.getViewerPlaceHolderDrawable())
        } catch (ee: ExecutionException) {
            resourceAsBitmap(remoteFile.getViewerPlaceHolderDrawable())
        } catch (ie: InterruptedException) {
            resourceAsBitmap(remoteFile.getViewerPlaceHolderDrawable())
        }
        bitmap?.let { nonNullBitmap ->
            val resizedBitmap = activity.scaleBitmap(nonNullBitmap)
            activity.uiScope.launch { activity.onTaskCompleted(resizedBitmap) }
        }
        // Clears the target after the hand-off, whichever branch produced the bitmap.
        GlideApp.with(PhotoSyncApp.appContext).clear(target)
    }

}
