/*
 * Carries out transfer-client operations for a USB-attached camera through the asynchronous
 * LibGPhoto2 handle held by USBDeviceManager. Listing, preview-stream and EXIF-thumbnail calls
 * block the calling thread on a CountDownLatch until the success or error callback fires. When no
 * handle or CameraFile exists, these calls release the latch themselves so they return at once.
 * Download and delete report only through listeners. Full-screen preview downloads into a
 * temporary file and then processes it. A companion object holds one shared instance for thumbnail
 * streams.
 */
package com.elsavo.photosync.services.usbcamera

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import android.util.Size
import com.elsavo.background.CoroutinesAsyncTask
import com.elsavo.camerasupport.LibGPhoto2
import com.elsavo.photosync.administration.TemporaryDataManager
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.services.RemoteDirectoryLoadException
import com.elsavo.photosync.usb.USBDeviceManager
import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream
import java.util.concurrent.CountDownLatch

class USBCameraRESTClient : AbstractPhotoSyncTransferClient {
    constructor() : super()
    constructor(settings: ServiceConfiguration) : super(settings) {
        initWithSettings(settings)
    }

    protected fun initWithSettings(settings: ServiceConfiguration) {
    }

    @Throws(RemoteDirectoryLoadException::class)
    fun loadDirectory(path: String): ArrayList<RemoteFile> {
        // The list is filled from the success callback and read only after the latch is released.
        // It comes back empty on a camera error or when there is no handle.
        val files = ArrayList<RemoteFile>()
        // The camera answers asynchronously; wait until one of the callbacks has fired
        val latch = CountDownLatch(1)
        val gphoto : LibGPhoto2? = USBDeviceManager.gphoto
        gphoto?.listFiles(path, { content ->
            for (file in content) {
                files.add(USBCameraFile(file))
            }
            latch.countDown()
        }, { errorCode ->
            Log.e(TAG, "Error $errorCode")
            latch.countDown()
        })
        // Without a handle neither callback can fire, so the latch is released here to keep await
        // from blocking forever.
        if (gphoto == null) latch.countDown()
        try {
            latch.await()
        } catch (e: InterruptedException) {
        }
        return files
    }

    override fun asThumbnailInputStream(file: RemoteFile, size: Size): InputStream? {
        var inputStream: InputStream? = null;
        val latch = CountDownLatch(1)
        var started = false
        // The cast throws ClassCastException for any RemoteFile that is not a USBCameraFile.
        var camerafile = (file as USBCameraFile).camerafile
        camerafile?.let {
            USBDeviceManager.gphoto?.let { gphoto ->
                gphoto.preview(it, { data ->
                    inputStream = ByteArrayInputStream(data);
                    latch.countDown()
                }, { errorCode ->
                    latch.countDown()
                })
                // Set only once a preview request has actually been issued, so the check below
                // knows whether a callback will release the latch.
                started = true
            }
        }
        // No request was made, so no callback will count down.
        if (!started) latch.countDown()
        try {
            latch.await()
        } catch (e: InterruptedException) {
        }
        // Null after a preview error, a missing CameraFile or handle, or an interrupt.
        return inputStream
    }

    override fun downloadRemoteFileToTempfile(file: RemoteFile, tempfile: File, listener: DownloadFileListener?, task: CoroutinesAsyncTask<*, *, *>?) {
        var camerafile = (file as USBCameraFile).camerafile
        camerafile?.let {
            val gphoto = USBDeviceManager.gphoto
            gphoto?.download(
                it,
                tempfile.absolutePath,
                { if (task != null && task.isCancelled) 1 else 0 },
                {
                    // Success and failure are not reported once the task is cancelled.
                    if (task == null || !task.isCancelled) {
                        listener?.onFileDownloadSuccess(file, 0, "success")
                    }
                },
                { errorCode ->
                    if (task == null || !task.isCancelled) {
                        listener?.onFileDownloadFailure(file, errorCode, "Error $errorCode downloading ${file.filename}");
                    }
                },
                { progress, total ->
                    listener?.onFileDownloadProgress(file, progress, total)
                })
            // The download was started, so completion arrives through the callbacks. The code
            // falls through only when the CameraFile or the handle is missing.
            if (gphoto != null) return
        }
        // A missing CameraFile or handle is reported with code -1.
        listener?.onFileDownloadFailure(file, -1, "Error downloading ${file.filename}. File not found.")
    }

    override fun deleteRemoteFile(file: RemoteFile, listener: DeleteFileListener?) {
        var camerafile = (file as USBCameraFile).camerafile
        camerafile?.let {
            USBDeviceManager.gphoto?.let { gphoto ->
                gphoto.delete(
                    it,
                    {
                        listener?.onFileDeleteSuccess(0, "success");
                    },
                    { errorCode ->
                        listener?.onFileDeleteFailure(errorCode, "Error $errorCode deleting ${file.filename}")
                    })
                // Returns right after issuing the delete, so the not-found failure below runs only
                // when nothing was requested.
                return
            }
        }
        listener?.onFileDeleteFailure(-1, "Error deleting ${file.filename}. File not found.")
    }

    override fun cancel() {

    }

    override fun disconnect() {

    }

    override fun progressiveImageDownload(
        file: RemoteFile,
        loadLimit: Long,
        task: CoroutinesAsyncTask<*, *, *>?,
        listener: ProgressiveImageDownloadListener
    ) {
    }

    override fun readExifThumbnail(file: RemoteFile, task: CoroutinesAsyncTask<*, *, *>?): Bitmap? {
        var bitmap: Bitmap? = null;
        val latch = CountDownLatch(1)
        var started = false
        var camerafile = (file as USBCameraFile).camerafile
        camerafile?.let {
            USBDeviceManager.gphoto?.let { gphoto ->
                gphoto.preview(it, { data ->
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.size);
                    latch.countDown()
                }, { errorCode ->
                    latch.countDown()
                })
                started = true
            }
        }
        if (!started) latch.countDown()
        try {
            latch.await()
        } catch (e: InterruptedException) {
        }

        return bitmap
    }

    override fun createFullScreenPreview(file: RemoteFile, listener: CreateFullScreenPreviewListener?, task: CoroutinesAsyncTask<*, *, *>?) {
        // If no temporary file can be obtained, nothing is downloaded and the listener is never
        // called.
        val tempfile: File? = TemporaryDataManager.getTemporaryFile(".tmp")
        if (tempfile != null) {
            downloadRemoteFileToTempfile(file, tempfile, object : DownloadFileListener {
                override fun onFileDownloadSuccess(f: RemoteFile, statusCode: Int, statusText: String) {
                    // The file is processed before the listener hears of success, so the preview
                    // is ready by the time it is notified.
                    processFileForFullScreenPreview(file, tempfile)
                    if (listener != null) {
                        listener.onFileDownloadSuccess(file, 0, "success")
                    }
                }

                override fun onFileDownloadFailure(f: RemoteFile, statusCode: Int, statusText: String) {
                    if (listener != null) {
                        // Every download failure reaches the caller as -1 "No connection", and the
                        // original code and text are dropped.
                        listener.onFileDownloadFailure(file, -1, "No connection")
                    }
                }

                override fun onFileDownloadProgress(f: RemoteFile, downloaded: Long, total: Long) {
                    listener?.onFileDownloadProgress(file, downloaded, total)
                }
            }, task)
        }
    }

    companion object {
        val TAG = "USBCameraRESTClient"
        private var _client: USBCameraRESTClient? = null

        /**
         * The first call creates the instance, with or without settings. Later calls re-apply
         * non-null settings to that same instance and ignore null. For example, getInstance(a)
         * then getInstance(null) both return the client built with a.
         */
        fun getInstance(settings: ServiceConfiguration?): USBCameraRESTClient {
            if (_client == null) {
                if (settings != null) {
                    _client = USBCameraRESTClient(settings)
                } else {
                    _client = USBCameraRESTClient()
                }
            } else if (settings != null) {
                _client?.initWithSettings(settings)
            }
            return _client!!
        }
    }
}
