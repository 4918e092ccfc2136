/*
 * Rescans the device media store in the background and publishes the result to VisualMediaStore
 * and a list of observers. The scan runs on its own thread and reports through a callback, while
 * doInBackground blocks on a latch until that callback has stored the data. A successful,
 * uncancelled run sets pref_key_update_mediastore to false and resets the receive count, then on
 * the UI thread notifies the observers and tells VisualMediaStore the rescan is done.
 */
package com.elsavo.photosync.tasks

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build

import com.elsavo.background.CoroutinesAsyncTask
import com.elsavo.photosync.MediaStoreScanResult
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.VisualMediaStore
import com.elsavo.photosync.media.MediaBucket
import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.settings.PhotoSyncPrefs

import java.util.ArrayList
import java.util.Observer
import java.util.concurrent.CountDownLatch

class MediaScannerTask(var observers: ArrayList<Observer>?, taskname: String) : CoroutinesAsyncTask<Any, Void?, Boolean?>(taskname) {

    override fun doInBackground(vararg mediaidentifiers: Any): Boolean {
        // Check the media read permissions (the result is not used)
        if (VisualMediaStore.isEmpty()) {
            val topMostActivity = PhotoSyncApp.getTopMostActivity()
            topMostActivity?.let {
                val permissionCheck = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    it.checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED
                            || it.checkSelfPermission(Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED
                } else {
                    it.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                }
            }
        }
        // A cancel before the scan skips it entirely.
        if (isCancelled) {
            return false
        }
        // Single count, released by the scan callback only after setData, so the code past await
        // sees the new data.
        val latch = CountDownLatch(1)
        Thread {
            VisualMediaStore.scanMediaStore(object : MediaStoreScanResult {
                override fun onMediaStoreScanned(mediaFiles: ArrayList<MediaFile>, mediaBuckets: ArrayList<MediaBucket>) {
                    VisualMediaStore.setData(mediaFiles, mediaBuckets)
                    latch.countDown()
                }
            })
        }.start()
        try {
            latch.await()
        } catch (e: InterruptedException) {
        }
        // A cancel during the scan returns false, leaving the update preference and receive count
        // as they were.
        if (isCancelled) {
            return false
        }
        PhotoSyncPrefs.setBoolPreference("pref_key_update_mediastore", false)
        PhotoSyncApp.setReceiveCount(0)
        return true
    }

    override fun onPostExecute(result: Boolean?) {
        // Runs only for a true result on a task that was not cancelled.
        if ((result != null) && result && !isCancelled) {
            // Update the observers to refresh the views unless a transfer is running
            if (!PhotoSyncApp.isTransferring()) {
                if (observers != null) {
                    for (obs: Observer in observers!!) {
                        // Each observer gets VisualMediaStore as the observable and no argument.
                        obs.update(VisualMediaStore, null)
                    }
                }
            }
            // Notify anyone who wants to know when the rescan is done
            VisualMediaStore.notifyRescanIsDone()
        }
    }

    /**
     * A cancelled scan notifies neither the observers nor VisualMediaStore.
     */
    override fun onCancelled(result: Boolean?) {
    }

    companion object {
        private const val TAG = "MediaScannerTask"
    }
}
