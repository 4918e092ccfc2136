/*
 * Talks to the Lightroom REST API for one shared client, created and re-configured through
 * getInstance. authorizationUrl and authorize must run in that order: the URL stores a one-time
 * state, and authorize checks it, swaps the code for tokens and stores the account name and
 * catalog id as preferences. Every later request reads the token and catalog id from those
 * preferences. Uploads create the asset record, send the original, then link the asset to an
 * album, and the volatile uploadCall and canceledUpload let cancel() stop this from another
 * thread. Album, upload, delete and download work runs in networkScope and reports only through
 * the listeners, while readExifThumbnail blocks its caller until its download ends.
 */
package com.elsavo.photosync.services.adobecloud

import android.graphics.Bitmap
import com.elsavo.background.CoroutinesAsyncTask
import com.elsavo.httptools.TransferProgressRequestBody
import com.elsavo.httptools.asRequestBody
import com.elsavo.photosync.BitmapUtil
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.administration.TemporaryDataManager
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.services.ProgressRequestEntity
import com.elsavo.photosync.services.RemoteDirectoryLoadException
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.apache.log4j.Logger
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

/**
 * A class to connect with Adobe's Lightroom photo library API (lr.adobe.io): the account's catalog, its albums
 * (listed and created), assets created with their original uploaded and added to an album, the assets of an album
 * listed, originals and renditions downloaded, assets deleted. Sign-in is Adobe IMS OAuth 2 (authorization code).
 */
class AdobeCloudRESTClient : AbstractPhotoSyncTransferClient {

    /**
     * Falls back to an empty string before sign-in; serviceIdentifier builds the identifier of
     * every listed file from it.
     */
    val displayName: String
        get() = getStringPreference(PREFERENCE_USERNAME) ?: ""

    /**
     * Read again for each request, so values stored by authorize, or cleared by disconnect, apply
     * to the next call.
     */
    internal val accessToken: String
        get() = getStringPreference(PREFERENCE_ACCESS_TOKEN) ?: ""

    /**
     * Stored by authorize from the catalog answer; every album and asset path embeds it.
     */
    internal val catalogId: String
        get() = getStringPreference(PREFERENCE_CATALOG) ?: ""

    /**
     * Marked volatile because cancel() reads it on its own thread while the upload coroutine sets
     * it.
     */
    @Volatile
    internal var uploadCall: Call? = null
    /**
     * Reset at the start of each upload and checked twice there: after the asset record exists and
     * after the upload call is built.
     */
    @Volatile
    internal var canceledUpload = false

    constructor() : super()

    constructor(settings: ServiceConfiguration) : super(settings)

    /**
     * getInstance uses this to point the existing singleton at a newly passed configuration.
     */
    protected fun initWithSettings(settings: ServiceConfiguration) {
        this.serviceConfiguration = settings
    }

    interface AuthorizeListener {
        fun onAuthorizeSuccess()
        fun onAuthorizeFailure(statusCode: Int, statusText: String)
    }

    interface LoadDirectoryListener {
        fun onLoadDirectorySuccess(files: ArrayList<AdobeCloudFile>)
        fun onLoadDirectoryFailure(statusCode: Int, statusText: String)
    }

    /** The state sent with the last authorize URL; [authorize] takes only a redirect that carries it back. */
    @Volatile
    internal var authorizationState: String? = null

    /**
     * The IMS authorize URL that the sign-in screen opens, with a new state; IMS redirects to [REDIRECT_URI] with a
     * code and that state.
     */
    fun authorizationUrl(): String =
        IMS_AUTHORIZE.toHttpUrl().newBuilder()
            .addQueryParameter("client_id", clientId)
            .addQueryParameter("redirect_uri", REDIRECT_URI)
            .addQueryParameter("scope", SCOPE)
            .addQueryParameter("response_type", "code")
            .addQueryParameter("state", newId().also { authorizationState = it })
            .build().toString()

    /**
     * Exchanges the code of the redirect for the access token, then reads the account's name and its catalog; the
     * configuration is configured once all three are known. A redirect whose state is not the one of the last
     * authorize URL is refused, and a state is taken once.
     */
    fun authorize(code: String, state: String?, listener: AuthorizeListener?) {
        // Runs on networkScope, so the listener is called from that coroutine and not on the
        // caller's thread.
        networkScope.launch {
            try {
                // The state is read and cleared before the comparison, so each state works once. A
                // second redirect with the same state finds null and fails with -1.
                val expected = authorizationState
                authorizationState = null
                if (expected == null || state != expected) throw ApiException(-1, "The sign-in answer does not belong to this sign-in")
                val form = FormBody.Builder()
                    .add("grant_type", "authorization_code")
                    .add("client_id", clientId)
                    .add("code", code)
                    .add("redirect_uri", REDIRECT_URI)
                    .build()
                // The token answer is read in full; a non-2xx status becomes an ApiException
                // carrying the HTTP code and the best error text from errorText.
                val token = newClient().newCall(Request.Builder().url(IMS_TOKEN).post(form).build()).execute().use { response ->
                    val text = response.body?.string().orEmpty()
                    if (!response.isSuccessful) throw ApiException(response.code, errorText(text, response.message))
                    JSONObject(text)
                }
                setPreference(PREFERENCE_ACCESS_TOKEN, token.getString("access_token"))
                // A token answer without a refresh token stores an empty string.
                setPreference(PREFERENCE_REFRESH_TOKEN, token.optString("refresh_token", ""))

                val account = get("/v2/account")
                // An account with no full name shows its email address.
                setPreference(PREFERENCE_USERNAME, account.optString("full_name").ifEmpty { account.optString("email") })
                val catalog = get("/v2/catalog")
                // getString throws when the catalog has no id; the generic catch then reports -1,
                // and the configuration is not marked configured.
                setPreference(PREFERENCE_CATALOG, catalog.getString("id"))

                // Only reached after the token, name and catalog id are stored. A null
                // configuration throws here and is reported as failure -1.
                serviceConfiguration!!.isConfigured = true
                serviceConfiguration!!.save()
                listener?.onAuthorizeSuccess()
            } catch (e: ApiException) {
                // API errors keep their HTTP status, while other exceptions are logged and
                // reported as -1.
                listener?.onAuthorizeFailure(e.statusCode, e.message ?: "")
            } catch (e: Exception) {
                Logger.getLogger(TAG).error(PhotoSyncApp.getExceptionMessage(e, PhotoSyncApp.getLogInfo()))
                listener?.onAuthorizeFailure(-1, e.message ?: "")
            }
        }
    }

    //region Requests

    internal class ApiException(val statusCode: Int, message: String) : IOException(message)

    /**
     * Tries error_description, then description, then error, and falls back to the HTTP message.
     * For example, {"error":"invalid_grant"} gives "invalid_grant", and a non-JSON body gives the
     * fallback.
     */
    private fun errorText(text: String, fallback: String): String = try {
        val json = JSONObject(text.removePrefix(JSON_PREFIX).trim())
        json.optString("error_description").ifEmpty { json.optString("description") }.ifEmpty { json.optString("error") }.ifEmpty { fallback }
    } catch (e: Exception) {
        fallback
    }

    /**
     * Every Lightroom call carries the bearer token, the client id as API key and the app's user
     * agent; IMS token calls do not use this builder.
     */
    private fun request(path: String): Request.Builder =
        Request.Builder().url(LR_HOST + path)
            .header("Authorization", "Bearer $accessToken")
            .header("X-API-Key", clientId)
            .header("User-Agent", PhotoSyncApp.getAppUserAgentString())

    /** Lightroom's JSON answers start with a `while (1) {}` line, which is dropped before parsing. */
    private fun json(response: Response): JSONObject {
        // The body can be read only once, so the status check uses the same text that is parsed
        // afterwards.
        val text = response.body?.string().orEmpty()
        if (!response.isSuccessful) throw ApiException(response.code, errorText(text, response.message))
        val body = text.removePrefix(JSON_PREFIX).trim()
        // An empty body, for example after a delete, gives an empty object instead of a parse
        // error.
        return if (body.isEmpty()) JSONObject() else JSONObject(body)
    }

    /**
     * The response is closed by use after parsing, on success and on error.
     */
    @Throws(IOException::class)
    private fun get(path: String): JSONObject = newClient().newCall(request(path).get().build()).execute().use { json(it) }

    @Throws(IOException::class)
    private fun put(path: String, body: JSONObject): JSONObject =
        newClient().newCall(request(path).put(body.toString().toRequestBody("application/json".toMediaType())).build()).execute().use { json(it) }

    /**
     * Formats in UTC with a literal Z, for example 2024-01-02T03:04:05Z.
     */
    private fun timestamp(date: Date = Date()): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(date)

    /**
     * Gives 32 hex characters; album ids, asset ids and the sign-in state all come from here.
     */
    private fun newId(): String = UUID.randomUUID().toString().replace("-", "")

    //endregion

    //region Albums and assets

    /** "/" lists the catalog's albums, "/<album id>" the assets of that album. */
    @Throws(RemoteDirectoryLoadException::class)
    fun loadDirectory(localpath: String?): ArrayList<RemoteFile> {
        // Any failure below is rethrown as RemoteDirectoryLoadException, so callers get either the
        // full list or that exception.
        val files = ArrayList<RemoteFile>()
        try {
            // Slashes at both ends are removed: "/abc/" lists album "abc", while null, "" or "/"
            // list the albums.
            val album = localpath?.trim('/').orEmpty()
            if (album.isEmpty()) {
                // A response without a resources array yields an empty list.
                val resources = get("/v2/catalogs/$catalogId/albums?subtype=collection").optJSONArray("resources") ?: JSONArray()
                for (i in 0 until resources.length()) {
                    files.add(AdobeCloudFile.album(resources.getJSONObject(i), serviceIdentifier()))
                }
            } else {
                val resources = get("/v2/catalogs/$catalogId/albums/$album/assets?embed=asset").optJSONArray("resources") ?: JSONArray()
                for (i in 0 until resources.length()) {
                    // Resources whose asset was not embedded are skipped.
                    resources.getJSONObject(i).optJSONObject("asset")?.let {
                        files.add(AdobeCloudFile.asset(it, album, serviceIdentifier()))
                    }
                }
            }
        } catch (e: Exception) {
            Logger.getLogger(TAG).error(PhotoSyncApp.getExceptionMessage(e, PhotoSyncApp.getLogInfo()))
            // The status travels as a string: the HTTP code for API errors, otherwise "-1".
            throw RemoteDirectoryLoadException((e as? ApiException)?.statusCode?.toString() ?: "-1", e.message)
        }
        return files
    }

    /** The albums for the folder browser; inside an album there is nothing to choose but the album itself. */
    fun loadDirectories(localpath: String?, listener: LoadDirectoryListener?) {
        // Inside an album the success callback gets an empty list, since only albums can be
        // chosen.
        networkScope.launch {
            try {
                val albums = ArrayList<AdobeCloudFile>()
                if (localpath?.trim('/').isNullOrEmpty()) {
                    // Each entry of the root listing comes from AdobeCloudFile.album, which is
                    // what the cast relies on.
                    loadDirectory("/").forEach { albums.add(it as AdobeCloudFile) }
                }
                listener?.onLoadDirectorySuccess(albums)
            } catch (e: RemoteDirectoryLoadException) {
                listener?.onLoadDirectoryFailure(e.code.toIntOrNull() ?: -1, e.message ?: "")
            }
        }
    }

    fun createAlbum(name: String, listener: CreateFolderListener?) {
        networkScope.launch {
            try {
                // The album id is made here, and the PUT to that id creates the album; success
                // passes back this bare id, not a path.
                val id = newId()
                val now = timestamp()
                put("/v2/catalogs/$catalogId/albums/$id", JSONObject()
                    .put("subtype", "collection")
                    .put("serviceId", clientId)
                    .put("payload", JSONObject().put("userCreated", now).put("userUpdated", now).put("name", name)))
                listener?.onCreateFolderSuccess(id)
            } catch (e: Exception) {
                listener?.onCreateFolderFailure((e as? ApiException)?.statusCode ?: -1, e.message ?: "")
            }
        }
    }

    /**
     * A new asset with its import information, its original uploaded, then added to the album [localpath]
     * ("/<album id>").
     */
    fun uploadFileToFolder(mediaFile: MediaFile, fn: String?, localpath: String, creationDate: Date, listener: UploadFileListener?, changeListener: ProgressRequestEntity.UploadListener?) {
        // A missing file name or configuration fails on the caller's thread, before any coroutine
        // starts.
        val filename = fn
        if (filename == null || serviceConfiguration == null) {
            listener?.onFileUploadFailure(mediaFile, -1, "No file name")
            return
        }
        // Reset before the coroutine starts, so a cancel from an earlier upload does not stop this
        // one.
        canceledUpload = false
        networkScope.launch {
            try {
                val assetId = newId()
                val now = timestamp()
                // The asset record is created first, with the capture date taken from the caller's
                // creationDate in UTC.
                put("/v2/catalogs/$catalogId/assets/$assetId", JSONObject()
                    .put("subtype", if (mediaFile.isVideo()) "video" else "image")
                    .put("payload", JSONObject()
                        .put("userCreated", now)
                        .put("userUpdated", now)
                        .put("captureDate", timestamp(creationDate))
                        .put("importSource", JSONObject()
                            .put("fileName", filename)
                            .put("importedOnDevice", clientId)
                            .put("importTimestamp", now))))
                // A cancel that arrives while the record is being created removes the record,
                // ignoring the outcome of that delete, and reports "Canceled".
                if (canceledUpload) {
                    runCatching { newClient().newCall(request("/v2/catalogs/$catalogId/assets/$assetId").delete().build()).execute().close() }
                    listener?.onFileUploadFailure(mediaFile, -1, "Canceled")
                    return@launch
                }

                // Progress is a fraction of the total, for example 524288 of 2097152 bytes gives
                // 0.25.
                val body = TransferProgressRequestBody(mediaFile.asRequestBody()) { written, total ->
                    changeListener?.onChange(written.toDouble() / total)
                }
                uploadCall = newClient().newCall(request("/v2/catalogs/$catalogId/assets/$assetId/master")
                    .header("Content-Type", mediaFile.mimetype).put(body).build())
                // This second check catches a cancel that set the flag after the first check but
                // before uploadCall was assigned.
                if (canceledUpload) uploadCall!!.cancel()
                // A canceled call throws an IOException, which reaches the catch as failure -1.
                uploadCall!!.execute().use { json(it) }

                val album = localpath.trim('/')
                // An empty target path leaves the asset in the catalog without adding it to any
                // album.
                if (album.isNotEmpty()) {
                    put("/v2/catalogs/$catalogId/albums/$album/assets", JSONObject()
                        .put("resources", JSONArray().put(JSONObject().put("id", assetId).put("payload", JSONObject()))))
                }
                // Success is always reported as 201 "Created", whatever codes the three requests
                // returned.
                listener?.onFileUploadSuccess(filename, 201, "Created")
            } catch (e: Exception) {
                Logger.getLogger(TAG).error(PhotoSyncApp.getExceptionMessage(e, PhotoSyncApp.getLogInfo()))
                listener?.onFileUploadFailure(mediaFile, (e as? ApiException)?.statusCode ?: -1, e.message ?: "")
            }
        }
    }

    override fun deleteRemoteFile(file: RemoteFile, listener: DeleteFileListener?) {
        // The cast runs on the caller's thread, so a RemoteFile of another type throws before any
        // request is made.
        val asset = (file as AdobeCloudFile).assetId
        networkScope.launch {
            try {
                newClient().newCall(request("/v2/catalogs/$catalogId/assets/$asset").delete().build()).execute().use { json(it) }
                listener?.onFileDeleteSuccess(200, "OK")
            } catch (e: Exception) {
                listener?.onFileDeleteFailure((e as? ApiException)?.statusCode ?: -1, e.message ?: "")
            }
        }
    }

    //endregion

    //region Download methods

    /** The original ("master") or a rendition ("renditions/2048", "renditions/thumbnail2x") of [remoteFile] into [tempfile]. */
    private fun download(remoteFile: RemoteFile, part: String, tempfile: File, listener: DownloadFileListener?, task: CoroutinesAsyncTask<*, *, *>?) {
        // The task is checked only before the request starts.
        if (task != null && task.isCancelled) {
            listener?.onFileDownloadFailure(remoteFile, -1, "Canceled")
            return
        }
        networkScope.launch {
            try {
                val asset = (remoteFile as AdobeCloudFile).assetId
                newClient().newCall(request("/v2/catalogs/$catalogId/assets/$asset/$part").get().build()).execute().use { response ->
                    if (!response.isSuccessful) throw ApiException(response.code, response.message)
                    // OkHttp gives -1 when the server sends no length, and progress then reports
                    // that total.
                    val total = response.body!!.contentLength()
                    response.body!!.byteStream().use { input ->
                        tempfile.outputStream().use { output ->
                            val buffer = ByteArray(64 * 1024)
                            var done = 0L
                            // Copies in 64 KiB chunks and reports the running byte count after
                            // each chunk.
                            while (true) {
                                val n = input.read(buffer)
                                if (n < 0) break
                                output.write(buffer, 0, n)
                                done += n
                                listener?.onFileDownloadProgress(remoteFile, done, total)
                            }
                        }
                    }
                    // Success is reported after both streams are closed, so the temporary file is
                    // complete when the listener runs.
                    listener?.onFileDownloadSuccess(remoteFile, response.code, response.message)
                }
            } catch (e: Exception) {
                Logger.getLogger(TAG).error(PhotoSyncApp.getExceptionMessage(e, PhotoSyncApp.getLogInfo()))
                listener?.onFileDownloadFailure(remoteFile, (e as? ApiException)?.statusCode ?: -1, e.message ?: "")
            }
        }
    }

    override fun downloadRemoteFileToTempfile(remoteFile: RemoteFile, tempfile: File, listener: DownloadFileListener?, task: CoroutinesAsyncTask<*, *, *>?) {
        download(remoteFile, "master", tempfile, listener, task)
    }

    override fun createFullScreenPreview(remoteFile: RemoteFile, listener: CreateFullScreenPreviewListener?, task: CoroutinesAsyncTask<*, *, *>?) {
        // Without a temporary file this returns without calling the listener.
        val temporaryFile = TemporaryDataManager.getTemporaryFile(".tmp") ?: return
        download(remoteFile, "renditions/2048", temporaryFile, object : DownloadFileListener {
            override fun onFileDownloadSuccess(f: RemoteFile, statusCode: Int, statusText: String) {
                // The 2048 rendition is processed before the listener hears of success, and
                // success is reported as 0 "success" instead of the HTTP values.
                this@AdobeCloudRESTClient.processFileForFullScreenPreview(remoteFile, temporaryFile)
                listener?.onFileDownloadSuccess(remoteFile, 0, "success")
            }

            override fun onFileDownloadFailure(f: RemoteFile, statusCode: Int, statusText: String) {
                listener?.onFileDownloadFailure(f, statusCode, statusText)
            }

            override fun onFileDownloadProgress(f: RemoteFile, downloaded: Long, total: Long) {
                listener?.onFileDownloadProgress(f, downloaded, total)
            }
        }, task)
    }

    override fun readExifThumbnail(file: RemoteFile, task: CoroutinesAsyncTask<*, *, *>?): Bitmap? {
        if (task != null && task.isCancelled) return null
        val temporaryFile = TemporaryDataManager.getTemporaryFile(".tmp") ?: return null
        // The download reports on networkScope, and the latch makes this method wait on its
        // caller's thread until either callback fires.
        val latch = java.util.concurrent.CountDownLatch(1)
        // A task canceled before the call fails inside download at once, so the latch is already
        // released when await runs.
        download(file, "renditions/thumbnail2x", temporaryFile, object : DownloadFileListener {
            override fun onFileDownloadSuccess(f: RemoteFile, statusCode: Int, statusText: String) = latch.countDown()
            override fun onFileDownloadFailure(f: RemoteFile, statusCode: Int, statusText: String) = latch.countDown()
            override fun onFileDownloadProgress(f: RemoteFile, downloaded: Long, total: Long) {}
        }, task)
        try {
            latch.await()
        } catch (e: InterruptedException) {
            // Restores the interrupt flag for the caller and drops the partial file.
            Thread.currentThread().interrupt()
            temporaryFile.delete()
            return null
        }
        // A missing or empty file sets thumbnailCreationState to 3.
        if (!temporaryFile.exists() || temporaryFile.length() == 0L) {
            file.thumbnailCreationState = 3
            temporaryFile.delete()
            return null
        }
        return try {
            // The temporary file is removed after a successful decode as well.
            BitmapUtil.decodeFile(temporaryFile, 500, false).also { temporaryFile.delete() }
        } catch (e: Exception) {
            // A decode exception sets thumbnailCreationState to 2.
            file.thumbnailCreationState = 2
            temporaryFile.delete()
            null
        }
    }

    override fun progressiveImageDownload(file: RemoteFile, loadLimit: Long, task: CoroutinesAsyncTask<*, *, *>?, listener: ProgressiveImageDownloadListener) {

    }

    //endregion

    override fun cancel() {
        // The flag is set before the call is canceled, so an upload that assigns uploadCall after
        // this still stops at its second check.
        val cancel = Thread { canceledUpload = true; uploadCall?.cancel() }
        cancel.start()
    }

    override fun disconnect() {
        // Only the tokens are cleared; the name, catalog id and configured flag stay stored.
        setPreference(PREFERENCE_ACCESS_TOKEN, "")
        setPreference(PREFERENCE_REFRESH_TOKEN, "")
    }

    /**
     * An empty display name gives just "AdobeCloud-".
     */
    private fun serviceIdentifier(): String = "AdobeCloud-$displayName"

    companion object {
        internal val TAG = "AdobeCloudRESTClient"

        const val IMS_AUTHORIZE = "https://ims-na1.adobelogin.com/ims/authorize/v2"
        const val IMS_TOKEN = "https://ims-na1.adobelogin.com/ims/token/v3"
        const val LR_HOST = "https://lr.adobe.io"
        const val REDIRECT_URI = "photosync://adobecloud"
        const val SCOPE = "openid,AdobeID,lr_partner_apis,lr_partner_rendition_apis,offline_access"
        /**
         * Removed from Lightroom answers and error bodies before JSON parsing.
         */
        internal const val JSON_PREFIX = "while (1) {}"

        /**
         * Preference keys read and written through get/setStringPreference on the current
         * configuration.
         */
        val PREFERENCE_ACCESS_TOKEN = "pref-accesstoken"
        val PREFERENCE_REFRESH_TOKEN = "pref-refreshtoken"
        val PREFERENCE_USERNAME = "pref-username"
        val PREFERENCE_CATALOG = "pref-catalog"

        /** The API key (IMS client id) of the app's Adobe Developer Console project: the resource string. */
        internal val clientId: String
            get() = PhotoSyncApp.getAppContext().getString(R.string.adobecloud_client_id)

        /**
         * The one instance that getInstance shares; the file and fragment classes all reach the
         * client through it.
         */
        private var _client: AdobeCloudRESTClient? = null

        @JvmStatic
        fun getInstance(settings: ServiceConfiguration?): AdobeCloudRESTClient {
            // The first call creates the client, and later calls with settings swap the
            // configuration in. A null argument keeps the current configuration, or creates a
            // client without one on the first call.
            if (_client == null) {
                _client = if (settings != null) AdobeCloudRESTClient(settings) else AdobeCloudRESTClient()
            } else if (settings != null) {
                _client?.initWithSettings(settings)
            }
            return _client!!
        }
    }
}
