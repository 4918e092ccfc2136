/*
 * Wraps a file listed from a USB-attached camera in the app's remote-file model. The CameraFile
 * constructor converts the camera's timestamps, MIME type, size, directory flag and path, and
 * keeps the CameraFile for later client calls. Byte reads, thumbnails and thumbnail generation are
 * handed to a USBCameraRESTClient built from the current service configuration, and reads are
 * marked as needing serial execution.
 */
package com.elsavo.photosync.services.usbcamera

import android.util.Size
import com.elsavo.background.CoroutinesAsyncTask
import com.elsavo.camerasupport.CameraFile
import com.elsavo.extensions.stringByAddingPathComponent
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.usb.USBDeviceManager
import java.io.IOException
import java.io.InputStream
import java.util.Date

class USBCameraFile : RemoteFile {
    var camerafile: CameraFile? = null
        private set

    constructor(path: String?) : super(path)
    constructor(file: CameraFile) : super() {
        creationDate = Date()
        (creationDate as Date).time = file.dateCreated * 1000L
        lastModificationDate = Date()
        (lastModificationDate as Date).time = file.dateModified * 1000L
        contentType = MediaFile.mimeType(file.name)
        length = file.size
        isDirectory = !file.isFile

        // The full path is the camera folder path joined with the file name.
        fullpath = file.path.stringByAddingPathComponent(file.name)
        // Prefer the device serial number, fall back to the product name
        serviceIdentifier = USBDeviceManager.attachedDeviceWithPermission?.serialNumber
            ?: USBDeviceManager.attachedDeviceWithPermission!!.productName!!
        // The new-file lookup passes this object after fullpath and serviceIdentifier are
        // assigned, so it sees the finished identifying fields.
        isNew = AppPreferences.isNew(this)
        camerafile = file
    }

    override fun toString(): String {
        return filename
    }

    override val requiresSerialExecution: Boolean
        get() = true

    @Throws(IOException::class)
    override fun readChunk(b: ByteArray, position: Long, off: Int, len: Int): Int {
        // Configurations are tried in a fixed order: active, then settings, then cross-target. The
        // first non-null one builds a fresh client for this read. When all three are null, the
        // method reports 0 bytes read.
        if (PhotoSyncApp.getActiveServiceConfiguration() != null) {
            return USBCameraRESTClient(PhotoSyncApp.getActiveServiceConfiguration()!!).readChunk(this, b, position, off, len)
        }
        if (PhotoSyncApp.getSettingsServiceConfiguration() != null) {
            return USBCameraRESTClient(PhotoSyncApp.getSettingsServiceConfiguration()!!).readChunk(this, b, position, off, len)
        }
        if (PhotoSyncApp.getCrossTargetServiceConfiguration() != null) {
            return USBCameraRESTClient(PhotoSyncApp.getCrossTargetServiceConfiguration()!!)
                .readChunk(this, b, position, off, len)
        }
        return 0
    }

    override fun asThumbnailInputStream(size: Size): InputStream? {
        // Goes through the shared instance, which re-applies this file's configuration when it is
        // non-null.
        return USBCameraRESTClient.getInstance(this.getServiceConfiguration()).asThumbnailInputStream(this, size)
    }

    override fun createAllThumbnails(task: CoroutinesAsyncTask<*, *, *>?): Boolean {
        // Directories report success without generating any thumbnails.
        if (isDirectory) return true
        return super.createAllThumbnails(task, USBCameraRESTClient(this.getServiceConfiguration()))
    }

    companion object {
        private const val TAG = "USBCameraFile"
    }
}
