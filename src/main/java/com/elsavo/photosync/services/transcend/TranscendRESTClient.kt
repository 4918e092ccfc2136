/*
 * Finds a Wi-Fi SD card on the local network and talks to its HTTP CGI endpoints on port 80. It
 * can list directories, read per-file info, download whole files and build thumbnails from file
 * prefixes. The card's address is cached in _address, and getAddress is the gate for it: an empty
 * value starts a UDP broadcast detection, and loadDirectory and fileInfoForFile block on a latch
 * until that reports. The download and thumbnail methods build URLs from _address as stored and
 * never start detection, so the address must already be set. Listing and thumbnail reads run
 * blocking OkHttp calls on the caller's thread, while file download and file info enqueue calls
 * and report through listeners on OkHttp's callback threads. The instance from getInstance is
 * shared, which keeps one cached address for all callers.
 */
package com.elsavo.photosync.services.transcend

import android.graphics.Bitmap
import android.util.Size
import com.elsavo.background.CoroutinesAsyncTask
import com.elsavo.photosync.BitmapUtil
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.administration.TemporaryDataManager
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.services.RemoteDirectoryLoadException
import com.elsavo.photosync.toInputStream
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.apache.log4j.Logger
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.StringReader
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.SocketTimeoutException
import java.util.Date
import java.util.GregorianCalendar
import java.util.concurrent.CountDownLatch

/**
 * Holds one card address for all requests; every URL here is built from _address with port 80, and
 * an empty address means the card has not been found yet.
 */
class TranscendRESTClient : AbstractPhotoSyncTransferClient {
    /**
     * Starts empty and is only ever set to a detected String or to an empty string by
     * clearTranscendAddress, which the !! uses in hasAddress, loadDirectory and fileInfoForFile
     * rely on.
     */
    private var _address: String? = ""
    private var _cancel = false

    constructor() : super()

    constructor(settings: ServiceConfiguration) : super(settings) {
        initWithSettings(settings)
    }

    /**
     * Also called by getInstance to swap settings on the shared instance; it only stores them and
     * leaves the cached address untouched.
     */
    protected fun initWithSettings(settings: ServiceConfiguration) {
        serviceConfiguration = settings
    }

    /**
     * Builds a card path with exactly one leading slash and no trailing slash, e.g. ("DCIM//100/",
     * true) goes "/DCIM//100//" to "/DCIM/100/" to "/DCIM/100".
     */
    protected fun fixPath(localpath: String, isDir: Boolean): String {
        var path = String.format(
            "%1\$s%2\$s",
            if (localpath.length > 0) "/" + localpath else "",
            if (isDir) "/" else ""
        )
        // Each run of slashes, whether from localpath itself or from the added separators,
        // collapses into a single one.
        path = path.replace("[\\/]+".toRegex(), "/")
        if (path.endsWith("/")) {
            path = path.substring(0, path.length - 1)
        }
        // Only the root keeps a slash: an empty directory path became "/" and then "" above, and
        // is restored to "/", while an empty file path stays "".
        if (isDir && path.length == 0) path = "/"
        return path
    }

    /**
     * Listing endpoint; the card path follows the '?' under /mnt/sd, so fixPath("DCIM", true)
     * gives ".../tslist?/mnt/sd/DCIM".
     */
    protected val baseURL: String
        get() {
            return String.format(
                "http://%1\$s:%2\$d/cgi-bin/tslist?/mnt/sd",
                _address,
                80
            )
        }

    /**
     * Info endpoint; FILE uses the /www/sd root, the same root the wifi_download URLs pass as fd,
     * not the /mnt/sd root of the listing.
     */
    protected val fileInfoBaseURL: String
        get() {
            return String.format(
                "http://%1\$s:%2\$d/cgi-bin/tscmd?CMD=GET_FILE_INFO&FILE=/www/sd",
                _address,
                80
            )
        }

    // Decodes the packed FAT date and time fields
    protected fun parseFATDate(fatDate: Int, fatTime: Int): Date {
        // Date bits 15-9 are years since 1980, bits 8-5 the month 1-12 (minus one for Calendar's
        // zero-based months) and bits 4-0 the day; time bits 10-5 are minutes and bits 4-0 seconds
        // in two-second steps, so a stored 29 becomes 58 seconds, all in the device's default time
        // zone.
        val calendar = GregorianCalendar()
        calendar.set(
            ((fatDate and 0xfe00) shr 9) + 1980,
            ((fatDate and 0x1e0) shr 5) - 1,
            fatDate and 0x1f,
            ((fatTime and 0xf800) shr 11) + 2,
            (fatTime and 0x7e0) shr 5,
            (fatTime and 0x1f) * 2
        )
        return calendar.time
    }

    interface AccountInfoListener {
        fun onAccountInfoSuccess()

        fun onAccountInfoFailure(statusCode: Int, statusText: String?)
    }

    interface LoadDirectoryListener {
        fun onLoadDirectorySuccess(files: ArrayList<TranscendFile?>?)

        fun onLoadDirectoryFailure(statusCode: Int, statusText: String?)
    }

    /**
     * getAddress calls this once per request; the value may be empty when detection failed.
     */
    interface AddressListener {
        fun onAddressResult(address: String?)
    }

    /**
     * Checks only the cached value and never starts detection.
     */
    fun hasAddress(): Boolean {
        return _address!!.length > 0
    }

    interface TranscendServerDetectionListener {
        fun onDetectionSuccess(address: String)

        fun onDetectionFailure(statusCode: Int, statusText: String)
    }

    /**
     * Runs on a new thread, so the listener is called from that thread and never from the
     * caller's.
     */
    fun detectTranscendServer(listener: TranscendServerDetectionListener?) {
        Thread {
            var sock: DatagramSocket? = null
            try {
                var port = DISCOVERY_PORT

                // Initialize a datagram socket
                PhotoSyncApp.acquireMulticastLock()
                // The query is sent from and to DISCOVERY_PORT, so a reply addressed back to the
                // sender arrives on this socket.
                sock = DatagramSocket(port)
                // A 10 ms receive timeout turns each silent wait into one quick attempt, so with
                // no replies the 21-attempt cap below ends detection in about 0.2 s.
                sock.setSoTimeout(10)
                sock.setBroadcast(true)

                // Initialize a packet with content & target address
                var message = "PhotoSync asks: Where are you?"
                val packet = DatagramPacket(
                    message.toByteArray(Charsets.UTF_8),
                    message.length,
                    PhotoSyncApp.getBroadcastAddress(),
                    port
                )
                Logger.getLogger(TAG).debug("Broadcast address is " + PhotoSyncApp.getBroadcastAddress())

                // Send packet
                sock.send(packet)

                // Wait for a response
                var found = true
                var ip: String? = null
                var total = 0
                while (found) {
                    val recvBuf = ByteArray(1024)
                    try {
                        val receivePacket = DatagramPacket(recvBuf, recvBuf.size)
                        sock.receive(receivePacket)
                        message = String(receivePacket.getData(), 0, receivePacket.getLength(), Charsets.UTF_8)

                        //analyze response and parse IP address
                        val lines = message.split("\n").toTypedArray()
                        for (line in lines) {
                            if (line.contains("=")) {
                                val valuePair = line.split("=").toTypedArray()
                                if (valuePair.size == 2) {
                                    if (valuePair[0].trim { it <= ' ' } == "ip") {
                                        ip = valuePair[1].trim { it <= ' ' }
                                        found = false
                                    }
                                }
                            }
                        }
                        // Every received packet, with or without an ip, is followed by a 500 ms
                        // pause before the loop condition is checked.
                        Thread.sleep(500)
                        total++
                    } catch (e: SocketTimeoutException) {
                        total++
                    } catch (e: InterruptedException) {
                        total++
                    }
                    // Timeouts, interrupts and received packets all count, so the loop ends after
                    // the 21st attempt even while packets keep arriving; with 500 ms pauses that
                    // is about ten seconds at most.
                    if (total > 20) found = false
                }

                //close socket
                sock.disconnect()
                sock.close()
                PhotoSyncApp.releaseMulticastLock()
                // ip stays null when no reply carried an ip line, and failure is reported with
                // status 1.
                if (ip != null) {
                    listener?.onDetectionSuccess(ip)
                } else {
                    listener?.onDetectionFailure(1, "Could not detect Transcend card")
                }
            } catch (e: IOException) {
                // When the exception came before the socket was created, sock is null and this
                // check still passes, so the lock is released and close is skipped because sock is
                // null.
                if (sock?.isClosed != true) {
                    sock?.close()
                    PhotoSyncApp.releaseMulticastLock()
                }
                val message = e.message ?: "Error detecting Transcend server"
                e.printStackTrace()
                listener?.onDetectionFailure(1, message)
            }
        }.start()
    }

    /**
     * Answers at once from the cache when an address is stored; otherwise the answer comes later
     * from the detection thread, and a failed detection still passes the current empty address, so
     * callers test its length.
     */
    protected fun getAddress(listener: AddressListener) {
        if (_address != null && _address!!.length > 0) {
            listener.onAddressResult(_address)
        } else {
            detectTranscendServer(object : TranscendServerDetectionListener {
                override fun onDetectionSuccess(address: String) {
                    // Caching here makes later calls skip detection until clearTranscendAddress
                    // empties the value.
                    _address = address
                    listener.onAddressResult(address)
                }

                override fun onDetectionFailure(statusCode: Int, statusText: String) {
                    listener.onAddressResult(_address)
                }
            })
        }
    }

    /**
     * Makes the next getAddress call broadcast again.
     */
    fun clearTranscendAddress() {
        _address = ""
    }

    @Throws(RemoteDirectoryLoadException::class)
    fun loadDirectory(localpath: String): ArrayList<RemoteFile> {
        // Turns getAddress's callback into a blocking wait: a cached address counts down before
        // await, while detection counts down from its own thread up to about ten seconds later. An
        // interrupt ends the wait early and is swallowed.
        val latch = CountDownLatch(1)
        getAddress(object : AddressListener {
            override fun onAddressResult(address: String?) {
                latch.countDown()
            }
        })
        try {
            latch.await()
        } catch (ex: InterruptedException) {
        }
        val files = ArrayList<RemoteFile>()
        // Detection failed or the wait was interrupted; the method then returns an empty list
        // instead of throwing.
        if (_address!!.length == 0) return ArrayList()
        val client = newClient()
        // The listing is requested as a POST with an empty text/plain body.
        val formBody: RequestBody = ByteArray(0).toRequestBody("text/plain".toMediaType())
        val request: Request = Request.Builder()
            .url(baseURL + fixPath(localpath, true))
            .post(formBody)
            .build()
        try {
            // execute() blocks the calling thread until the response arrives.
            val response = client.newCall(request).execute()
            if (response.isSuccessful == false) {
                Logger.getLogger(TAG).error(PhotoSyncApp.getLogInfo() + response.message)
                response.close()
                // A non-success HTTP status becomes a RemoteDirectoryLoadException with code "-1"
                // and the response message.
                throw RemoteDirectoryLoadException("-1", response.message)
            }

            val strResponse = response.body!!.string()
            response.close()
            var filename = ""
            val reader = BufferedReader(StringReader(strResponse))
            var line: String?
            while ((reader.readLine().also { line = it }) != null) {
                if (line!!.contains("FileName0")) {
                    val pairs =
                        line!!.split("&").toTypedArray()
                    for (pair in pairs) {
                        val valuePair =
                            pair.split("=").toTypedArray()
                        if (valuePair.size == 2) {
                            // Pairs without exactly one '=' are skipped, and the key prefixes
                            // ignore the index digits, so names and types are matched purely by
                            // order.
                            if (valuePair[0].startsWith("FileName")) filename = valuePair[1] else if (valuePair[0].startsWith(
                                    "FileType"
                                )
                            ) {
                                val isdir = valuePair[1] == "Directory"
                                val tc = TranscendFile(localpath, filename, isdir)
                                // Only directories, images and videos that are not hidden are
                                // kept, each with sequence reset to 0.
                                if (tc.isDirectory || tc.isImage() || tc.isVideo()) {
                                    if (!tc.isHidden()) {
                                        tc.sequence = 0
                                        files.add(tc)
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return files
        } catch (e: IOException) {
            // Network errors are logged and rethrown as RemoteDirectoryLoadException with code
            // "-1".
            Logger.getLogger(TAG)
                .error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(e, "Cannot load directory: "))
            throw RemoteDirectoryLoadException(
                "-1",
                PhotoSyncApp.getExceptionMessage(e, "Cannot load directory: ")
            )
        }
    }

    /**
     * Fetches the file itself through wifi_download, with fn as the file name and fd as /www/sd
     * plus its directory, and lets BitmapUtil.findEmbeddedImage scan the body for an embedded
     * image. The found image is returned as a stream; an HTTP error, an IOException or no embedded
     * image all give null.
     */
    override fun asThumbnailInputStream(file: RemoteFile, size: Size): InputStream? {
        val client = newClient()
        val request = Request.Builder().url(
            String.format(
                "http://%1\$s:%2\$d/cgi-bin/wifi_download?fn=%3\$s&fd=/www/sd%4\$s",
                _address,
                80,
                file.filename,
                file.getDirectory()
            )
        )
            .get().build()
        val call: Call = client.newCall(request)
        var response: Response? = null
        try {
            response = call.execute()
            if (!response.isSuccessful) {
                val errorMessage = if (response != null) "Error downloading thumbnail: " + response.message else "Error downloading thumbnail"
                Logger.getLogger(TAG).error(PhotoSyncApp.getLogInfo() + errorMessage)
                return null
            }
            val ins = response.body!!.byteStream()
            val bitmap = BitmapUtil.findEmbeddedImage(ins)
            if (bitmap != null) {
                return bitmap.toInputStream()
            }
        } catch (e: IOException) {
        } finally {
            // Closing in finally releases the response on every return path, including after the
            // image has been taken from the body.
            response?.close()
        }
        return null
    }

    /**
     * Saves only a prefix of the file, about 64 KB at most, to a temporary jpg and decodes what
     * arrived. A shorter file is decoded whole with decodeFile, while a capped prefix goes to
     * BitmapUtil.progressiveImage. If that gives nothing while on Wi-Fi, generateThumbnail fetches
     * the whole file.
     */
    override fun readExifThumbnail(
        remoteFile: RemoteFile,
        task: CoroutinesAsyncTask<*, *, *>?
    ): Bitmap? {
        // A task cancelled before the start returns null without any network traffic.
        if (task != null) {
            if (task.isCancelled) return null
        }

        val thumbnailFile: File? = TemporaryDataManager.getTemporaryFile("jpg")
        if (thumbnailFile != null) {
            val client = newClient()
            val request = Request.Builder().url(
                String.format(
                    "http://%1\$s:%2\$d/cgi-bin/wifi_download?fn=%3\$s&fd=/www/sd%4\$s",
                    _address,
                    80,
                    remoteFile.filename,
                    remoteFile.getDirectory()
                )
            )
                .get().build()
            val call: Call = client.newCall(request)
            var response: Response? = null
            try {
                response = call.execute()
                if (!response.isSuccessful) {
                    val errorMessage = if (response != null) "Error downloading thumbnail: " + response.message else "Error downloading thumbnail"
                    Logger.getLogger(TAG).error(PhotoSyncApp.getLogInfo() + errorMessage)
                    return null
                }
                val ins = response.body!!.byteStream()
                var out: FileOutputStream? = null
                try {
                    out = FileOutputStream(thumbnailFile)
                    val buf = ByteArray(4096)
                    var len: Int
                    var totalSize: Long = 0
                    while ((ins.read(buf).also { len = it }) != -1) {
                        // An interrupt stops reading but keeps the bytes written so far, which are
                        // then decoded below.
                        if (Thread.currentThread().isInterrupted()) break
                        if (task != null) {
                            if (task.isCancelled) {
                                continue
                            }
                        }
                        // With 4096-byte reads the cap is reached at exactly 65536 bytes when
                        // every read fills the buffer; shorter reads can overshoot it by up to
                        // 4095 bytes.
                        totalSize += len
                        out.write(buf, 0, len)

                        // Abort download after 64k to prevent downloading a big picture.
                        if (totalSize >= 64 * 1024) {
                            break
                        }
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                } finally {
                    try {
                        ins.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                    try {
                        out?.flush()
                        out?.close()
                    } catch (e: IOException) {
                    }
                    response.close()
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }

            if (task != null) {
                if (task.isCancelled) {
                    thumbnailFile.delete()
                    return null
                }
            }
            // An empty file means nothing was received, for instance after an early read error.
            if (thumbnailFile.length() == 0L) {
                thumbnailFile.delete()
                return null
            }
            // Below the cap the loop ended at end of stream or through an interrupt or error, so
            // the bytes are decoded directly with the same 500 and false arguments
            // generateThumbnail uses.
            if (thumbnailFile.length() < 64 * 1024) {
                val b = BitmapUtil.decodeFile(thumbnailFile, 500, false)
                thumbnailFile.delete()
                return b
            }
            var stream: InputStream? = null
            try {
                stream = FileInputStream(thumbnailFile)
                // A file at or above the cap is a cut-off prefix, so it is read with
                // progressiveImage; only a null result while on Wi-Fi falls back to a full
                // download.
                val b = BitmapUtil.progressiveImage(stream)
                stream.close()
                thumbnailFile.delete()
                if (b == null && PhotoSyncApp.isWifi()) {
                    return generateThumbnail(remoteFile, task)
                }
                return b
            } catch (e1: FileNotFoundException) {
                thumbnailFile.delete()
                return null
            } catch (e: IOException) {
                thumbnailFile.delete()
                return null
            }
        }
        return null
    }

    /**
     * Downloads the entire file to a temporary jpg and decodes it with BitmapUtil.decodeFile, the
     * full-cost fallback used by readExifThumbnail. Any IOException deletes the file and returns
     * null.
     */
    fun generateThumbnail(
        remoteFile: RemoteFile,
        task: CoroutinesAsyncTask<*, *, *>?
    ): Bitmap? {
        if (task != null) {
            if (task.isCancelled) return null
        }

        val thumbnailFile: File? = TemporaryDataManager.getTemporaryFile("jpg")
        if (thumbnailFile != null) {
            val client = newClient()
            val request = Request.Builder().url(
                String.format(
                    "http://%1\$s:%2\$d/cgi-bin/wifi_download?fn=%3\$s&fd=/www/sd%4\$s",
                    _address,
                    80,
                    remoteFile.filename,
                    remoteFile.getDirectory()
                )
            )
                .get().build()
            val call = client.newCall(request)
            var response: Response? = null
            var out: FileOutputStream? = null
            try {
                response = call.execute()
                if (!response.isSuccessful) {
                    val errorMessage = if (response != null) "Error downloading thumbnail: " + response.message else "Error downloading thumbnail"
                    Logger.getLogger(TAG).error(PhotoSyncApp.getLogInfo() + errorMessage)
                    return null
                }
                val ins = response.body!!.byteStream()
                out = FileOutputStream(thumbnailFile)
                val buf = ByteArray(4096)
                var len: Int
                while ((ins.read(buf).also { len = it }) != -1) {
                    out.write(buf, 0, len)
                    if (task != null) {
                        if (task.isCancelled) {
                            // Cancelling the call makes a later read of the body throw an
                            // IOException, which the catch below turns into null.
                            if (call != null) call.cancel()
                        }
                    }
                }
                out.close()
                if (response != null) response.close()
            } catch (e: IOException) {
                try {
                    out?.close()
                } catch (e2: IOException) {
                }
                thumbnailFile.delete()
                return null
            }

            // A cancel seen after the last read still discards the file.
            if (task != null) {
                if (task.isCancelled) {
                    thumbnailFile.delete()
                    return null
                }
            }
            if (thumbnailFile.length() == 0L) {
                thumbnailFile.delete()
                return null
            }
            val bitmap = BitmapUtil.decodeFile(thumbnailFile, 500, false)
            thumbnailFile.delete()
            return bitmap
        }
        return null
    }

    /**
     * Enqueues the GET and returns at once, so every listener call, progress included, comes from
     * OkHttp's callback thread. Each failure report is preceded by deleting tempfile, and success
     * is reported only after the stream is fully written and closed.
     */
    override fun downloadRemoteFileToTempfile(
        remotefile: RemoteFile,
        tempfile: File,
        listener: DownloadFileListener?,
        task: CoroutinesAsyncTask<*, *, *>?
    ) {
        val client = newClient()
        val request = Request.Builder().url(
            String.format(
                "http://%1\$s:%2\$d/cgi-bin/wifi_download?fn=%3\$s&fd=/www/sd%4\$s",
                _address,
                80,
                remotefile.filename,
                remotefile.getDirectory()
            )
        )
            .get().build()
        val downloadCall: Call = client.newCall(request)
        downloadCall.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                tempfile.delete()
                Logger.getLogger(TAG)
                    .error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(e, "Cannot download file: "))
                listener?.onFileDownloadFailure(remotefile, -1, PhotoSyncApp.getExceptionMessage(e, "Cannot download file: "))
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                if (!response.isSuccessful) {
                    val errorMessage = "Cannot download file: " + response.message
                    Logger.getLogger(TAG).error(PhotoSyncApp.getLogInfo() + errorMessage)
                    response.close()
                    tempfile.delete()
                    listener?.onFileDownloadFailure(remotefile, response.code, errorMessage)
                    return
                }
                val ins = response.body!!.byteStream()
                val out = FileOutputStream(tempfile)
                val buf = ByteArray(4096)
                var len: Int
                var totalSize: Long = 0
                try {
                    while ((ins.read(buf).also { len = it }) != -1) {
                        out.write(buf, 0, len)
                        // Progress is bytes written so far against remotefile.length, e.g. 8192 of
                        // 1,000,000 after two full 4096-byte reads.
                        totalSize += len.toLong()
                        if (task != null) {
                            if (task.isCancelled) {
                                // After cancel() the next read throws; the catch then skips its
                                // own failure report, so the check after the loop reports
                                // "Canceled" instead.
                                downloadCall.cancel()
                            } else {
                                listener?.onFileDownloadProgress(remotefile, totalSize, remotefile.length)
                            }
                        } else {
                            listener?.onFileDownloadProgress(remotefile, totalSize, remotefile.length)
                        }
                    }
                } catch (e: IOException) {
                    // Only a non-cancel error reports failure here and returns; the finally block
                    // closes out once more on the way.
                    if (task == null || !task.isCancelled) {
                        response.close()
                        out.close()
                        tempfile.delete()
                        listener?.onFileDownloadFailure(remotefile, -1, PhotoSyncApp.getExceptionMessage(e, "Cannot download file: "))
                        return
                    }
                } finally {
                    out.close()
                }
                // Reached after a clean end of stream or after a read that failed because of the
                // cancel.
                response.close()

                if (task != null) {
                    if (task.isCancelled) {
                        tempfile.delete()
                        listener?.onFileDownloadFailure(remotefile, -1, "Canceled")
                        return
                    }
                }

                // Success always carries status 200 and "success", whatever 2xx code the card
                // returned.
                listener?.onFileDownloadSuccess(remotefile, 200, "success")
            }
        })
    }

    override fun progressiveImageDownload(
        file: RemoteFile,
        loadLimit: Long,
        task: CoroutinesAsyncTask<*, *, *>?,
        listener: ProgressiveImageDownloadListener
    ) {
    }

    /**
     * Downloads the whole file to a .tmp temporary file. On success it runs
     * processFileForFullScreenPreview on that file and then forwards success with status 0;
     * failures and progress are passed on unchanged. When no temporary file can be obtained, no
     * listener method is called.
     */
    override fun createFullScreenPreview(
        remoteFile: RemoteFile,
        listener: CreateFullScreenPreviewListener?,
        task: CoroutinesAsyncTask<*, *, *>?
    ) {
        val tempfile = TemporaryDataManager.getTemporaryFile(".tmp")
        if (tempfile != null) {
            downloadRemoteFileToTempfile(remoteFile, tempfile, object : DownloadFileListener {
                override fun onFileDownloadSuccess(
                    f: RemoteFile,
                    statusCode: Int,
                    statusText: String
                ) {
                    // Runs on the download callback thread and finishes before the listener hears
                    // of success.
                    processFileForFullScreenPreview(remoteFile, tempfile)
                    listener?.onFileDownloadSuccess(remoteFile, 0, "success")
                }

                override fun onFileDownloadFailure(
                    f: RemoteFile,
                    statusCode: Int,
                    statusText: String
                ) {
                    listener?.onFileDownloadFailure(f, statusCode, statusText)
                }

                override fun onFileDownloadProgress(
                    f: RemoteFile,
                    downloaded: Long,
                    total: Long
                ) {
                    listener?.onFileDownloadProgress(f, downloaded, total)
                }
            }, task)
        }
    }

    interface CreateFolderListener {
        fun onCreateFolderSuccess(statusCode: Int, statusText: String?)

        fun onCreateFolderFailure(statusCode: Int, statusText: String?)
    }

    interface CompleteAuthenticationListener {
        fun onCompleteAuthenticationSuccess()

        fun onCompleteAuthenticationFailure(statusCode: Int, statusText: String?)
    }

    /**
     * Passes fileInfoForFile's results to the base-class listener without changing them.
     */
    override fun retrieveRemoteFileInfo(
        file: RemoteFile,
        listener: RemoteFileInfoListener?
    ) {
        fileInfoForFile(file, object : FileInfoForPathListener {
            override fun onFileInfoSuccess(file: RemoteFile) {
                listener?.onRemoteFileInfoSuccess(file)
            }

            override fun onFileInfoFailure(statusCode: Int, statusText: String) {
                listener?.onRemoteFileInfoFailure(statusCode, statusText)
            }
        })
    }

    interface FileInfoForPathListener {
        fun onFileInfoSuccess(file: RemoteFile)

        fun onFileInfoFailure(statusCode: Int, statusText: String)
    }

    /**
     * Blocks like loadDirectory until an address is known, then posts GET_FILE_INFO
     * asynchronously. A missing address is reported at once on the caller's thread; every other
     * result arrives on OkHttp's callback thread.
     */
    fun fileInfoForFile(
        file: RemoteFile,
        listener: FileInfoForPathListener?
    ) {
        val latch = CountDownLatch(1)
        getAddress(object : AddressListener {
            override fun onAddressResult(address: String?) {
                latch.countDown()
            }
        })
        try {
            latch.await()
        } catch (ex: InterruptedException) {
        }
        try {
            if (_address!!.length == 0) {
                listener?.onFileInfoFailure(1, "Error detecting Transcend card")
            } else {
                val client = newClient()
                val formBody: RequestBody =
                    ByteArray(0).toRequestBody("text/plain".toMediaType())
                val request =
                    Request.Builder().url(fileInfoBaseURL + fixPath(file.fullpath, false))
                        .post(formBody).build()

                client.newCall(request).enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        Logger.getLogger(TAG).error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(e, "Cannot get file info: "))
                        listener?.onFileInfoFailure(1, PhotoSyncApp.getExceptionMessage(e, "Cannot get file info: "))
                    }

                    @Throws(IOException::class)
                    override fun onResponse(call: Call, response: Response) {
                        if (response.isSuccessful) {
                            val strResponse = response.body!!.string()
                            response.close()
                            try {
                                var line: String?
                                val reader = BufferedReader(StringReader(strResponse))
                                // Each reply line is read as key: value, where the key is the text
                                // before the first colon and the value is everything after it. A
                                // line "Time: 10:20:30" thus gives key "Time" and value
                                // "10:20:30", and lines without a colon are skipped. The file must
                                // be a TranscendFile, since the pairs are stored on it through
                                // setFileInfo.
                                while ((reader.readLine().also { line = it }) != null) {
                                    val pair =
                                        line!!.split(":").toTypedArray()
                                    if (pair.size >= 2) {
                                        (file as TranscendFile).setFileInfo(
                                            pair[0].trim { it <= ' ' },
                                            line!!.substring(pair[0].length + 1).trim { it <= ' ' })
                                    }
                                }

                                listener?.onFileInfoSuccess(file)
                            } catch (e: IOException) {
                                val message = e.message ?: "Error retrieving file info"
                                listener?.onFileInfoFailure(1, message)
                            }
                        } else {
                            Logger.getLogger(TAG).error(PhotoSyncApp.getLogInfo() + response.message)
                            listener?.onFileInfoFailure(1, response.message)
                        }
                    }
                })
            }
        } catch (e: Exception) {
            listener?.onFileInfoFailure(1, PhotoSyncApp.getExceptionMessage(e, ""))
        }
    }

    override fun disconnect() {
    }

    override fun cancel() {
        _cancel = true
    }

    override fun deleteRemoteFile(
        file: RemoteFile,
        listener: DeleteFileListener?
    ) {
    }

    companion object {
        val TAG: String = "TranscendRESTClient"
        /**
         * Returns one shared client so the cached address lasts between callers; the first call
         * creates it, and each later call with non-null settings replaces its settings through
         * initWithSettings. Null settings leave an existing instance unchanged.
         */
        fun getInstance(settings: ServiceConfiguration?): TranscendRESTClient {
            if (_client == null) {
                if (settings != null) _client = TranscendRESTClient(settings) else _client =
                    TranscendRESTClient()
            } else {
                if (settings != null) _client?.initWithSettings(settings)
            }

            return _client!!
        }

        /**
         * UDP port used both to bind the discovery socket and as the broadcast destination.
         */
        private const val DISCOVERY_PORT = 55777
        private const val TIMEOUT_MS = 500
        private var _client: TranscendRESTClient? = null
    }
}
