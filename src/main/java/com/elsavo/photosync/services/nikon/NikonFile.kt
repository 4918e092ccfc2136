/*
 * Builds a RemoteFile from a camera's CameraFile, turning its times in seconds into Dates and its
 * directory and name into one path. Thumbnails are read through a NikonRESTClient that is created
 * for each call.
 */
package com.elsavo.photosync.services.nikon

import android.util.Size
import com.elsavo.background.CoroutinesAsyncTask
import com.elsavo.camerasupport.CameraFile
import com.elsavo.extensions.stringByAddingPathComponent
import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.settings.AppPreferences
import java.io.InputStream
import java.util.Date

/**
 * A file on a Nikon camera on Wi-Fi, as NikonRESTClient lists it; serviceIdentifier is the camera's address.
 */
class NikonFile : RemoteFile {
    var camerafile: CameraFile? = null
        private set

    constructor(path: String?) : super(path)
    constructor(file: CameraFile, address: String) : super() {
        // The camera gives seconds and Date takes milliseconds. 1000L keeps the product a Long, so
        // 1700000000 gives 1700000000000.
        creationDate = Date(file.dateCreated * 1000L)
        lastModificationDate = Date(file.dateModified * 1000L)
        contentType = MediaFile.mimeType(file.name)
        length = file.size
        isDirectory = !file.isFile
        // For example, path "/DCIM/100NIKON" and name "DSC_0001.JPG" give
        // "/DCIM/100NIKON/DSC_0001.JPG".
        fullpath = file.path.stringByAddingPathComponent(file.name)
        serviceIdentifier = address
        isNew = AppPreferences.isNew(this)
        camerafile = file
    }

    override fun toString(): String {
        return filename
    }

    /**
     * Always true, so this file's operations are marked to run one at a time.
     */
    override val requiresSerialExecution: Boolean
        get() = true

    override fun asThumbnailInputStream(size: Size): InputStream? {
        return NikonRESTClient(this.getServiceConfiguration()).asThumbnailInputStream(this, size)
    }

    override fun createAllThumbnails(task: CoroutinesAsyncTask<*, *, *>?): Boolean {
        // Directories have no thumbnails, so they report success without contacting the camera.
        if (isDirectory) return true
        return super.createAllThumbnails(task, NikonRESTClient(this.getServiceConfiguration()))
    }
}
