/*
 * Copies the content behind a Uri into a local file on a background thread and reports the result
 * to a listener. doInBackground first asks the content resolver for a name, then streams the
 * content into targetPath while counting bytes in size. onPostExecute runs after that work and
 * reads the fields it set (downloadComplete, errorString, filename, size) to choose between the
 * success and error callbacks. onCancelled deletes whatever partial file was written.
 */
package com.elsavo.photosync

import android.net.Uri
import android.os.AsyncTask
import com.elsavo.photosync.administration.TemporaryDataManager
import java.io.File
import java.io.FileOutputStream
import java.util.regex.Pattern
import org.apache.log4j.Logger

class DownloadUriTask : AsyncTask<Void, Void, Void> {

    companion object {
        private const val TAG = "DownloadUriTask"
        /**
         * Captures the quoted name in an attachment header, e.g. attachment; filename="a.jpg"
         * yields a.jpg, and an unquoted name does not match.
         */
        private val CONTENT_DISPOSITION_PATTERN =
                Pattern.compile("attachment;\\s*filename\\s*=\\s*\"([^\"]*)\"")
    }

    private var uri: Uri
    private var targetPath: String
    private var listener: DownloadAsyncListener? = null
    private var errorString: String? = null
    /**
     * Set only after every byte is copied and both streams are closed; any exception before that
     * leaves it false.
     */
    private var downloadComplete = false
    private var mimetype: String = ""
    private var filename: String? = null
    /**
     * Running byte total, e.g. a 4096-byte read followed by a 1000-byte read gives 5096.
     */
    private var size = 0L

    constructor(uri: Uri, targetPath: String, listener: DownloadAsyncListener?) : super() {
        this.uri = uri
        this.targetPath = targetPath
        this.listener = listener
    }

    constructor(uri: Uri, listener: DownloadAsyncListener?) : super() {
        this.uri = uri
        // The !! throws at construction if TemporaryDataManager returns null, so the task never
        // runs without a target file.
        targetPath = TemporaryDataManager.getTemporaryFile(".tmp")!!.absolutePath
        this.listener = listener
    }

    override fun onCancelled() {
        // Removes partial output so a cancelled copy leaves no file at targetPath.
        val destinationFile = File(targetPath)
        if (destinationFile.exists()) {
            destinationFile.delete()
        }
        super.onCancelled()
    }

    override fun doInBackground(vararg params: Void?): Void? {

        // First, attempt to get the filename from Content Resolver
        try {
            var projection = arrayListOf<String>()
            projection.add("media_type")
            projection.add("title")
            projection.add("_display_name")
            projection.add("_id")
            projection.add("_data")
            // The !! turns a null cursor into an exception caught below, so the copy still runs
            // and falls back to the default name.
            val cursor = PhotoSyncApp.appContext.getContentResolver().query(
                uri,  // Uri
                projection.toTypedArray(),  // Projection
                null,  // Selection
                null,  // Selection args
                null
            )!! // Sort order
            try {
            if (cursor.moveToFirst()) {

                // Retrieve filename
                val displayNameColIndex = cursor.getColumnIndex("_display_name")
                // Names are tried in order: _display_name, then _data, then title. If getString
                // throws, the outer catch logs it and filename keeps whatever value it had.
                filename = cursor.getString(displayNameColIndex)

                // If the name was not in the display name, try in "data"
                if (filename == null) {
                    val dataColIndex = cursor.getColumnIndex("_data")
                    filename = cursor.getString(dataColIndex)
                }

                // If the name was not in the display name, try in "title"
                if (filename == null) {
                    val mediaTitleColIndex = cursor.getColumnIndex("title")
                    filename = cursor.getString(mediaTitleColIndex)
                }

            }
            } finally {
                PhotoSyncApp.closeQuietly(cursor)
            }
        } catch (e: Exception) {
            Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(e, "Error trying to get name of shared file: "))
        }

        try {
            if (filename == null) {
                // Default name, so the filename!! in onPostExecute has a value whenever the copy
                // succeeds.
                filename = "img.jpg"
            }
            val inputStream = PhotoSyncApp.appContext.getContentResolver().openInputStream(uri)
            try {
            val destinationFile = File(targetPath)
            if (destinationFile.exists()) {
                destinationFile.delete()
            }
            val outputStream = FileOutputStream(targetPath)
            try {

            val buf = ByteArray(4096)
            var len: Int
            // The !! makes a null stream from openInputStream throw; that lands in the catch below
            // and is reported as an error. The output stream is closed before the input stream.
            while (inputStream!!.read(buf).also { len = it } != -1) {
                outputStream.write(buf, 0, len)
                size += len
            }
            outputStream.flush()
            } finally {
                outputStream.close()
            }
            } finally {
                inputStream?.close()
            }
            downloadComplete = true
        } catch (e: Exception) {
            // An exception without a message is reported as the generic "Download error" and is
            // not logged.
            if (e.message != null) {
                Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + e.message)
                errorString = e.message
            } else {
                errorString = "Download error"
            }
        }
        return null
    }

    override fun onPostExecute(result: Void?) {
        val destinationFile = File(targetPath)
        // Success needs all three checks: the completion flag, an existing file and a length above
        // zero. A zero-byte copy is therefore reported as an error.
        if (downloadComplete && destinationFile.exists() && destinationFile.length() > 0) {
            listener?.downloadCompletedWithSuccess(targetPath, mimetype, filename!!, size)
        } else {
            listener?.downloadStoppedWithError(errorString ?: "Download error")
        }
        super.onPostExecute(result)
    }

    /**
     * Returns the quoted file name from a Content-Disposition value, or null when the pattern
     * finds no match, e.g. a plain "inline" gives null.
     */
    private fun parseContentDisposition(contentDisposition: String): String? {
        try {
            val m = CONTENT_DISPOSITION_PATTERN.matcher(contentDisposition)
            if (m.find()) {
                return m.group(1)
            }
        } catch (e: IllegalStateException) {
            // This function is defined as returning null when it can't parse the header
        }
        return null
    }

}
