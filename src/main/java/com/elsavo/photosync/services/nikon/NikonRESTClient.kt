/*
 * Gives the photo-sync transfer interface access to a Nikon camera over PTP/IP: listing, previews,
 * downloads, deletes and full-screen previews. Each of these operations first calls camera(),
 * which compares the configured address with connectedAddress and returns the shared LibGPhoto2,
 * or null. Both gphoto and connectedAddress live in the companion, so every client instance shares
 * one connection, and each read or write of them locks on the companion object. The glue reports
 * through callbacks that set local variables, and each method reads those right after the call.
 */
package com.elsavo.photosync.services.nikon

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import android.util.Size
import com.elsavo.background.CoroutinesAsyncTask
import com.elsavo.camerasupport.CameraModes
import com.elsavo.camerasupport.LibGPhoto2
import com.elsavo.photosync.administration.TemporaryDataManager
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.services.RemoteDirectoryLoadException
import com.elsavo.photosync.settings.PhotoSyncPrefs
import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream

/**
 * A Nikon camera on Wi-Fi: libgphoto2's PTP/IP ("ptpip:" and the camera IP of the settings, PREF_KEY_SERVICE_CAMERA_IP)
 * through the gphoto2 glue (LibGPhoto2.sharedInstance(), mode MODE_NIKON_PTP). The connection is kept for the next
 * call and made again when the address changes or a listing fails. The glue answers every call before it returns.
 */
class NikonRESTClient : AbstractPhotoSyncTransferClient {
    constructor() : super()
    constructor(settings: ServiceConfiguration) : super(settings)

    /**
     * Read from the configuration on each access, so a changed camera IP is picked up by the next
     * camera() call; the given default applies when the preference holds no other value.
     */
    private val address: String
        get() = PhotoSyncPrefs.getStringPreference(serviceConfiguration, "PREF_KEY_SERVICE_CAMERA_IP", "192.168.1.1")

    private fun camera(): LibGPhoto2? = synchronized(NikonRESTClient) {
        // Read once, so the comparison, the connect URL and the stored address all use the same
        // value.
        val address = address
        if (connectedAddress != address) {
            // The old session is dropped before connecting, so a failed connect leaves no
            // connection rather than a stale one.
            gphoto?.disconnect()
            gphoto = null
            connectedAddress = null
            val camera = LibGPhoto2.sharedInstance()
            camera.connect("ptpip:$address", CameraModes.MODE_NIKON_PTP.value, {
                Log.d(TAG, "Waiting for the camera at $address")
            }, {
                // Only the success callback publishes the instance, so gphoto is non-null exactly
                // while connectedAddress names the address it was opened for.
                gphoto = camera
                connectedAddress = address
            }, { errorCode ->
                Log.e(TAG, "Error $errorCode connecting to $address")
            })
        }
        // Null after a failed connect.
        gphoto
    }

    /**
     * Each entry becomes a NikonFile that keeps the camera address. error stays 0 unless the
     * failure callback fires, and a non-zero code discards any entries already collected.
     */
    @Throws(RemoteDirectoryLoadException::class)
    fun loadDirectory(path: String): ArrayList<RemoteFile> {
        val files = ArrayList<RemoteFile>()
        val camera = camera() ?: throw RemoteDirectoryLoadException("-1", "No connection to the camera at $address")
        var error = 0
        camera.listFiles(path, { content ->
            content.forEach { files.add(NikonFile(it, address)) }
        }, { errorCode -> error = errorCode })
        if (error != 0) {
            // Cleared under the companion lock, so the next camera() call disconnects and connects
            // again.
            synchronized(NikonRESTClient) { connectedAddress = null }
            throw RemoteDirectoryLoadException(error.toString(), "Error $error listing the camera at $address")
        }
        return files
    }

    /**
     * Null when the file has no camerafile, no connection can be made or the camera reports an
     * error, which is only logged. file must be a NikonFile; any other RemoteFile makes the cast
     * throw.
     */
    private fun preview(file: RemoteFile): ByteArray? {
        var data: ByteArray? = null
        (file as NikonFile).camerafile?.let { camerafile ->
            camera()?.preview(camerafile, { data = it }, { errorCode -> Log.e(TAG, "Error $errorCode, preview of ${file.filename}") })
        }
        return data
    }

    /**
     * The requested size is not passed to the camera; the preview bytes are returned as the camera
     * sends them.
     */
    override fun asThumbnailInputStream(file: RemoteFile, size: Size): InputStream? {
        return preview(file)?.let { ByteArrayInputStream(it) }
    }

    override fun readExifThumbnail(file: RemoteFile, task: CoroutinesAsyncTask<*, *, *>?): Bitmap? {
        // BitmapFactory gives null for bytes it cannot decode.
        return preview(file)?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
    }

    /**
     * Same precondition on file as preview. The first callback is polled during the transfer: it
     * returns 1 to ask the glue to stop once the task is cancelled, and 0 to let it go on.
     */
    override fun downloadRemoteFileToTempfile(file: RemoteFile, tempfile: File, listener: DownloadFileListener?, task: CoroutinesAsyncTask<*, *, *>?) {
        val camerafile = (file as NikonFile).camerafile
        val camera = camera()
        if (camerafile == null || camera == null) {
            listener?.onFileDownloadFailure(file, -1, "No connection to the camera at $address")
            return
        }
        camera.download(camerafile, tempfile.absolutePath, { if (task != null && task.isCancelled) 1 else 0 }, {
            // After cancellation neither success nor failure is reported, while progress still is.
            if (task == null || !task.isCancelled) listener?.onFileDownloadSuccess(file, 0, "success")
        }, { errorCode ->
            if (task == null || !task.isCancelled) listener?.onFileDownloadFailure(file, errorCode, "Error $errorCode downloading ${file.filename}")
        }, { progress, total ->
            listener?.onFileDownloadProgress(file, progress, total)
        })
    }

    /**
     * Reports -1 without contacting the camera when the file has no camerafile or no connection
     * can be made.
     */
    override fun deleteRemoteFile(file: RemoteFile, listener: DeleteFileListener?) {
        val camerafile = (file as NikonFile).camerafile
        val camera = camera()
        if (camerafile == null || camera == null) {
            listener?.onFileDeleteFailure(-1, "Error deleting ${file.filename}. No connection to the camera at $address")
            return
        }
        camera.delete(camerafile, { listener?.onFileDeleteSuccess(0, "success") }, { errorCode ->
            listener?.onFileDeleteFailure(errorCode, "Error $errorCode deleting ${file.filename}")
        })
    }

    override fun createFullScreenPreview(file: RemoteFile, listener: CreateFullScreenPreviewListener?, task: CoroutinesAsyncTask<*, *, *>?) {
        // When no temporary file can be made, the method returns without calling the listener.
        val tempfile: File = TemporaryDataManager.getTemporaryFile(".tmp") ?: return
        downloadRemoteFileToTempfile(file, tempfile, object : DownloadFileListener {
            override fun onFileDownloadSuccess(f: RemoteFile, statusCode: Int, statusText: String) {
                // processFileForFullScreenPreview runs before the listener hears of success.
                processFileForFullScreenPreview(file, tempfile)
                // Every callback reports the caller's file, not the f handed back by the download.
                listener?.onFileDownloadSuccess(file, 0, "success")
            }

            override fun onFileDownloadFailure(f: RemoteFile, statusCode: Int, statusText: String) {
                listener?.onFileDownloadFailure(file, statusCode, statusText)
            }

            override fun onFileDownloadProgress(f: RemoteFile, downloaded: Long, total: Long) {
                listener?.onFileDownloadProgress(file, downloaded, total)
            }
        }, task)
    }

    override fun progressiveImageDownload(file: RemoteFile, loadLimit: Long, task: CoroutinesAsyncTask<*, *, *>?, listener: ProgressiveImageDownloadListener) {
    }

    override fun cancel() {
    }

    override fun disconnect() {
    }

    companion object {
        const val TAG = "NikonRESTClient"
        /**
         * Shared by all instances and touched only inside synchronized(NikonRESTClient).
         */
        private var gphoto: LibGPhoto2? = null
        private var connectedAddress: String? = null
    }
}
