/*
 * Talks to a camera card's HTTP server at the fixed host flashair.local. on the configured port.
 * It lists a remote directory through command.cgi and fetches file bytes by path to build
 * thumbnails, full-screen previews and temp-file downloads. One shared instance lives in the
 * companion object, and its serviceConfiguration must be set before any request, because every URL
 * reads the port through a non-null assertion. Listing and thumbnail reads block the caller, while
 * the full download is queued with OkHttp and reports through listener callbacks, which
 * createFullScreenPreview wraps.
 */
package com.elsavo.photosync.services.flashair

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.util.Size
import com.elsavo.background.CoroutinesAsyncTask
import com.elsavo.photosync.BitmapUtil
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.toInputStream
import com.elsavo.photosync.administration.TemporaryDataManager
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.services.RemoteDirectoryLoadException
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.StringReader
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.GregorianCalendar
import java.util.TimeZone
import java.util.regex.Pattern
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.apache.log4j.Logger

class FlashairRESTClient : AbstractPhotoSyncTransferClient {

    companion object {
        /**
         * Holds the shared instance, which getInstance creates on first use; nothing in this class
         * clears it.
         */
        private var _client: FlashairRESTClient? = null
        val TAG = "FlashairRESTClient"

        /**
         * The first call constructs the client, with the settings if they are given. Later calls
         * reuse that instance and re-apply only non-null settings, so passing null keeps the
         * configuration already in place.
         */
        fun getInstance(settings: ServiceConfiguration?): FlashairRESTClient {
            if (_client == null) {
                if (settings != null) {
                    _client = FlashairRESTClient(settings)
                } else {
                    _client = FlashairRESTClient()
                }
            } else {
                if (settings!= null) {
                    _client?.initWithSettings(settings)
                }
            }
            return _client!!
        }
    }

    constructor() : super() {

    }

    /**
     * Goes through initWithSettings so that construction and later getInstance updates store
     * settings the same way.
     */
    constructor(settings: ServiceConfiguration) : super(settings) {
        initWithSettings(settings)
    }

    protected fun initWithSettings(settings: ServiceConfiguration) {
        this.serviceConfiguration = settings
    }

    /**
     * Builds a slash-normalised absolute path. For example, "DCIM\\100" with isDir true becomes
     * "/DCIM\\100/", then "/DCIM/100/" after each run of slashes or backslashes collapses to one,
     * then "/DCIM/100" once the trailing slash is dropped. An empty path gives "/" for a directory
     * and "" otherwise.
     */
    protected fun fixPath(localpath: String, isDir: Boolean): String {
        @SuppressLint("DefaultLocale") var fixed = String.format(
            "%1\$s%2\$s",
            if (localpath.isNotEmpty()) "/$localpath" else "",
            if (isDir) "/" else ""
        )
        fixed = fixed.replace("[\\\\/]+".toRegex(), "/")
        if (fixed.endsWith("/")) {
            fixed = fixed.substring(0, fixed.length - 1)
        }
        if (isDir && fixed.isEmpty()) {
            fixed = "/"
        }
        return fixed
    }

    /**
     * Command endpoint URL; reading it throws if serviceConfiguration is still null.
     */
    protected val baseURL: String
        get() = String.format(
            "http://%1\$s:%2\$d/command.cgi",
            "flashair.local.",
            this.serviceConfiguration!!.port
        )

    /**
     * Decodes packed FAT fields. The date holds bits 15-9 as years since 1980, 8-5 as month and
     * 4-0 as day; the time holds 15-11 as hour, 10-5 as minute and 4-0 as seconds/2. For example,
     * date 23150 gives year offset 45, month 3 (stored as Calendar index 2) and day 14, and time
     * 21450 gives 10:30:20.
     */
    protected fun parseFATDate(FATDate: Int, FATTime: Int): Date {
        val cal = GregorianCalendar()
        // Calendar months are zero-based, hence the - 1, and FAT stores seconds in two-second
        // steps, hence the * 2.
        cal[(FATDate and 0xfe00 shr 9) + 1980, (FATDate and 0x01e0 shr 5) - 1, FATDate and 0x001f, FATTime and 0xf800 shr 11, FATTime and 0x07e0 shr 5] =
            (FATTime and 0x001f) * 2
        var date = cal.time

        // Formats the device-local instant as UTC wall-clock text, then parses that text back in
        // the device zone. The returned Date therefore reads, locally, what the card time reads in
        // UTC. On a UTC+2 device, a card time of 12:00 comes back showing 10:00.
        val dst = SimpleDateFormat("dd-MM-yyyy HH:mm:ss")
        dst.timeZone = TimeZone.getTimeZone("UTC")

        val df = SimpleDateFormat("dd-MM-yyyy HH:mm:ss")
        var newDate: Date?
        try {
            // get new date/time in UTC
            newDate = df.parse(dst.format(date))

            date = newDate
        } catch (e: ParseException) {
            // parse exception will always return the unformatted date (in the device's time)
        }

        return date
    }

    /**
     * Synchronously fetches the listing for one directory and keeps only non-hidden directories,
     * images and videos. A non-2xx reply throws with the HTTP code and message, and an IOException
     * throws with code "-1".
     */
    @Throws(RemoteDirectoryLoadException::class)
    fun loadDirectory(localpath: String): ArrayList<RemoteFile> {
        val fileList = ArrayList<RemoteFile>()
        val validFileArray = ArrayList<RemoteFile>()

        val client = newClient()

        val url = HttpUrl.Builder()
            .scheme("http")
            .host("flashair.local.")
            .port(this.serviceConfiguration!!.port)
            .addPathSegment("command.cgi")
            .addQueryParameter("op", "100")
            .addQueryParameter("DIR", fixPath(localpath, true))
            .build()

        val request = Request.Builder()
            .url(url.toUrl())
            .get()
            .build()

        val call = client.newCall(request)

        try {
            val response = call.execute()

            if (!response.isSuccessful) {
                response.close()
                throw RemoteDirectoryLoadException(response.code.toString(), response.message)
            }

            // Reads the whole listing into memory and splits it into lines; only lines containing
            // a comma are treated as entries.
            val listResponse = response.body!!.string()
            val bufReader = BufferedReader(StringReader(listResponse))
            var row: String?

            while ((bufReader.readLine().also { row = it }) != null) {
                // Only process file listing rows
                if (row!!.contains(",")) {
                    // The reluctant groups split on the first five commas, and matches() forces
                    // the sixth group to take the rest of the row. For example,
                    // "/DCIM,100,0,16,23150,21450" yields folder "/DCIM", name "100", size 0,
                    // attributes 16 and the FAT date and time above.
                    val pattern =
                        Pattern.compile("(.*?),(.*?),(.*?),(.*?),(.*?),(.*?)")
                    val matcher = pattern.matcher(row)
                    if (matcher.matches()) {
                        val folder = matcher.group(1)
                        val filename = matcher.group(2)
                        val filesize = matcher.group(3).toLong()
                        val attributes = matcher.group(4).toInt()
                        val FATDate = matcher.group(5).toInt()
                        val FATTime = matcher.group(6).toInt()

                        val modDate = parseFATDate(FATDate, FATTime)

                        // 0x10 is the FAT directory attribute bit, so attributes 16 marks a folder
                        // and 32 does not.
                        val isDir = (attributes and 0x10) > 0
                        val currentFile = FlashairFile(folder, filename, filesize, isDir, modDate)

                        // Directories pass even when they are not media, so the caller can keep
                        // navigating into them.
                        if ((currentFile.isDirectory || currentFile.isImage() || currentFile.isVideo()) && !currentFile.isHidden()) {
                            fileList.add(currentFile)
                        }
                    }
                }
            }
            response.close()

            // Every kept entry gets sequence 0 before it is returned.
            for (file in fileList) {
                file.sequence = 0
                validFileArray.add(file)
            }
        } catch (e: IOException) {
            val message = PhotoSyncApp.getExceptionMessage(e, "Cannot load directory: ")
            throw RemoteDirectoryLoadException("-1", message)
        }

        return validFileArray
    }

    /**
     * Requests the whole file by its full path and lets BitmapUtil.findEmbeddedImage scan the
     * stream for an embedded image. The result is re-encoded as a stream. A non-2xx reply, a
     * missing body, no image found or an IOException all yield null.
     */
    override fun asThumbnailInputStream(file: RemoteFile, size: Size): InputStream? {
        val client = newClient()
        val request = Request.Builder()
            .url(String.format("http://%1\$s:%2\$d%3\$s", "flashair.local.", this.serviceConfiguration!!.port, file.fullpath))
            .get()
            .build()

        val call = client.newCall(request)
        try {
            val response = call.execute()
            if (!response.isSuccessful) {
                var message = "Error downloading thumbnail"
                if (response != null) {
                    message += ": " + response.message
                }
                Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + message)
                response.close()
                return null
            }
            val bis = response.body?.byteStream() ?: return null
            // The response is closed in finally so the connection is released whether or not the
            // scan succeeds.
            val bitmap = try { BitmapUtil.findEmbeddedImage(bis) } finally { response.close() }
            bitmap?.let {
                return it.toInputStream()
            }
        } catch (e: IOException) {
        }
        return null
    }

    /**
     * Copies roughly the first 64 KiB of the file to a temporary JPEG and tries to get a preview
     * from that partial copy. If nothing decodes and PhotoSyncApp.isWifi is true, it falls back to
     * generateThumbnail, which downloads the whole file.
     */
    override fun readExifThumbnail(
        remoteFile: RemoteFile,
        task: CoroutinesAsyncTask<*, *, *>?
    ): Bitmap? {
        if (task?.isCancelled == true) {
            return null
        }

        // Bytes fetched from the start of the file to find the embedded thumbnail
        val EXIF_READ_LIMIT = 64 * 1024
        val smallFile = TemporaryDataManager.getTemporaryFile("jpg")

        val client = newClient()
        val request = Request.Builder()
            .url(String.format("http://%1\$s:%2\$d%3\$s", "flashair.local.", this.serviceConfiguration!!.port, remoteFile.fullpath))
            .get()
            .build()

        val call = client.newCall(request)
        try {
            val response = call.execute()
            if (!response.isSuccessful) {
                var message = "Error downloading thumbnail"
                if (response != null) {
                    message += ": " + response.message
                }
                Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + message)
                response.close()
                smallFile?.delete()
                return null
            }
            val bis = response.body!!.byteStream()
            var writer: FileOutputStream? = null
            try {
                writer = FileOutputStream(smallFile)
                var bytesWritten = 0
                if (bis != null) {
                    val data = ByteArray(4096)
                    var bytesToWrite = 0
                    // The limit is checked before each write, so the copy can exceed it by up to
                    // one 4096-byte chunk; sixteen full chunks reach exactly 65536 bytes, and the
                    // next read stops the loop. An interrupted thread also stops it early.
                    while ((bis.read(data).also { bytesToWrite = it }) != -1) {
                        if (Thread.currentThread().isInterrupted || bytesWritten >= EXIF_READ_LIMIT) {
                            break
                        }
                        // After cancellation the loop keeps reading but writes nothing more, and
                        // the check after the loop then deletes the file.
                        if (task?.isCancelled == true) {
                            continue
                        }
                        bytesWritten += bytesToWrite
                        writer.write(data, 0, bytesToWrite)
                    }
                }
            } catch (e: IOException) {
                Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(e, "Error reading EXIF thumbnail for " + request.url + ": "))
            } catch (e: NullPointerException) {
                Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(e, "Error reading EXIF thumbnail for " + request.url + ": "))
            } finally {
                try {
                    bis.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
                try {
                    writer?.close()
                } catch (e: IOException) {
                }
                response.close()
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        // getTemporaryFile may return null, in which case there is nothing to decode and null is
        // returned.
        if (smallFile != null) {
            if (task?.isCancelled == true || smallFile.length() == 0L) {
                smallFile.delete()
                return null
            }
            // A copy below the read limit is the whole file and is decoded directly at 500.
            if (smallFile.length() < EXIF_READ_LIMIT) {
                val exifThumb = BitmapUtil.decodeFile(smallFile, 500, false)
                smallFile.delete()
                return exifThumb
            }
            // A copy at or above the limit is probably truncated, so it is handed to
            // BitmapUtil.progressiveImage, which works from the partial bytes.
            var fis: FileInputStream? = null
            val bitmap: Bitmap?
            try {
                fis = FileInputStream(smallFile)
                bitmap = BitmapUtil.progressiveImage(fis)
                fis.close()
                smallFile.delete()
                return if (bitmap == null && PhotoSyncApp.isWifi) {
                    return generateThumbnail(remoteFile, task)
                } else {
                    bitmap
                }
            } catch (e: FileNotFoundException) {
                smallFile.delete()
            } catch (e: IOException) {
                smallFile.delete()
            }
        }

        return null
    }

    /**
     * Downloads the entire file into a temporary JPEG and decodes it with BitmapUtil.decodeFile at
     * 500. Cancellation, an HTTP error or an empty file returns null, and the temporary file is
     * deleted on the decode and cancellation paths.
     */
    fun generateThumbnail(remoteFile: RemoteFile, task: CoroutinesAsyncTask<*, *, *>?): Bitmap? {
        var bitmap: Bitmap? = null
        if (task?.isCancelled == true) {
            return null
        }
        val thumbnail = TemporaryDataManager.getTemporaryFile("jpg")


        val client = newClient()
        val request = Request.Builder()
            .url(String.format("http://%1\$s:%2\$d%3\$s", "flashair.local.", this.serviceConfiguration!!.port, remoteFile.fullpath))
            .get()
            .build()

        val call = client.newCall(request)
        try {
            val response = call.execute()
            if (!response.isSuccessful) {
                var message = "Error downloading thumbnail"
                if (response != null) {
                    message += ": " + response.message
                }
                Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + message)
                response.close()
                return null
            }
            val bis = response.body!!.byteStream()
            var writer: FileOutputStream? = null
            try {
                writer = FileOutputStream(thumbnail)
                val data = ByteArray(4096)
                var bytesToWrite = 0
                while ((bis.read(data).also { bytesToWrite = it }) != -1) {
                    writer.write(data, 0, bytesToWrite)
                    // Cancelling the call makes the next read throw IOException. That exception is
                    // caught and printed by the outer handler, and the cancellation check below
                    // then discards the partial file.
                    if (task?.isCancelled == true) {
                        if (call != null) {
                            call.cancel()
                        }
                    }
                }
            } finally {
                writer?.close()
                response.close()
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        if (thumbnail != null) {
            if (task?.isCancelled == true || thumbnail.length() == 0L) {
                thumbnail.delete()
            } else {
                bitmap = BitmapUtil.decodeFile(thumbnail, 500, false)
                thumbnail.delete()
            }
            return bitmap
        }
        return null
    }

    /**
     * Returns immediately; OkHttp runs the request on its own thread and calls the callbacks
     * there. Transport failures report -1, HTTP errors report the response code, and success
     * reports 200. The temp file is deleted on transport, read and cancellation failures.
     */
    override fun downloadRemoteFileToTempfile(
        remotefile: RemoteFile,
        tempfile: File,
        listener: DownloadFileListener?,
        task: CoroutinesAsyncTask<*, *, *>?
    ) {

        val client = newClient()
        val request = Request.Builder()
            .url(String.format("http://%1\$s:%2\$d%3\$s", "flashair.local.", this.serviceConfiguration!!.port, remotefile.fullpath))
            .get()
            .build()

        val downloadCall = client.newCall(request)

        downloadCall.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                tempfile.delete()
                Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(e, "Cannot download file: "))
                listener?.onFileDownloadFailure(remotefile, -1, PhotoSyncApp.getExceptionMessage(e, "Cannot download file: "))
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                if (!response.isSuccessful) {
                    val message = "Cannot download file: " + response.message
                    Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + message)
                    response.close()
                    listener?.onFileDownloadFailure(remotefile, response.code, message)
                    return
                }

                val bis = response.body!!.byteStream()
                val writer = FileOutputStream(tempfile)
                val data = ByteArray(4096)
                var bytesWritten = 0L
                var bytesToWrite = 0
                var readError: IOException? = null
                try {
                    while ((bis.read(data).also { bytesToWrite = it }) != -1) {
                        writer.write(data, 0, bytesToWrite)
                        bytesWritten += bytesToWrite.toLong()
                        // Cancelling here makes the following read fail, so the loop ends through
                        // the IOException handler rather than at end of stream.
                        if (task?.isCancelled == true) {
                            if (downloadCall != null) {
                                downloadCall.cancel()
                            }
                        } else {
                            listener?.onFileDownloadProgress(remotefile, bytesWritten, remotefile.length)
                        }
                    }
                } catch (e: IOException) {
                    readError = e
                } finally {
                    writer.close()
                    response.close()
                }

                // The cancellation check comes before the readError check because a cancelled call
                // also leaves a read error; this order reports "Canceled" instead of a generic
                // download failure.
                if (task?.isCancelled == true) {
                    tempfile.delete()
                    listener?.onFileDownloadFailure(remotefile, -1, "Canceled")
                } else if (readError != null) {
                    tempfile.delete()
                    val message = PhotoSyncApp.getExceptionMessage(readError, "Cannot download file: ")
                    Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + message)
                    listener?.onFileDownloadFailure(remotefile, -1, message)
                } else {
                    listener?.onFileDownloadSuccess(remotefile, 200, "success")
                }
            }
        })
    }

    /**
     * Downloads the file into a fresh temporary file, runs processFileForFullScreenPreview on it
     * and then forwards the outcome to the listener. Progress and failure callbacks are passed
     * through unchanged.
     */
    override fun createFullScreenPreview(
        remoteFile: RemoteFile,
        listener: CreateFullScreenPreviewListener?,
        task: CoroutinesAsyncTask<*, *, *>?
    ) {
        val tempfile = TemporaryDataManager.getTemporaryFile(".tmp")
        // If no temporary file can be created, nothing is downloaded and the listener is never
        // called.
        tempfile?.let {
            downloadRemoteFileToTempfile(remoteFile, it, object : AbstractPhotoSyncTransferClient.DownloadFileListener {
                    override fun onFileDownloadSuccess(f: RemoteFile, statusCode: Int, statusText: String) {
                        // Processing finishes before success is reported, and success is always
                        // reported with status 0 rather than the download's 200.
                        processFileForFullScreenPreview(remoteFile, it)
                        listener?.onFileDownloadSuccess(remoteFile, 0, "success")
                    }

                    override fun onFileDownloadFailure(f: RemoteFile, statusCode: Int, statusText: String) {
                        listener?.onFileDownloadFailure(f, statusCode, statusText)
                    }

                    override fun onFileDownloadProgress(f: RemoteFile, bytesWritten: Long, bytesTotal: Long) {
                        listener?.onFileDownloadProgress(f, bytesWritten, bytesTotal)
                        }
            },
                task
            )
        }
    }

    override fun progressiveImageDownload(
        file: RemoteFile,
        loadLimit: Long,
        task: CoroutinesAsyncTask<*, *, *>?,
        listener: ProgressiveImageDownloadListener
    ) {

    }


    override fun deleteRemoteFile(
        file: RemoteFile,
        listener: DeleteFileListener?
    ) {

    }

    override fun disconnect() {

    }

    override fun cancel() {
    }
}
