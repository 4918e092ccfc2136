/*
 * Wraps a native gphoto2 library for Android and gives it a USB bulk and interrupt transport. The
 * secondary constructor claims the device's first interface and stores its bulk-in, bulk-out and
 * interrupt endpoints in lateinit fields. usbSendData, usbReceiveData and usbCheckInterrupt then
 * use those endpoints through the shared usbDeviceConnection. The connect, list, delete, preview,
 * download and remote-shooting methods each wrap Kotlin lambdas in a listener object and pass it
 * to a private external function. disconnect cancels any kept interrupt request, runs the native
 * disconnect, and only then closes the USB connection.
 */
package com.elsavo.camerasupport

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbRequest
import android.os.Build
import android.util.Log
import java.net.URLConnection
import java.nio.ByteBuffer
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeoutException

/**
 * The no-arg primary constructor leaves every lateinit USB field unset, so any usb* method on such
 * an instance throws UninitializedPropertyAccessException.
 */
class LibGPhoto2() {

    interface GPhoto2CancelledObject {
        fun isCancelled(): Int
    }

    /**
     * Joins list, preview and download callbacks in one listener, so a single native
     * remote-shooting session can report each incoming file, its thumbnail and its download.
     */
    interface GPhoto2RemoteShootingListener {
        fun onRemoteShootingIncoming(cameraFile: CameraFile)
        fun onRemoteShootingError(errorCode: Int)
        fun onRemoteShootingListProgress(progress: Int, total: Int)

        fun onPreviewSuccess(thumbData: ByteArray)
        fun onPreviewError(errorCode: Int)
        fun onDownloadSuccess()
        fun onDownloadProgress(bytesWritten: Long, totalBytes: Long)
        fun onDownloadError(errorCode: Int)
        fun onDownloadCancelled(): Int
    }

    interface GPhoto2ListListener {
        fun onListSuccess(content: ArrayList<CameraFile>)
        fun onListError(errorCode: Int)
    }

    interface GPhoto2DownloadListener {
        fun onDownloadSuccess()
        fun onDownloadProgress(bytesWritten: Long, totalBytes: Long)
        fun onDownloadError(errorCode: Int)
        /**
         * Answers with an Int rather than a Boolean; download forwards whatever the caller's
         * cancelled() lambda returns.
         */
        fun onDownloadCancelled(): Int
    }

    interface GPhoto2DeleteListener {
        fun onDeleteSuccess()
        fun onDeleteError(errorCode: Int)
    }

    interface GPhoto2PreviewListener {
        fun onPreviewSuccess(thumbData: ByteArray)
        fun onPreviewError(errorCode: Int)
    }

    interface GPhoto2ConnectListener {
        fun onConnectSuccess()

        fun onConnectError(errorCode: Int)
    }

    lateinit var usbDevice: UsbDevice
    lateinit var usbDeviceConnection: UsbDeviceConnection

    lateinit var sendEndPoint: UsbEndpoint
    lateinit var receiveEndPont: UsbEndpoint
    lateinit var interruptEndPoint: UsbEndpoint

    lateinit var usbInterface: UsbInterface

    /**
     * Holds the request last returned by requestWait in usbCheckInterrupt, so disconnect can
     * cancel it.
     */
    lateinit var pendingUsbRequest: UsbRequest

    constructor(usbDevice: UsbDevice, usbConnection: UsbDeviceConnection) : this() {
        usbDeviceConnection = usbConnection
        this.usbDevice = usbDevice

        // A device with no interfaces leaves every endpoint and interface field unset.
        if (usbDevice.getInterfaceCount() > 0) {
            usbInterface = usbDevice.getInterface(0)
            // The force flag lets Android detach a kernel driver bound to the interface; the
            // returned success flag is not checked.
            usbDeviceConnection.claimInterface(usbInterface, true)

            if (usbInterface != null) {
                var i = 0
                // With zero endpoints this returns before the loop, because index 0 would not
                // exist.
                if (usbInterface.endpointCount - 1 < 0) {
                    return
                }
                while (true) {
                    val endpoint = usbInterface.getEndpoint(i)
                    val type = usbInterface.getEndpoint(i).type
                    // Type 2 is UsbConstants.USB_ENDPOINT_XFER_BULK and 3 is
                    // USB_ENDPOINT_XFER_INT; other types are skipped, and a later endpoint of a
                    // matching kind overwrites an earlier one.
                    if (type != 2) {
                        if (type == 3) {
                            interruptEndPoint = endpoint
                        }
                    } else {
                        // 128 is USB_DIR_IN (device to host) and 0 is USB_DIR_OUT.
                        if (endpoint.getDirection() == 128) {
                            receiveEndPont = endpoint
                        }
                        if (endpoint.getDirection() == 0) {
                            sendEndPoint = endpoint
                        }
                    }
                    // Visits indexes 0 through count-1; with three endpoints it reads 0, 1 and 2,
                    // then breaks.
                    if (i == usbInterface.getEndpointCount() - 1) {
                        break
                    }
                    i++
                }
            }
        }
    }

    fun connect(ip: String, cameraMode: Int, needsPairingCallback: () -> Unit, completionCallback: () -> Unit, errorCallback: (errorCode: Int) -> Unit) {

        // needsPairingCallback runs on the timer's own thread after 2000 ms unless a connect
        // result cancels the timer first, so the pairing hint only appears when connecting takes
        // longer than two seconds.
        val timer = Timer("SettingUp",false)
        val task = object : TimerTask() {
            override fun run() {
                needsPairingCallback()
            }
        }
        timer.schedule(task, 2000)

        connectCamera(ip, cameraMode, object : GPhoto2ConnectListener {
            override fun onConnectSuccess() {
                timer.cancel()
                completionCallback()
            }

            override fun onConnectError(errorCode: Int) {
                timer.cancel()
                errorCallback(errorCode)
            }
        })
    }

    fun listFiles(
        path: String,
        completionCallback: (files: ArrayList<CameraFile>) -> Unit,
        errorCallback: (errorCode: Int) -> Unit
    ) {
        // Adapts the two lambdas to a listener; delete and preview follow the same pattern with
        // their own listener types.
        listAllFiles(path, object : GPhoto2ListListener {
            override fun onListSuccess(content: ArrayList<CameraFile>) {
                completionCallback(content)
            }

            override fun onListError(errorCode: Int) {
                errorCallback(errorCode)
            }
        })
    }

    fun delete(
        cameraFile: CameraFile,
        completionCallback: () -> Unit,
        errorCallback: (errorCode: Int) -> Unit
    ) {
        deleteCameraFile(cameraFile, object : GPhoto2DeleteListener {
            override fun onDeleteSuccess() {
                completionCallback()
            }

            override fun onDeleteError(errorCode: Int) {
                errorCallback(errorCode)
            }
        })
    }

    fun preview(
        cameraFile: CameraFile,
        completionCallback: (thumbData: ByteArray) -> Unit,
        errorCallback: (errorCode: Int) -> Unit
    ) {
        getCameraPreview(cameraFile, object : GPhoto2PreviewListener {
            override fun onPreviewSuccess(thumbData: ByteArray) {
                completionCallback(thumbData)
            }

            override fun onPreviewError(errorCode: Int) {
                errorCallback(errorCode)
            }
        })
    }

    fun download(
        cameraFile: CameraFile,
        targetPath: String,
        cancelled: () -> Int,
        completionCallback: () -> Unit,
        errorCallback: (errorCode: Int) -> Unit,
        progressCallBack: (bytesWritten: Long, totalBytes: Long) -> Unit
    ) {
        // Each event is logged under the "Download" tag before it is forwarded, and every
        // onDownloadCancelled query returns the caller's cancelled() result to native code.
        downloadCameraFile(cameraFile, targetPath, object : GPhoto2DownloadListener {

            override fun onDownloadSuccess() {
                Log.d("Download", "Success: " + targetPath);
                completionCallback()
            }

            override fun onDownloadProgress(bytesWritten: Long, totalBytes: Long) {
                Log.d("Download", "Progress: " + bytesWritten + " of " + totalBytes);
                progressCallBack(bytesWritten, totalBytes)
            }

            override fun onDownloadError(errorCode: Int) {
                Log.d("Download", "Error: " + errorCode);
                errorCallback(errorCode)
            }

            override fun onDownloadCancelled(): Int {
                return cancelled()
            }
        })
    }

    fun startRemoteShooting(
        targetPath: String,
        incomingCallback: (cameraFile: CameraFile) -> Unit,
        errorCallback: (errorCode: Int) -> Unit,
        thumbnailCallBack: (thumbData: ByteArray) -> Unit,
        downLoadCompletionCallback: () -> Unit,
        downLoadProgressCallBack: (bytesWritten: Long, totalBytes: Long) -> Unit
    ) {

        // Remote-shooting errors and download errors reach the same errorCallback. List progress
        // and preview errors are dropped, and onDownloadCancelled always answers 0.
        cameraStartRemoteShooting(targetPath, object : GPhoto2RemoteShootingListener {
            override fun onRemoteShootingIncoming(cameraFile: CameraFile) {
                incomingCallback(cameraFile)
            }

            override fun onRemoteShootingError(errorCode: Int) {
                errorCallback(errorCode)
            }

            override fun onRemoteShootingListProgress(progress: Int, total: Int) {

            }

            override fun onPreviewSuccess(thumbData: ByteArray) {
                thumbnailCallBack(thumbData)
            }

            override fun onPreviewError(errorCode: Int) {

            }

            override fun onDownloadSuccess() {
                downLoadCompletionCallback()
            }

            override fun onDownloadProgress(bytesWritten: Long, totalBytes: Long) {
                downLoadProgressCallBack(bytesWritten, totalBytes)
            }

            override fun onDownloadError(errorCode: Int) {
                errorCallback(errorCode)
            }

            override fun onDownloadCancelled(): Int {
                return 0
            }

        })
    }

    fun stopRemoteShooting() {
        cameraStopRemoteShooting()
    }

    fun usbProductId(): Int {
        return usbDevice.productId
    }

    fun usbVendorId(): Int {
        return usbDevice.vendorId
    }

    /**
     * Uses an 8000 ms timeout and returns bulkTransfer's result: the byte count sent, or a
     * negative value on failure. A non-positive length returns 0 without touching USB.
     */
    fun usbSendData(buffer: ByteArray, length: Int): Int {
        if (length > 0) {
            return usbDeviceConnection.bulkTransfer(sendEndPoint, buffer, length, 8000)
        }
        return 0
    }

    /**
     * Reads in chunks no larger than maxChunkSize. For example, length 40000 below SDK 28 asks for
     * 16384, 16384 and then 7232 bytes, the last marked lastChunk; from SDK 28 it asks once for
     * 40000.
     */
    fun usbReceiveData(buffer: ByteArray, length: Int): Int {
        var transferred: Int
        // Maximum bulk transfer size per request depends on the Android version
        var maxChunkSize = if (Build.VERSION.SDK_INT < 28) {
            16384
        } else {
            65536
        }
        var lastChunk = false
        var totalTransferred = 0
        var remaining = length
        // Stops once length bytes are in, once the chunk marked last has been read, or on a failed
        // transfer.
        while (totalTransferred < length && !lastChunk) {
            val size: Int
            if (remaining > maxChunkSize) {
                size = maxChunkSize
            } else {
                size = remaining
                lastChunk = true
            }
            val chunk = ByteArray(size)
            transferred = usbDeviceConnection.bulkTransfer(receiveEndPont, chunk, size, 8000)
            // A negative result ends the read and returns the count so far; a failure on the first
            // chunk returns 0.
            if (transferred < 0) {
                break
            }
            // buffer must hold at least length bytes; each chunk is copied in at the running
            // offset.
            System.arraycopy(chunk, 0, buffer, totalTransferred, transferred)
            totalTransferred += transferred
            // A short read on an earlier chunk shrinks remaining, so the next request is sized
            // from what is left. A short read on the chunk marked last ends the loop with fewer
            // than length bytes.
            remaining -= transferred
        }
        return totalTransferred

    }

    fun usbCheckInterrupt(buffer: ByteBuffer, length: Int, timeout: Long): Int {
        if (length > 0) {
            // Queues one read on the interrupt endpoint and waits up to timeout ms. The result is
            // length when a request comes back, -10 if the wait throws, and 0 for a non-positive
            // length without touching USB. The returned request is kept in pendingUsbRequest, and
            // the new request is closed before returning.
            val usbRequest = UsbRequest()
            usbRequest.initialize(usbDeviceConnection, interruptEndPoint)
            usbRequest.queue(buffer, length)
            Log.d("intererupt", "" + usbDeviceConnection)
            try {
                pendingUsbRequest = usbDeviceConnection.requestWait(timeout)
            } catch (e: Exception) {
                // After a successful cancel, the blocking requestWait takes the cancelled request
                // back from the connection before close releases it.
                if (usbRequest.cancel()) {
                    usbDeviceConnection.requestWait()
                }
                usbRequest.close()
                return (if (e is TimeoutException) -10 else -10)
            }
            usbRequest.close()
            return if (pendingUsbRequest != null) length else -1
        } else {
            return 0
        }
    }

    fun disconnect() {
        // pendingUsbRequest is set only after an interrupt wait has returned, and
        // usbDeviceConnection is never set on a no-arg instance; these checks avoid reading an
        // unset lateinit.
        if (this::pendingUsbRequest.isInitialized) {
            pendingUsbRequest.cancel()
        }
        disconnectCamera()
        if (this::usbDeviceConnection.isInitialized) {
            usbDeviceConnection.close()
        }
    }

    companion object {
        /**
         * Each call builds a new instance; nothing is cached. sharedInstace below does the same
         * with a device and connection.
         */
        fun sharedInstance(): LibGPhoto2 {
            return LibGPhoto2()
        }

        fun sharedInstace(device: UsbDevice, connection: UsbDeviceConnection) : LibGPhoto2 {
            return LibGPhoto2(device, connection)
        }

        init {
            // Runs once when the class is initialized, so the native library is loaded before any
            // external function can be called.
            System.loadLibrary("gphoto2")
        }

        var debugEnabled: Boolean = false //Debugging flag
        var fuji_remote_order: Int = 0

        /**
         * Reading this before it is assigned throws UninitializedPropertyAccessException.
         */
        lateinit var settingsPath: String //Path used to store setting files

        @JvmStatic
        fun isImageFile(path: String?): Boolean {
            if (path == null) {
                return false
            } else {
                try {
                    // Matches on the file name's extension: "a.jpg" gives "image/jpeg" and returns
                    // true, while an unknown extension gives null and returns false.
                    val mimeType = URLConnection.guessContentTypeFromName(path)
                    return mimeType != null && mimeType.startsWith("image")
                } catch (e: NullPointerException) {
                    return false
                }
            }
        }

        @JvmStatic
        fun isVideoFile(path: String?): Boolean {
            if (path == null) {
                return false
            } else {
                try {
                    // Same lookup as isImageFile, but it accepts MIME types that start with
                    // "video".
                    val mimeType = URLConnection.guessContentTypeFromName(path)
                    return mimeType != null && mimeType.startsWith("video")
                } catch (e: NullPointerException) {
                    return false
                }
            }
        }
    }
    /**
     * Native functions
     *
     * @param targetPath path on smartphone to save files
     */
    private external fun cameraStartRemoteShooting(targetPath: String, listener: GPhoto2RemoteShootingListener)

    private external fun cameraStopRemoteShooting()

    private external fun connectCamera(ip: String, camera_mode: Int, listener: GPhoto2ConnectListener)

    private external fun listAllFiles(path: String, listener: GPhoto2ListListener)

    /**
     * disconnect ignores this Int result.
     */
    private external fun disconnectCamera(): Int

    /**
     * download ignores this Int result; the outcome reaches the caller only through the listener.
     */
    private external fun downloadCameraFile(
        cameraFile: CameraFile,
        targetPath: String,
        listener: GPhoto2DownloadListener
    ): Int

    private external fun deleteCameraFile(
        cameraFile: CameraFile,
        listener: GPhoto2DeleteListener
    )

    /**
     * preview ignores this Int result and relies on the listener callbacks.
     */
    private external fun getCameraPreview(cameraFile: CameraFile, listener: GPhoto2PreviewListener): Int
}
