/*
 * Handles a photo file the camera has written: stamps metadata through the activity's exiv2
 * helper, records it in preferences, casts it when a cast session exists, queues it for enabled
 * targets and refreshes the preview. The exiv2 calls run as initFile, then setters, then
 * updateFile.
 */
package com.elsavo.photosync.camera.activities

import android.location.Location
import com.otaliastudios.cameraview.FileCallback
import com.elsavo.photosync.camera.queues.CameraQueueManager
import com.elsavo.photosync.data.CameraRecording
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.PhotoSyncPrefs
import java.io.File
import java.util.Date
import kotlinx.coroutines.launch

class PictureFileCallback(private val activity: CameraActivity) : FileCallback {
    override fun onFileReady(file: File?) {
        if (file != null) {
            activity.exiv2.initFile(file.absolutePath)
            // GPS goes in only with the preference on and a known location; otherwise it is left
            // out.
            if (PhotoSyncPrefs.cameraLocation) {
                val location: Location? = activity.currentLocation
                if (location != null) {
                    activity.exiv2.setGPSInfo(location)
                }
            }

            var now: Date = Date()
            activity.exiv2.setDateAndTime(now)
            if (PhotoSyncPrefs.cameraCopyright.isNotEmpty()) {
                activity.exiv2.setCopyright(PhotoSyncPrefs.cameraCopyright)
            }
            activity.exiv2.updateFile(file.absolutePath)
            var cameraRecording: CameraRecording? = AppPreferences.addCameraRecording(file.absolutePath, CameraRecording.MEDIATYPE_PHOTO)

            if (activity.mCastSession != null) {
                activity.castRecording(cameraRecording)
            }

            // A fresh timestamp is taken for the queues, so it may differ slightly from the
            // metadata time.
            now = Date()
            if (PhotoSyncPrefs.cameraHasLocalTarget) {
                CameraQueueManager.localQueue.add(file.absolutePath, 0L, now)
            }
            if (PhotoSyncPrefs.cameraHasRemoteTarget) {
                CameraQueueManager.remoteQueue.add(file.absolutePath, 0L, now)
            }

            // Guards updatePreviewThumbnail, whose first() call throws on an empty list.
            if (CameraQueueManager.allItems.size > 0) {
                activity.uiScope.launch {
                    updatePreviewThumbnail(activity)
                }
            }
        }
    }

}
