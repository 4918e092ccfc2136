/*
 * Provides the shared base for photo-transfer service clients: subclasses implement the abstract
 * download, preview, delete, EXIF-thumbnail and cancel operations, while this class supplies
 * OkHttp clients, a per-service JSON cache, preference access, temp-file copying and date
 * formatting. Results travel back through the nested listener interfaces instead of return values.
 * The identifier-keyed cache methods build keys from an identifier plus serviceConfiguration's id,
 * and act only after enableCaching. serviceConfiguration must therefore be set, through the second
 * constructor or the field, before caching, saveSettings or the one-argument getStringPreference
 * run. A downloaded temp file is handed to processFileForFullScreenPreview, which decrypts it or
 * turns it into a cached full-screen preview.
 */
package com.elsavo.photosync.services

import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.AsyncTask
import android.util.Size

import com.google.common.reflect.TypeToken
import com.iainconnor.objectcache.CacheManager
import com.elsavo.background.CoroutinesAsyncTask
import com.elsavo.extensions.fileExtension
import com.elsavo.extensions.filenameWithoutExtension
import com.elsavo.photosync.BitmapUtil
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.administration.TemporaryDataManager
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.encryption.TBAssetEncryptorDecryptor
import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.media.RemoteFilePreviewCache
import com.elsavo.photosync.media.RemoteInputStreamManager
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.util.FileUtil

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.BlockingQueue
import java.util.concurrent.Executor
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

import okhttp3.OkHttpClient

import okio.buffer
import okio.sink
import okio.source

import org.apache.log4j.Logger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

abstract class AbstractPhotoSyncTransferClient {
    /**
     * Defaults to the platform AsyncTask shared pool. It is a public var, so a caller can swap in
     * another executor for remote downloads.
     */
    var remoteDownloadThreadPoolExecutor: Executor = AsyncTask.THREAD_POOL_EXECUTOR

    // Keeps track of running threads by their id
    private val threads = HashMap<Long, Thread>() // id => Thread

    /**
     * Gates cacheJSON, clearCache(identifier), getCachedJSONObject and getCachedJSONArray. The
     * raw-key helpers getCachedJSONObjectForKey and clearChachedJSONObjectForKey ignore it.
     */
    protected var caching = false

    /**
     * Scopes on the IO, Default and Main dispatchers, for subclasses to launch network work, CPU
     * work and UI callbacks.
     */
    protected val networkScope = CoroutineScope(Dispatchers.IO)
    protected val defaultScope = CoroutineScope(Dispatchers.Default)
    protected val uiScope = CoroutineScope(Dispatchers.Main)

    /**
     * Null after the no-argument constructor. Code that dereferences it with !! throws until it is
     * assigned.
     */
    @JvmField
    var serviceConfiguration: ServiceConfiguration? = null

    constructor() {

    }

    constructor(settings: ServiceConfiguration) {
        this.serviceConfiguration = settings
    }

    fun enableCaching() {
        caching = true
    }

    fun disableCaching() {
        caching = false
    }

    fun usesCaching(): Boolean {
        return caching
    }

    /**
     * No-op by default. It is distinct from clearCache(identifier), which removes a single cached
     * entry.
     */
    open fun clearCache() {

    }

    interface OAuthAuthorizationListener {
        fun onReceivedAuthorizationURL(url: String)
        fun onReceiveAuthrorizationURLFailed(statusCode: Int, statusText: String)
    }

    interface OAuthAccessTokenListener {
        fun onReceivedAccessToken()
        fun onReceivedAccessTokenFailed(statusCode: Int, statusText: String)
    }

    /**
     * Uses 20 s connect and write timeouts and a longer 120 s read timeout for slow transfers, and
     * retries on connection failure.
     */
    fun newClient(): OkHttpClient {
        return OkHttpClient.Builder().connectTimeout(20, TimeUnit.SECONDS).writeTimeout(20, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS).retryOnConnectionFailure(true).build()
    }

    /**
     * Same timeouts as newClient, but 3xx responses, including HTTP-to-HTTPS hops, are returned to
     * the caller instead of being followed. This lets a service read a redirect's Location itself.
     */
    fun newClientWithoutRedirects(): OkHttpClient {
        return OkHttpClient.Builder().connectTimeout(20, TimeUnit.SECONDS).writeTimeout(20, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS).retryOnConnectionFailure(true).followRedirects(false)
            .followSslRedirects(false).build()
    }

    @Throws(IOException::class)
    protected open fun copyToFile(inputStream: InputStream, outputFile: File) {
        // Both okio wrappers are closed by the nested use blocks, so inputStream is closed here
        // even though the caller opened it.
        val source = inputStream.source()
        val sink = outputFile.sink()
        source.buffer().use { source ->
            sink.buffer().use { sink ->
                sink.writeAll(source) // Copy all bytes from source to sink
            }
        }
    }

    /**
     * The Z pattern gives offsets without a colon, for example -0530. toRFC3339 reformats that
     * part.
     */
    private val rfc3339 = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US)
    private val rfc1123 = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US)

    /**
     * Reads the exact key given, with no service-id suffix and regardless of caching. Returns null
     * if there is no cache manager, no entry, or the stored text is not a JSON object.
     */
    protected fun getCachedJSONObjectForKey(key: String?): JSONObject? {
        val type = object : TypeToken<String>() {

        }.type
        PhotoSyncApp.cacheManager?.let { cacheManager ->
            cacheManager.get<String>(key, String::class.java!!, type)?.let { json ->
                try {
                    return JSONObject(json)
                } catch (e: JSONException) {
                    return null
                }

            }
        }
        return null
    }

    // Add a thread (and its id)
    fun addThread(th: Thread) {
        // Keyed by Thread.id, so adding the same thread twice keeps a single entry.
        threads[th.id] = th
    }

    // Remove a thread
    fun removeThread(th: Thread) {
        threads.remove(th.id)
    }

    fun getThread(id: Long): Thread? {
        return threads[id]
    }

    /**
     * Removes the entry under the raw key, the counterpart of getCachedJSONObjectForKey.
     */
    protected fun clearChachedJSONObjectForKey(key: String?) {
        PhotoSyncApp.cacheManager?.let { cacheManager ->
            cacheManager.unset(key)
        }
    }

    /**
     * Null identifier or json is ignored. Entries are stored under "identifier-serviceId", for
     * example identifier "albums" and id 7 give "albums-7", and expire after three times the
     * library's one-minute expiry.
     */
    fun cacheJSON(identifier: String?, json: String?) {
        if (json == null || identifier == null) {
            return
        }
        if (caching) {
            PhotoSyncApp.cacheManager?.let { cacheManager ->
                val key = String.format("%1\$s-%2\$d", identifier, this.serviceConfiguration!!.id)
                cacheManager.put(
                    key,
                    json.toString(),
                    CacheManager.ExpiryTimes.ONE_MINUTE.asSeconds() * 3,
                    false
                )
            }
        }
    }

    /**
     * Copies a content URI's bytes into a new ".tmp" file through a 1 MiB buffer and returns it.
     * Returns null when the URI is null, the stream cannot be opened, or reading or writing fails.
     */
    protected fun copyUriToTempFile(uri: Uri?): File? {
        try {
            val cr = PhotoSyncApp.contentResolver
            // A null uri makes this throw NullPointerException, which the outer catch logs before
            // the method returns null.
            val inputStream = cr.openInputStream(uri!!)
            val tempFile = TemporaryDataManager.getTemporaryFile(".tmp")
            try {
                inputStream!!.use { input ->
                    FileOutputStream(tempFile).use { outStream ->
                        val data = ByteArray(1024 * 1024)
                        var count = input.read(data)
                        while (count != -1) {
                            outStream.write(data, 0, count)
                            count = input.read(data)
                        }
                    }
                }
            } catch (e: Exception) {
                // A partly written temp file is removed before rethrowing, so failures leave no
                // stray file behind.
                tempFile?.delete()
                throw e
            }
            return tempFile
        } catch (e: FileNotFoundException) {
            Logger.getLogger(TAG)
                .error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(e, "Error copying shared file: "))
        } catch (e: IOException) {
            Logger.getLogger(TAG)
                .error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(e, "Error copying shared file: "))
        } catch (e: NullPointerException) {
            Logger.getLogger(TAG)
                .error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(e, "Error copying shared file: "))
        }

        return null
    }

    interface JSONObjectResponseListener {
        fun onJSONObjectResponseSuccess(response: JSONObject)
        fun onJSONObjectResponseFailure(statusCode: Int, statusText: String)
    }

    /**
     * Builds the same "identifier-serviceId" key as cacheJSON. A null identifier becomes the text
     * "null" in the key.
     */
    fun clearCache(identifier: String?) {
        if (caching) {
            PhotoSyncApp.cacheManager?.let { cacheManager ->
                val key = String.format("%1\$s-%2\$d", identifier, this.serviceConfiguration!!.id)
                cacheManager.unset(key)
            }
        }
    }

    /**
     * Returns null whenever caching is off, so callers fall back to a network request. A stored
     * value that fails to parse as a JSON object also yields null.
     */
    fun getCachedJSONObject(identifier: String?): JSONObject? {
        if (!caching) {
            return null
        }

        val type = object : TypeToken<String>() {

        }.type
        PhotoSyncApp.cacheManager?.let { cacheManager ->
            val key = String.format("%1\$s-%2\$d", identifier, this.serviceConfiguration!!.id)
            cacheManager.get<String>(key!!, String::class.java!!, type)?.let { json ->
                try {
                    return JSONObject(json)
                } catch (e: JSONException) {
                    return null
                }

            }
        }
        return null
    }

    /**
     * Same lookup as getCachedJSONObject, but parses the cached text as a JSON array. A stored
     * object, or any non-array text, yields null.
     */
    fun getCachedJSONArray(identifier: String?): JSONArray? {
        if (!caching) {
            return null
        }
        val type = object : TypeToken<String>() {

        }.type
        PhotoSyncApp.cacheManager?.let { cacheManager ->
            val key = String.format("%1\$s-%2\$d", identifier, this.serviceConfiguration!!.id)
            cacheManager.get<String>(key!!, String::class.java!!, type)?.let { json ->
                try {
                    return JSONArray(json)
                } catch (e: JSONException) {
                    return null
                }

            }
        }
        return null
    }

    abstract fun deleteRemoteFile(file: RemoteFile, listener: DeleteFileListener?)

    abstract fun disconnect()

    abstract fun createFullScreenPreview(
        file: RemoteFile, listener: CreateFullScreenPreviewListener?,
        task: CoroutinesAsyncTask<*, *, *>?)

    /**
     * Same callbacks as DownloadFileListener, used by createFullScreenPreview.
     */
    interface CreateFullScreenPreviewListener {
        fun onFileDownloadSuccess(f: RemoteFile, statusCode: Int, statusText: String)

        fun onFileDownloadFailure(f: RemoteFile, statusCode: Int, statusText: String)

        fun onFileDownloadProgress(f: RemoteFile, downloaded: Long, total: Long)
    }

    interface RefreshSessionListener {
        fun onRefreshSessionSuccess()

        fun onRefreshSessionFailure()
    }

    interface DeleteFileListener {
        fun onFileDeleteSuccess(statusCode: Int, statusText: String)

        fun onFileDeleteFailure(statusCode: Int, statusText: String)
    }

    interface UploadFileListener {
        fun onFileUploadSuccess(filename: String, statusCode: Int, statusText: String)
        fun onFileUploadFailure(transferFile: MediaFile, statusCode: Int, statusText: String)
    }

    interface FileInfoListener {
        /**
         * Both callbacks have empty default bodies, so an implementer overrides only what it
         * needs.
         */
        fun onFileInfo(exists: Boolean, size: Long) {}

        fun onFileInfoFailure(e: Exception) {}
    }

    interface AsyncCallListener {
        fun onAsyncCallFinished()
    }

    interface ReAuthenticationListener {
        fun onReAuthenticationSuccess(data: Intent, listener: AsyncCallListener)
        fun onReAuthenticationFailure(listener: AsyncCallListener)
    }

    interface PerformActionWithAccessTokenListener {
        fun execute(accessToken: String?, ex: Exception?)
    }

    interface CreateFolderListener {
        fun onCreateFolderSuccess(result: Any?)
        fun onCreateFolderFailure(statusCode: Int, statusText: String)
    }

    abstract fun downloadRemoteFileToTempfile(
        file: RemoteFile,
        tempfile: File,
        listener: DownloadFileListener?,
        task: CoroutinesAsyncTask<*, *, *>?
    )

    interface DownloadFileListener {
        fun onFileDownloadSuccess(f: RemoteFile, statusCode: Int, statusText: String)

        fun onFileDownloadFailure(f: RemoteFile, statusCode: Int, statusText: String)

        fun onFileDownloadProgress(f: RemoteFile, downloaded: Long, total: Long)
    }

    interface FindFileListener {
        fun onFindFileSuccess(file: RemoteFile?)
        fun onFindFileFailure(statusCode: Int, statusText: String)
    }

    interface RemoteFileInfoListener {
        fun onRemoteFileInfoSuccess(file: RemoteFile)
        fun onRemoteFileInfoFailure(statusCode: Int, statusText: String)
    }

    /**
     * Adds onFileDownloadCanceled to the usual success, failure and progress callbacks.
     */
    interface DownloadFileWithCancelListener {
        fun onFileDownloadSuccess(f: RemoteFile, statusCode: Int, statusText: String)

        fun onFileDownloadFailure(f: RemoteFile, statusCode: Int, statusText: String)

        fun onFileDownloadProgress(f: RemoteFile, downloaded: Long, total: Long)

        fun onFileDownloadCanceled(f: RemoteFile)
    }

    interface DownloadDataListener {
        fun onDataDownloadSuccess(f: RemoteFile, data: ByteArray)

        fun onDataDownloadFailure(f: RemoteFile, statusCode: Int, statusText: String)

        fun onDataDownloadProgress(f: RemoteFile, downloaded: Long, total: Long)
    }

    interface ProgressiveImageDownloadListener {
        fun onSuccess(bitmap: Bitmap)

        fun onFailure(statusCode: Int, statusText: String)
    }

    interface ThumbnailFileListener {
        fun onThumbnailSuccess(thumb: File)

        fun onThumbnailFailure(statusCode: Int, statusText: String)
    }

    /**
     * Finds an upload name that does not clash with a remote file of a different size. Each clash
     * is retried under a numbered name, and the listener receives a JSON object with the
     * FILECHECK_* keys. The recursion runs inside the fileInfo callback and stops only when
     * fileInfo reports the name absent or present with the same size.
     */
    fun getSafeFilenameIfFileWithDifferentSizeAndNameExists(
        config: ServiceConfiguration,
        localpath: String,
        filename: String,
        filesize: Long,
        version: Int,
        listener: JSONObjectResponseListener?
    ) {
        fileInfo(filename, localpath, object : FileInfoListener {
            override fun onFileInfo(exists: Boolean, size: Long) {
                // Same name, different size: the encrypted name is decrypted to get its stem and
                // extension, then rebuilt with the next version. For example, "photo.jpg" at
                // version 1 becomes "photo (2).jpg", which is re-encrypted and checked again.
                if (exists && size != filesize) {
                    filename.let { filename ->
                        val decryptedName =
                            TBAssetEncryptorDecryptor.decryptName(filename, config, false).first
                        val filenameWithoutExtension = filenameWithoutExtension(decryptedName)
                        val extension = fileExtension(decryptedName)
                        val newversion = version + 1
                        val newname = String.format(
                            "%1\$s (%2\$d).%3\$s",
                            filenameWithoutExtension,
                            newversion,
                            extension
                        )
                        val encryptedNewName =
                            TBAssetEncryptorDecryptor.encryptName(newname, config, false)
                        getSafeFilenameIfFileWithDifferentSizeAndNameExists(
                            config,
                            localpath,
                            encryptedNewName,
                            filesize,
                            newversion,
                            listener
                        )
                        return
                    }
                } else if (exists && size == filesize) {
                    try {
                        val decryptedName =
                            TBAssetEncryptorDecryptor.decryptName(filename, config, false).first
                        val filenameWithoutExtension = filenameWithoutExtension(decryptedName)
                        val extension = fileExtension(decryptedName)
                        var finalExistingFileName = decryptedName
                        // Above version 1, the reported name is rebuilt as "stem
                        // (version).extension" from the decrypted name.
                        if (version > 1) {
                            finalExistingFileName = String.format(
                                Locale.getDefault(),
                                "%1\$s (%2\$d).%3\$s",
                                filenameWithoutExtension,
                                version,
                                extension
                            )
                        }
                        val encryptedFinalExistingFileName =
                            TBAssetEncryptorDecryptor.encryptName(
                                finalExistingFileName,
                                config,
                                false
                            )

                        val res = JSONObject()
                        res.put(AbstractPhotoSyncTransferClient.FILECHECK_FILENAME, encryptedFinalExistingFileName)
                        res.put(AbstractPhotoSyncTransferClient.FILECHECK_VERSION, version)
                        res.put(AbstractPhotoSyncTransferClient.FILECHECK_EXISTS, true)
                        res.put(AbstractPhotoSyncTransferClient.FILECHECK_IDENTICAL, true)
                        listener?.onJSONObjectResponseSuccess(res)
                    } catch (e: JSONException) {
                    }

                    return
                }

                // The name is not taken, so it is reported as free to use with exists and
                // identical both false.
                try {
                    val res = JSONObject()
                    res.put(AbstractPhotoSyncTransferClient.FILECHECK_FILENAME, filename)
                    res.put(AbstractPhotoSyncTransferClient.FILECHECK_VERSION, 1)
                    res.put(AbstractPhotoSyncTransferClient.FILECHECK_EXISTS, false)
                    res.put(AbstractPhotoSyncTransferClient.FILECHECK_IDENTICAL, false)
                    listener?.onJSONObjectResponseSuccess(res)
                } catch (e: JSONException) {
                }

            }

            // Any fileInfo failure is reported as status 400. The exception message is used as the
            // text, or a fixed text when the message is null.
            override fun onFileInfoFailure(e: Exception) {
                listener?.onJSONObjectResponseFailure(
                    400,
                    e.message ?: "Error code 400"
                )
            }
        })
    }

    /**
     * The default reports every file as missing with size 0. Without an override,
     * getSafeFilename... therefore always accepts the first name.
     */
    open fun fileInfo(fileName: String, path: String, listener: FileInfoListener) {
        listener.onFileInfo(false, 0)
        return
    }

    abstract fun progressiveImageDownload(file: RemoteFile, loadLimit: Long, task: CoroutinesAsyncTask<*, *, *>?, listener: ProgressiveImageDownloadListener)

    /**
     * The regex is anchored at the end, so only the final four offset digits are split. For
     * example, -0530 becomes -05:30.
     */
    protected fun toRFC3339(d: Date): String {
        // Insert a colon into the timezone offset, e.g. +0100 -> +01:00
        return rfc3339.format(d).replace("(\\d\\d)(\\d\\d)$".toRegex(), "$1:$2")
    }

    fun toRFC1123(d: Date): String {
        return rfc1123.format(d)
    }

    abstract fun cancel()

    /**
     * No-op by default. Subclasses that track individual operations, such as OPERATION_PREVIEW,
     * can override it.
     */
    open fun cancel(operation: Int) {

    }

    interface StreamUrlListener {
        fun onStreamUrlSuccess()

        fun onStreamUrlFailure()
    }

    /**
     * By default, it reports failure at once for every file.
     */
    open fun streamUrlForRemoteFile(file: RemoteFile, listener: StreamUrlListener) {
        listener.onStreamUrlFailure()
    }

    // Hook for services to reset their data
    open fun reset() {}

    /**
     * Grabs a video frame through MediaMetadataRetriever. The source is a stream URL on the app's
     * local web server, built from the service id and the file identifier.
     */
    protected open fun retrieveVideoThumbnail(
        file: RemoteFile,
        task: CoroutinesAsyncTask<*, *, *>?
    ): Bitmap? {

        val mmr = MediaMetadataRetriever()
        val webServerNameAndPort = PhotoSyncPrefs.getWebServerNameAndPort()

        mmr.setDataSource("http://" + webServerNameAndPort + "/api/1.0/stream/service/" + this.serviceConfiguration!!.id + "/id/" + file.getFileIdentifier())
        // Missing or non-numeric duration metadata leaves the duration at 0, which selects the
        // first frame.
        var durationString = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
        var duration = 0L
        if (durationString != null) {
            try {
                duration = durationString.toLong()
            } catch (e: NumberFormatException) {

            }

        }
        // Caps the seek point at 10 seconds. A 4500 ms clip uses 4500 ms, and a 60 s clip uses
        // 10000 ms.
        if (duration > 10000) {
            duration = 10000L
        }

        val angle = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)

        // Checked before the costly frame decode. The retriever is released on this path as well.
        if (task != null && task.isCancelled()) {
            mmr.release()
            return null
        }

        // getFrameAtTime takes microseconds, so milliseconds are multiplied by 1000. For example,
        // 10000 ms becomes 10,000,000 µs.
        var frame = mmr.getFrameAtTime(duration * 1000, MediaMetadataRetriever.OPTION_CLOSEST)
        mmr.release()

        // Applies the rotation metadata so the frame is displayed upright. An unparsable angle
        // leaves the frame unrotated.
        if (frame != null && angle != null) {
            try {
                frame = BitmapUtil.rotate(frame, Integer.parseInt(angle))
            } catch (e: NumberFormatException) {

            }

        }
        return frame

    }

    abstract fun readExifThumbnail(file: RemoteFile, task: CoroutinesAsyncTask<*, *, *>?): Bitmap?

    fun refreshSession(listener: RefreshSessionListener?) {
        listener?.onRefreshSessionSuccess()
    }

    fun refreshSessionNeeded(): Boolean {
        return false
    }

    fun saveSettings() {
        // Throws if serviceConfiguration was never set.
        this.serviceConfiguration!!.save()
    }

    fun getStringPreference(servicekey: String?): String? {
        return PhotoSyncPrefs.getStringPreference(this.serviceConfiguration!!, servicekey)
    }

    fun getStringPreference(
        servicekey: String?,
        defaultValue: String?
    ): String {
        // Throws NullPointerException when defaultValue is null, because of the !!.
        return PhotoSyncPrefs.getStringPreference(this.serviceConfiguration, servicekey, defaultValue!!)
    }

    fun getLongPreference(servicekey: String?): Long {
        return PhotoSyncPrefs.getLongPreference(this.serviceConfiguration, servicekey)
    }

    fun getBooleanPreference(servicekey: String?): Boolean {
        return PhotoSyncPrefs.getBooleanPreference(this.serviceConfiguration, servicekey)
    }

    fun getBooleanPreference(
        servicekey: String?,
        defaultValue: Boolean
    ): Boolean {
        return PhotoSyncPrefs.getBooleanPreference(this.serviceConfiguration, servicekey, defaultValue)
    }

    /**
     * A null key or value is ignored silently instead of being stored.
     */
    fun setPreference(servicekey: String?, value: Any?) {
        if (servicekey == null || value == null) {
            return
        }
        PhotoSyncPrefs.setPreference(this.serviceConfiguration, servicekey, value)
    }

    /**
     * Turns a downloaded temp file into a full-screen preview. Files handled by decryption are
     * simply discarded afterwards. Videos are moved into the preview cache. RAW files have their
     * embedded preview extracted. Other images are scaled with 1280×1280 arguments. XMP files are
     * dropped. A null serviceConfiguration returns early and leaves the temp file in place.
     */
    fun processFileForFullScreenPreview(file: RemoteFile, temporaryDowloadedFile: File?) {

        val config = this.serviceConfiguration ?: return

        // A null temp file throws here. When this returns true, no preview is produced from this
        // file and it is only deleted.
        if (TBAssetEncryptorDecryptor.decryptFileIfNecessary(temporaryDowloadedFile!!, config)) {
            // We're done
            temporaryDowloadedFile.delete()
        } else {
            val previewCachePath = RemoteFilePreviewCache.getFullScreenPreviewPath(file)

            if (file.isVideo()) {
                // Renaming is attempted first. If it fails, for example across filesystems, the
                // bytes are copied instead and the temp file is deleted.
                val success = temporaryDowloadedFile.renameTo(previewCachePath)
                if (!success) {
                    FileUtil.copyFile(temporaryDowloadedFile, previewCachePath)
                    temporaryDowloadedFile.delete()
                    RemoteFilePreviewCache.saveRemoteFilePreview(file, null)
                    return
                }
                RemoteFilePreviewCache.saveRemoteFilePreview(file, null)
            } else if (file.isRAW()) {
                // If extraction fails, any partial preview output is removed, so the preview is
                // not recorded in the cache.
                if (BitmapUtil.extractRAWPreview(temporaryDowloadedFile, previewCachePath)) {
                    RemoteFilePreviewCache.saveRemoteFilePreview(file, null)
                } else {
                    previewCachePath.delete()
                }
                temporaryDowloadedFile.delete()
            } else if (!file.isXMP) {
                BitmapUtil.createScaledImage(temporaryDowloadedFile.absolutePath, previewCachePath.absolutePath, 1280, 1280)
                temporaryDowloadedFile.delete()
                RemoteFilePreviewCache.saveRemoteFilePreview(file, null)
            } else {
                temporaryDowloadedFile.delete()
            }
        }
    }

    /**
     * By default, returns the given file unchanged without contacting the service.
     */
    open fun retrieveRemoteFileInfo(file: RemoteFile, listener: RemoteFileInfoListener?) {
        listener?.onRemoteFileInfoSuccess(file)
    }

    /**
     * Empty by default, so the listener is never called unless a subclass overrides this.
     */
    open fun findFile(fileName: String, path: String, listener: FindFileListener) {

    }

    interface OpenInputStreamListener {
        fun onOpened(inputstream: InputStream)
    }
    /**
     * Opens the stream through RemoteInputStreamManager and passes it to the listener
     * synchronously.
     */
    open fun remoteFileAsStream(file: RemoteFile, listener: OpenInputStreamListener) {
        listener.onOpened(RemoteInputStreamManager.remoteFileAsInputStream(file))
    }

    // Throws IOException if an error occurs
    @Throws(IOException::class)
    open fun readChunk(file: RemoteFile, b: ByteArray, position: Long, off: Int, len: Int) : Int {
        // Returns 0 bytes by default. Services that support random-access reads override this.
        return 0;
    }

    /**
     * Returns null by default, meaning no thumbnail stream is available.
     */
    open fun asThumbnailInputStream(file: RemoteFile, size: Size): InputStream? {
        return null
    }

    companion object {
        val TAG = "AbstractPhotoSyncTransferClient"
        const val PREFERENCE_INSTANTUPLOAD = "pref-instantupload"

        const val TRANSFER_STATE = "transfer-state"
        const val TRANSFER_STATE_PROGRESS = "transfer-state-progress"
        const val TRANSFER_STATE_PREPARED = "transfer-state-prepared"
        const val TRANSFER_STATE_FILECHANGE =
            "transfer-state-filechange"
        const val TRANSFER_FILE_TOTALBYTES = "transfer-file-total"
        const val TRANSFER_FILE_CURRENTBYTES =
            "transfer-file-current"
        const val TRANSFER_STATE_STOPTRANSFER =
            "transfer-state-stop"
        const val TRANSFER_SETTINGS = "settings"
        const val PREFERENCE_AUTHSTATE = "pref-authstate"
        const val PREFERENCE_EXPIRES = "pref-expires"
        const val PREFERENCE_ACCESSTOKEN = "pref-accesstoken"
        const val PREFERENCE_REFRESHTOKEN = "pref-refreshtoken"
        const val PREFERENCE_LOGIN = "pref-login"
        const val PREFERENCE_PASSWORD = "pref-password"
        const val PREFERENCE_TARGETFOLDER = "pref-targetfolder"
        const val PREFERENCE_TARGETFOLDER_NAME = "pref-targetfoldername"
        const val PREFERENCE_DISPLAYNAME = "pref-displayname"
        const val PREFERENCE_USERNAME = "pref-username"
        const val PREFERENCE_GIVENNAME = "pref-givenname"
        const val PREFERENCE_FAMILYNAME = "pref-familyname"
        const val PREFERENCE_UID = "pref-uid"
        const val PREFERENCE_QUOTA = "pref-quota"
        const val PREFERENCE_QUOTA_USED = "pref-quota-used"
        const val PREFERENCE_QUOTA_REMAINING =
            "pref-quota-remaining"
        const val PREFERENCE_ACCOUNTDATA = "pref-accountdata"

        const val FILECHECK_VERSION = "version"
        const val FILECHECK_FILENAME = "filename"
        const val FILECHECK_EXISTS = "exists"
        const val FILECHECK_IDENTICAL = "identical"
        const val FILECHECK_EXTRA = "extra"

        /**
         * Operation code for previews, for use with cancel(operation).
         */
        const val OPERATION_PREVIEW = 0x0064


        /**
         * A bounded queue holding at most 10 pending runnables, shared by every client instance.
         */
        protected val sPoolWorkQueue: BlockingQueue<Runnable> = LinkedBlockingQueue<Runnable>(10)
        protected val sThreadFactory = object : ThreadFactory {
            private val mCount = AtomicInteger(1)

            override fun newThread(r: Runnable): Thread {
                // Threads are numbered from 1 by an atomic counter, so names stay unique across
                // concurrent creation.
                return Thread(r, "AsyncTask #" + mCount.getAndIncrement())
            }
        }

    }
}
