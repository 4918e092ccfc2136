/*
 * Talks to the pCloud REST API for the sync app: it sets up OAuth through ScribeJava, keeps tokens
 * encrypted in preferences, and sends authenticated OkHttp requests to list, create, upload, link,
 * download, delete and thumbnail files. Most public operations share one shape: if the token is
 * not valid they refresh it and call themselves again, otherwise they build a URL from the stored
 * API host, add a Bearer header and enqueue a call whose callback object reports to a listener.
 * Multi-step work is chained through listener objects: an upload creates its folders first, folder
 * creation first lists the parent to check existence, and downloads first fetch a file link.
 * Blocking entry points such as readChunk, asThumbnailInputStream and readExifThumbnail wait on a
 * CountDownLatch that their listener counts down. One shared instance comes from getInstance, and
 * initWithSettings must have run before tokens are read, because it creates textEncryptor.
 */
package com.elsavo.photosync.services.pcloud

import android.graphics.Bitmap
import android.util.Size
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import com.github.scribejava.core.builder.ServiceBuilder
import com.github.scribejava.core.oauth.OAuth20Service
import com.elsavo.background.CoroutinesAsyncTask
import com.elsavo.httptools.asRequestBody
import com.elsavo.photosync.BitmapUtil
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.administration.TemporaryDataManager
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.encryption.usesClientSideEncryption
import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.services.ComplexPath
import com.elsavo.photosync.services.ProgressListener
import com.elsavo.photosync.services.SendListener
import com.elsavo.photosync.services.pcloud.data.Token
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.toInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.Calendar
import java.util.Date
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlin.math.min
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.apache.log4j.Logger
import org.jasypt.util.text.BasicTextEncryptor
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class PCloudRESTClient : AbstractPhotoSyncTransferClient {
    /**
     * Built once in initWithSettings and kept after that. If building fails it stays null, and the
     * `!!` uses further down then throw inside try blocks, so the failure comes back as a listener
     * failure or a null URL.
     */
    internal var oauthService: OAuth20Service? = null
    private val _createdOrReadFolder = ""
    /**
     * Created once with a fixed password. It decrypts the client credentials and encrypts and
     * decrypts both stored tokens, so tokens saved earlier can only be read back with the same
     * password.
     */
    internal var textEncryptor: BasicTextEncryptor? = null
    private val clientId =
        "L0EJZS4cMlSWt/eikHDVKDFA789ICffo" // decrypted with textEncryptor before use
    private val clientSecret =
        "z4ZiyZW0WvxOLg2Cazn1y/I/YUS6n7ZChl5vM0zpDQeUU52vKlgUyQ==" // decrypted with textEncryptor before use

    /**
     * Holds the most recent upload call so that cancel() can reach it. Each new upload replaces
     * the reference.
     */
    private var uploadCall : Call? = null
    /**
     * Set by cancel() on the caller's thread and read on OkHttp callback threads, so it is
     * volatile. Each uploadFileToFolder call resets it to false.
     */
    @Volatile
    private var _canceledUpload = false

    private var _fileExists = false
    protected var fileList: JSONArray? = null

    private var latchfiles: ArrayList<RemoteFile>? = null

    /**
     * Leaves serviceConfiguration, textEncryptor and oauthService unset until initWithSettings
     * runs, for example through a later getInstance call with settings.
     */
    constructor() : super()

    constructor(settings: ServiceConfiguration) : super(settings) {
        initWithSettings(settings)
    }

    /**
     * Each access builds a fresh mapper. Unknown JSON properties are ignored, so a response class
     * only needs the fields it reads.
     */
    val kotlinJSONMapper: ObjectMapper get() {
        val mapper = ObjectMapper().registerKotlinModule()
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        return mapper
    }

    /**
     * Reified, so the target class comes from the call site's type argument, for example
     * parseAs<RESuploadfile>(data).
     */
    internal inline fun <reified T> parseAs(json: String): T {
        val mapper = kotlinJSONMapper
        return mapper.readValue(json, T::class.java)
    }

    /**
     * Called from the settings constructor and from every getInstance call that passes settings.
     * It replaces the configuration each time, but the encryptor and the OAuth service are only
     * built when they are still null.
     */
    protected fun initWithSettings(settings: ServiceConfiguration) {
        this.serviceConfiguration = settings
        if (textEncryptor == null) {
            textEncryptor = BasicTextEncryptor()
            textEncryptor!!.setPassword(ENCRYPTION_PASSWORD)
        }
        // Any exception is swallowed here, and oauthService stays null. A later call to
        // initWithSettings can try again because of the null check.
        try {
            if (oauthService == null) {
                oauthService = ServiceBuilder()
                    .apiKey(textEncryptor!!.decrypt(clientId))
                    .apiSecret(textEncryptor!!.decrypt(clientSecret))
                    .callback("photosync://pcloud").build(PCloudApi.instance()) as OAuth20Service
            }
        } catch (ex: Exception) {
        }
    }

    /**
     * Decrypts the stored token on every read. A missing preference, a bad ciphertext or a null
     * encryptor all give "", and requests then go out with the header "Bearer " followed by an
     * empty token.
     */
    internal val accessToken: String
        get() {
            try {
                return textEncryptor!!.decrypt(getStringPreference(PROPERTY_ACCESS_TOKEN))
            } catch (ex: Exception) {
                return ""
            }
        }

    /**
     * Decrypts the stored refresh token in the same way and gives "" on any failure.
     */
    protected val refreshToken: String
        get() {
            try {
                return textEncryptor!!.decrypt(getStringPreference(PROPERTY_REFRESH_TOKEN))
            } catch (e: Exception) {
                return ""
            }
        }

    /**
     * Runs on networkScope, so it returns at once, and the result only arrives through the
     * listener. Every failure path reports STATUS_CODE_REAUTHORIZE (401): a null token, an
     * unparseable raw response and any exception thrown during the refresh.
     */
    fun refreshAccessToken(listener: OAuthAccessTokenListener?) {
        networkScope.launch {
            try {
                val token = oauthService!!.refreshAccessToken(refreshToken)
                if (token == null) {
                    if (listener != null) {
                        listener!!.onReceivedAccessTokenFailed(
                            STATUS_CODE_REAUTHORIZE,
                            "Cannot refresh access token"
                        )
                    }
                    return@launch
                }
                try {
                    val raw = token.rawResponse
                    val jsonResponse = JSONObject(raw)
                    // optString gives "" for a missing field, so a response without a
                    // refresh_token overwrites the stored one with an encrypted empty string.
                    val refreshToken =
                        jsonResponse.optString(PROPERTY_REFRESH_TOKEN)
                    val accessToken =
                        jsonResponse.optString(PROPERTY_ACCESS_TOKEN)
                    // The expiry is stored as an absolute time, now plus expires_in seconds. With
                    // expires_in 3600 at 10:00, the stored value is the millis of 11:00. A missing
                    // field gives 0, which makes the expiry the current time.
                    val expiresin = jsonResponse.optInt("expires_in")
                    val expirydate = Calendar.getInstance()
                    expirydate.add(Calendar.SECOND, expiresin)
                    setPreference(
                        PROPERTY_ACCESS_TOKEN,
                        textEncryptor!!.encrypt(accessToken)
                    )
                    setPreference(
                        PROPERTY_REFRESH_TOKEN,
                        textEncryptor!!.encrypt(refreshToken)
                    )
                    setPreference(PROPERTY_EXPIRES, expirydate.timeInMillis)
                    // Persists the three preferences written just above. The listener is told of
                    // success only after this has run.
                    saveSettings()
                } catch (ex: JSONException) {
                    if (listener != null) {
                        listener!!.onReceivedAccessTokenFailed(
                            STATUS_CODE_REAUTHORIZE,
                            "Cannot refresh access token"
                        )
                    }
                    return@launch
                }
                Logger.getLogger(TAG).info(PhotoSyncApp.logInfo + "Access token refreshed")
                if (listener != null) {
                    listener!!.onReceivedAccessToken()
                }
            } catch (ex: Exception) {
                // Network errors and a null oauthService also end here. Exceptions with no message
                // fall back to the fixed text.
                val errorText =
                    if (ex.message != null) (ex.message)!! else "Cannot refresh access token"
                Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + errorText)
                if (listener != null) {
                    listener!!.onReceivedAccessTokenFailed(STATUS_CODE_REAUTHORIZE, errorText)
                }
            }
        }
    }

    /**
     * Builds the authorization URL synchronously with no extra parameters. It returns null if the
     * service is missing or building the URL throws.
     */
    val authorizationUrl: String?
        get() { // Obtain the Authorization URL
            try {
                return oauthService!!.getAuthorizationUrl(HashMap<String,String>())
            } catch (ex: Exception) {
                return null
            }
        }

    /**
     * Runs asynchronously and adds force_reapprove=true to the authorization URL. Failures are
     * reported with status -1.
     */
    fun getAuthorizationUrl(listener: OAuthAuthorizationListener?) {
// Obtain the Authorization URL
        networkScope.launch {
            try {
                val additionalParams = HashMap<String,String>()
                additionalParams.put("force_reapprove", "true")
                val authorizationUrl = oauthService!!.getAuthorizationUrl(additionalParams)
                if (listener != null) {
                    listener!!.onReceivedAuthorizationURL(authorizationUrl)
                }
            } catch (ex: Exception) {
                val errortext =
                    if (ex.message != null) (ex.message)!! else "Cannot create authorization URL"
                Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + errortext)
                if (listener != null) {
                    listener!!.onReceiveAuthrorizationURLFailed(-1, errortext)
                }
            }
        }
    }

    /**
     * Launches requestAccessToken on networkScope with the authorization code, the listener and
     * the host name, so the caller is never blocked.
     */
    fun getAccessToken(
        authcode: String,
        hostname: String,
        locationid: String,
        listener: OAuthAccessTokenListener?
    ) {
        networkScope.launch {
            requestAccessToken(
                authcode,
                listener,
                hostname
            )
        }
    }

    /**
     * Shows the pattern used by most calls below: if the token is not valid, refresh it and call
     * the same method again with the same arguments. A refresh failure goes straight to the
     * listener's failure method with the refresh status.
     */
    fun userInfo(listener: UserInfoListener?) {
        if (!isAccessTokenValid) {
            refreshAccessToken(object : OAuthAccessTokenListener {
                override fun onReceivedAccessToken() {
                    userInfo(listener)
                }

                override fun onReceivedAccessTokenFailed(statusCode: Int, statusText: String) {
                    if (listener != null) {
                        listener!!.onUserInfoFailure(
                            statusCode,
                            statusText
                        )
                    }
                }
            })
            return
        }
        val httpclient = newClient()
        val url = "${apiURL}userinfo"
        val request = Request.Builder()
            .url(url)
            .addHeader("Authorization", String.format("Bearer %1\$s", accessToken))
            .get()
            .build()
        val call = httpclient.newCall(request)
        call.enqueue(PCloudUserInfoCallback(listener, this@PCloudRESTClient))
    }

    /**
     * Same refresh-and-retry shape as userInfo. It lists tokens with a GET to listtokens, and
     * PCloudListTokensCallback receives the response.
     */
    fun listtokens(listener: ListTokensListener?) {
        if (!isAccessTokenValid) {
            refreshAccessToken(object : OAuthAccessTokenListener {
                override fun onReceivedAccessToken() {
                    listtokens(listener)
                }

                override fun onReceivedAccessTokenFailed(statusCode: Int, statusText: String) {
                    if (listener != null) {
                        listener!!.onListTokensFailure(
                            statusCode,
                            statusText
                        )
                    }
                }
            })
            return
        }
        val httpclient = newClient()
        val url = "${apiURL}listtokens"
        val request = Request.Builder()
            .url(url)
            .addHeader("Authorization", String.format("Bearer %1\$s", accessToken))
            .get()
            .build()
        val call = httpclient.newCall(request)
        call.enqueue(PCloudListTokensCallback(listener))
    }

     fun loadDirectory(localpath: String, foldersOnly: Boolean, listener: LoadDirectoryListener?) {
        if (!isAccessTokenValid) {
            refreshAccessToken(object : OAuthAccessTokenListener {
                override fun onReceivedAccessToken() {
                    loadDirectory(
                        localpath,
                        foldersOnly,
                        listener
                    )
                }

                override fun onReceivedAccessTokenFailed(statusCode: Int, statusText: String) {
                    if (listener != null) {
                        listener!!.onLoadDirectoryFailure(
                            statusCode,
                            statusText
                        )
                    }
                }
            })
            return
        }
        // Chooses how the folder is addressed. A ComplexPath with identifier 123 lists by
        // folderid=123. One with an empty identifier and path /Photos lists by path=/Photos. If
        // both are empty, it lists path=/.
        var identifier = ComplexPath.fromJSON(localpath).identifier
        if (identifier.length.toLong() == 0L) {
            identifier = ComplexPath.fromJSON(localpath).path

            if (identifier.length.toLong() == 0L) {
                identifier = "/"
            }
        }

        val httpclient = newClient()
        val url = "${apiURL}listfolder"
        val httpUrl = url.toHttpUrl()
        // Only the scheme and host are taken from apiURL. The query parameter name is decided by
        // checking the identifier again, so "folderid" is only used when an identifier was
        // actually present.
        val httpUrlBuilder = HttpUrl.Builder()
            .scheme(httpUrl.scheme)
            .host(httpUrl.host)
            .addPathSegment("listfolder")
            .addQueryParameter(
                if (ComplexPath.fromJSON(localpath).identifier.length > 0) "folderid" else "path",
                identifier
            )
        // nofiles=1 asks for folders only. fileExists relies on this when it checks a directory.
        if (foldersOnly) httpUrlBuilder.addQueryParameter("nofiles", "1")
        val request = Request.Builder()
            .url(httpUrlBuilder.build().toUrl())
            .addHeader("Authorization", String.format("Bearer %1\$s", accessToken))
            .get()
            .build()
        val call = httpclient.newCall(request)
        call.enqueue(PCloudLoadDirectoryCallback(listener, this@PCloudRESTClient))
    }

    /**
     * Folder creation starts with an existence check of folderName inside localpath, with size 0
     * and the directory flag set. FileExistsCreateFolderListener receives the result together with
     * the path and the name.
     */
    fun createFolder(
        localpath: String,
        folderName: String,
        listener: CreateFolderListener?
    ) {
        if (!isAccessTokenValid) {
            refreshAccessToken(object : OAuthAccessTokenListener {
                override fun onReceivedAccessToken() {
                    createFolder(
                        localpath,
                        folderName,
                        listener
                    )
                }

                override fun onReceivedAccessTokenFailed(statusCode: Int, statusText: String) {
                    if (listener != null) {
                        listener!!.onCreateFolderFailure(
                            statusCode,
                            statusText
                        )
                    }
                }
            })
            return
        }

        this.fileExists(
            folderName,
            localpath,
            0,
            true,
            FileExistsCreateFolderListener(listener, localpath, this@PCloudRESTClient, folderName)

        )
    }

    /**
     * Lists the parent path, or only its folders when isDirectory is true, and lets
     * PCloudFileExistsDirectoryListener look for filename with the expected size among the
     * entries.
     */
    fun fileExists(filename: String, path: String, size: Long, isDirectory: Boolean, l: FileExistsListener?) {
        loadDirectory(path, isDirectory, PCloudFileExistsDirectoryListener(l, isDirectory, filename, size))
    }

    /**
     * Lists the directory including files, so the named file can be found among the entries. The
     * request is started from networkScope.
     */
    override fun fileInfo(fileName: String, path: String, listener: FileInfoListener) {
        networkScope.launch {
            loadDirectory(path, false, PCloudFileInfoDirectoryListener(fileName, listener))
        }
    }

    /**
     * With an empty list, it reports success at once with localpath's identifier and exists=true.
     * Otherwise it starts with the first folder, and RecursiveCreateFolderListener gets a mutable
     * copy of the list, so the caller's list is left untouched.
     */
    fun createFolders(
        localpath: String,
        folders: List<String>,
        listener: CreateFolderListener?
    ) {
        if (folders.size == 0) {
            val complexPath = ComplexPath.fromJSON(localpath)
            if (listener != null) {
                listener!!.onCreateFolderSuccess(complexPath.identifier, true)
            }
            return
        }
        createFolder(
            localpath,
            folders.first(),
            RecursiveCreateFolderListener(listener, folders.toMutableList(), this@PCloudRESTClient)
        )
    }

    /**
     * Resets the cancel flag, splits folder into folder names and shows the "create folders" text
     * only when there is at least one folder. Then it creates the folders below localpath, and
     * PCloudUploadFolderListener carries the file, name, date and listeners on to the upload.
     */
    fun uploadFileToFolder(
        mediaFile: MediaFile,
        fn: String,
        localpath: String,
        folder: String,
        creationDate: Date,
        listener: UploadFileListener?,
        progressListener: ProgressListener?,
        sendListener: SendListener?
    ) {
        _canceledUpload = false
        val folders = PhotoSyncPrefs.getFoldersFromPathString(folder)
        if (folders.size > 0 && sendListener != null) {
            val text =
                PhotoSyncApp.getAppContext().getResources().getString(R.string.create_folders)
            sendListener.onShowAdditionalInformation(text)
        }
        createFolders(
            localpath,
            folders,
            PCloudUploadFolderListener(
                listener,
                mediaFile,
                sendListener,
                this@PCloudRESTClient,
                fn,
                creationDate,
                progressListener
            )
        )
     }

    /**
     * Posts the media file as the multipart field "file" to uploadfile in the folder given by
     * uploadFolder's identifier, with renameifexists=0 and nopartial=1. The result is reported
     * asynchronously through the callback below.
     */
    fun _uploadFileToFolder(
        mediaFile: MediaFile, fileLen: Long, filename: String, uploadFolder: ComplexPath,
        creationDate: Date?, listener: UploadFileListener?, progressListener: ProgressListener?,
        sendListener: SendListener?
    ) {
        TemporaryDataManager.getTemporaryFile(".tmp")
        // Upload progress reaches progressListener through progressRequestBody as bytes written
        // out of the content length.
        val body = mediaFile.asRequestBody(progressRequestBody(progressListener))
        val requestBody: RequestBody = MultipartBody.Builder("--")
            .setType(MultipartBody.FORM)
            .addFormDataPart("file", filename, body)
            .build()
        val httpclient = newClient()

        val url = apiURL
        val httpUrl = url.toHttpUrl()
        val httpUrlBuilder = HttpUrl.Builder()
            .scheme(httpUrl.scheme)
            .host(httpUrl.host)
            .addPathSegment("uploadfile")
            .addQueryParameter("folderid", uploadFolder.identifier)
            .addQueryParameter("renameifexists", "0")
            .addQueryParameter("nopartial","1")
        // mtime and ctime both come from creationDate and are sent in whole seconds. For example,
        // 1700000000123 ms is sent as "1700000000". With no date, neither parameter is sent.
        if (creationDate != null) {
            httpUrlBuilder.addQueryParameter(
                "mtime",
                TimeUnit.MILLISECONDS.toSeconds(creationDate.time).toString()
            )
            httpUrlBuilder.addQueryParameter(
                "ctime",
                TimeUnit.MILLISECONDS.toSeconds(creationDate.time).toString()
            )
        }
        val request = Request.Builder()
            .url(httpUrlBuilder.build().toUrl())
            .addHeader("Authorization", String.format("Bearer %1\$s", accessToken))
            .method("POST", requestBody)
            .build()

        // Stored before enqueue, so a cancel() that arrives during the transfer can reach this
        // call.
        uploadCall = httpclient.newCall(request)
        if (uploadCall != null) uploadCall!!.enqueue(object : Callback {
            // A cancelled OkHttp call usually ends in onFailure. The flag check keeps a user
            // cancel from being reported as an upload failure.
            override fun onFailure(call: Call, ex: IOException) {
                Logger.getLogger(TAG)
                    .error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(ex, "Cannot upload file: "))
                if (!_canceledUpload) {
                    listener?.onFileUploadFailure(
                        mediaFile, -1, PhotoSyncApp.getExceptionMessage(ex, "Cannot upload file: ")
                    )
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // Reads the whole response body as a string. A missing body skips the result
                // parsing.
                val data = response.body?.string()
                if (data != null) {
                    val res: RESuploadfile? = try { kotlinJSONMapper.readValue(data, RESuploadfile::class.java) } catch (e: IOException) { null }
                    // A result of 0 means success. Any other code is reported with pCloudErrorText
                    // even after a cancel. A missing or unreadable body or a missing result falls
                    // through to the generic -1 failure.
                    if (res?.result != null && listener != null) {
                        val errorcode = res.result!!.toInt()
                        if (errorcode == 0) {
                            listener.onFileUploadSuccess(filename, 0, "success")
                            return
                        }
                        listener.onFileUploadFailure(mediaFile, errorcode, pCloudErrorText(errorcode))
                        return
                    }
                }
                if (!_canceledUpload) {
                    listener?.onFileUploadFailure(mediaFile, -1, "Error uploading file")
                }
            }
        })
    }

    /**
     * Turns a numeric pCloud result code into English text. Any code not listed, including 0,
     * gives "Unknown error", so callers check for 0 before calling this.
     */
    internal fun pCloudErrorText(err:Int):String {
         when(err) {
            1000 -> return "Log in required"
            1001 -> return "No full path or name/folderid provided"
            1002 -> return  "No full path or folderid provided"
            1004 -> return  "No fileid or path provided"
            2000 -> return  "Log in failed"
            2001 -> return "Invalid file/folder name"
            2002 -> return  "A component of parent directory does not exist"
            2003 -> return "Access denied. You do not have permissions to perform this operation"
            2004 -> return  "File or folder already exists"
            2005 -> return  "Directory does not exist"
            2008 -> return  "User is over quota"
            2009 -> return  "File not found"
            2010 -> return  "Invalid path"
            2041 -> return  "Connection broken"
            4000 -> return "Too many login tries from this IP address"
            5000 -> return "Internal error. Try again later"
            5001 -> return "Internal upload error"
            else -> return "Unknown error"
        }
    }

    fun revoke(listener: RevokeListener?) {
        if (!isAccessTokenValid) {
            refreshAccessToken(object : OAuthAccessTokenListener {
                override fun onReceivedAccessToken() {
                    revoke(listener)
                }

                override fun onReceivedAccessTokenFailed(statusCode: Int, statusText: String) {
                    if (listener != null) {
                        listener!!.onRevokeSuccess()
                    }
                }
            })
            return
        }
    }

    /**
     * Reads the stored user name preference. The result may be null if it has never been set.
     */
    fun getDisplayName(): String? {
        return getStringPreference("pref-username")
    }


    /**
     * The file must carry jsonData. The `!!` on it throws on the caller's thread before any
     * request is made. The link is fetched with a GET to getfilelink, and PCloudFileLinkCallback
     * receives the answer.
     */
    fun getFileLink(file: PCloudFile, listener: FileLinkListener?) {
        if (!isAccessTokenValid) {
            refreshAccessToken(object : OAuthAccessTokenListener {
                override fun onReceivedAccessToken() {
                    getFileLink(
                        file,
                        listener
                    )
                }

                override fun onReceivedAccessTokenFailed(statusCode: Int, statusText: String) {
                    if (listener != null) {
                        listener!!.onFileLinkFailure(
                            statusCode,
                            statusText
                        )
                    }
                }
            })
            return
        }

        val httpclient = newClient()
        val url = "${apiURL}getfilelink"
        val httpUrl = url.toHttpUrl()
        val httpUrlBuilder = HttpUrl.Builder()
            .scheme(httpUrl.scheme)
            .host(httpUrl.host)
            .addPathSegment("getfilelink")
            .addQueryParameter("fileid", file.jsonData!!.fileid.toString())
        val request = Request.Builder()
            .url(httpUrlBuilder.build().toUrl())
            .addHeader("Authorization", String.format("Bearer %1\$s", accessToken))
            .get()
            .build()
        val call = httpclient.newCall(request)
        call.enqueue(PCloudFileLinkCallback(listener, this@PCloudRESTClient))
    }

    /**
     * A download always needs a file link first. DownloadDataFileLinkListener receives the link
     * together with the offset, the length and the task. The file must be a PCloudFile, or the
     * cast throws.
     */
    private fun downloadPCloudContent(file: RemoteFile, listener: DownloadDataListener?, task: CoroutinesAsyncTask<*, *, *>?, offset: Long = 0L, length: Long = 0L) {
        if (!isAccessTokenValid) {
            refreshAccessToken(object : OAuthAccessTokenListener {
                override fun onReceivedAccessToken() {
                    downloadPCloudContent(file, listener, task)
                }

                override fun onReceivedAccessTokenFailed(statusCode: Int, statusText: String) {
                    if (listener != null) {
                        listener.onDataDownloadFailure(
                            file, statusCode, statusText
                        )
                    }
                }
            })
            return
        }

        file?.let {
            getFileLink(it as PCloudFile, DownloadDataFileLinkListener(listener, it, this@PCloudRESTClient, length, offset, task))
        }
    }


    /**
     * Works like downloadPCloudContent, but PCloudDownloadFileLinkListener writes the content into
     * tempfile. The file must be a PCloudFile.
     */
    private fun downloadPCloudFileToTempfile(file: RemoteFile, tempfile: File, listener: DownloadFileListener?, task: CoroutinesAsyncTask<*, *, *>?, offset: Long = 0L, length: Long = 0L) {
        if (!isAccessTokenValid) {
            refreshAccessToken(object : OAuthAccessTokenListener {
                override fun onReceivedAccessToken() {
                    downloadRemoteFileToTempfile(file, tempfile, listener, task)
                }

                override fun onReceivedAccessTokenFailed(statusCode: Int, statusText: String) {
                    if (listener != null) {
                        listener.onFileDownloadFailure(
                            file, statusCode, statusText
                        )
                    }
                }
            })
            return
        }

        if (file == null || tempfile == null) return

        getFileLink(file as PCloudFile, PCloudDownloadFileLinkListener(listener, file, this@PCloudRESTClient, length, offset, tempfile, task))
    }

    /**
     * Downloads the whole file, passing offset 0 and length 0 to the download helper.
     */
    override fun downloadRemoteFileToTempfile(
        file: RemoteFile,
        tempfile: File,
        listener: DownloadFileListener?,
        task: CoroutinesAsyncTask<*, *, *>?
    ) {
        downloadPCloudFileToTempfile(
            file, tempfile, listener, task, 0L, 0L
        )
    }

    /**
     * Same refresh-and-retry shape as userInfo, then a GET to deletefile with the file's id.
     * DeleteFileResponseCallback reports the result.
     */
    override fun deleteRemoteFile(file: RemoteFile, listener: DeleteFileListener?) {
        if (!isAccessTokenValid) {
            refreshAccessToken(object : OAuthAccessTokenListener {
                override fun onReceivedAccessToken() {
                    deleteRemoteFile(file, listener)
                }

                override fun onReceivedAccessTokenFailed(statusCode: Int, statusText: String) {
                    if (listener != null) {
                        listener.onFileDeleteFailure(statusCode, statusText)
                    }
                }
            })
            return
        }
        // Directories and files without a fileid return here, and the listener is not called.
        if (file.isDirectory) return
        val fileId = (file as PCloudFile).jsonData?.fileid?.toLong() ?: return
        val httpclient = newClient()
        val url = "${apiURL}deletefile"
        val httpUrl = url.toHttpUrl()
        val httpUrlBuilder = HttpUrl.Builder()
            .scheme(httpUrl.scheme)
            .host(httpUrl.host)
            .addPathSegment("deletefile")
            .addQueryParameter("fileid", fileId.toString())
        val request = Request.Builder()
            .url(httpUrlBuilder.build().toUrl())
            .addHeader("Authorization", String.format("Bearer %1\$s", accessToken))
            .get()
            .build()
        val call = httpclient.newCall(request)
        call.enqueue(DeleteFileResponseCallback(listener, this@PCloudRESTClient))
    }


    /**
     * Downloads the file into a new temporary file. On success, processFileForFullScreenPreview
     * runs on that file before the listener is told, with status 0. If no temporary file can be
     * made, nothing is downloaded and no listener method is called.
     */
    override fun createFullScreenPreview(
        file: RemoteFile,
        listener: CreateFullScreenPreviewListener?,
        task: CoroutinesAsyncTask<*, *, *>?
    ) {
        if (!isAccessTokenValid) {
            refreshAccessToken(object : OAuthAccessTokenListener {
                override fun onReceivedAccessToken() {
                    createFullScreenPreview(file, listener, task)
                }

                override fun onReceivedAccessTokenFailed(statusCode: Int, statusText: String) {
                    if (listener != null) {
                        listener.onFileDownloadFailure(
                            file, statusCode, statusText
                        )
                    }
                }
            })
            return
        }
        val tempFile = TemporaryDataManager.getTemporaryFile(".tmp")
        tempFile?.let { tf ->
            val dlistener: DownloadFileListener = object : DownloadFileListener {
                override fun onFileDownloadSuccess(f: RemoteFile, statusCode: Int, statusText: String) {
                    processFileForFullScreenPreview(file, tf)
                    listener?.onFileDownloadSuccess(file, 0, "success")
                }

                override fun onFileDownloadFailure(
                    file: RemoteFile,
                    statusCode: Int,
                    statusText: String
                ) {
                    listener?.onFileDownloadFailure(file, statusCode, statusText)
                }

                override fun onFileDownloadProgress(
                    file: RemoteFile,
                    downloadsize: Long,
                    totalbytes: Long
                ) {
                    listener?.onFileDownloadProgress(file, downloadsize, totalbytes)
                }
            }
            downloadRemoteFileToTempfile(file, tf, dlistener, task)
        }
    }


    /**
     * exists tells the caller whether the folder was already there, as opposed to newly created.
     * createFolders passes true when it has no folders to create.
     */
    interface CreateFolderListener {
        fun onCreateFolderSuccess(folderId: String, exists: Boolean)
        fun onCreateFolderFailure(statusCode: Int, statusText: String)
    }

    interface RenameFileListener {
        fun onRenameFileSuccess()
        fun onRenameFileFailure(statusCode: Int, statusText: String)
    }

    interface FolderExistsListener {
        fun onFoundFolder(folderid: String)
        fun onNotFoundFolder()
        fun onFolderExistsFailure(statusCode: Int, statusText: String)
    }

    interface CheckFolderListener {
        fun onCheckFolderSuccess(result: JSONObject)
        fun onCheckFolderFailure(statusCode: Int, statusText: String)
    }

    interface LoadDirectoryListener {
        fun onLoadDirectorySuccess(files: List<PCloudFile>)
        fun onLoadDirectoryFailure(statusCode: Int, statusText: String)
    }

    interface CompleteAuthenticationListener {
        fun onCompleteAuthenticationSuccess(url: String)
        fun onCompleteAuthenticationFailure(statusCode: Int, statusText: String)
    }

    interface RevokeListener {
        fun onRevokeSuccess()
        fun onRevokeFailure(statusCode: Int, statusText: String)
    }

    interface UserInfoListener {
        fun onUserInfoSuccess(userinfo: UserInfo)
        fun onUserInfoFailure(statusCode: Int, statusText: String)
    }

    interface ListTokensListener {
        fun onListTokensSuccess(tokens: List<Token>)
        fun onListTokensFailure(statusCode: Int, statusText: String)
    }

    /**
     * onFileExists has an empty default body, so an implementer that leaves it out never hears
     * about the result.
     */
    interface FileExistsListener {
        fun onFileExists(exists: Boolean, identical: Boolean, file: PCloudFile?) {}
        fun onFileExistsFailure(statusCode: Int, statusText: String)
    }

    interface ThumbnailListener {
        fun onThumbnailSuccess(thumb: File)
        fun onThumbnailFailure(statusCode: Int, statusText: String)
    }

    /**
     * Receives the parsed getfilelink response, which the download paths use.
     */
    interface FileLinkListener {
        fun onFileLinkSuccess(res: RESgetfilelink)
        fun onFileLinkFailure(statusCode: Int, statusText: String)
    }


    override fun disconnect() {}

    /**
     * The flag is set first and synchronously, so a failure callback caused by the cancel is
     * already suppressed. The call itself is cancelled on networkScope. A response that has
     * already arrived with a nonzero result is still reported, as the comment in the upload
     * callback says.
     */
    override fun cancel() {
        _canceledUpload = true
        networkScope.launch {
            if (uploadCall != null) uploadCall!!.cancel()
        }
    }

    /**
     * Blocks the calling thread until PCloudReadChunkListener counts the latch down. The result is
     * taken from ref, which starts at -1. With off 0 the bytes land directly in b. Otherwise a
     * separate len-sized array is filled, and its first ref.element bytes are copied to b starting
     * at off; for example, off 512 and len 100 fill b[512..611]. An interrupt ends the wait early,
     * and the value in ref at that moment is returned.
     */
    override fun readChunk(file: RemoteFile, b: ByteArray, position: Long, off: Int, len: Int): Int {
        val ref: Ref.IntRef = Ref.IntRef()
        ref.element = -1
        val latch: java.util.concurrent.CountDownLatch = java.util.concurrent.CountDownLatch(1)
        val chunk = if (off == 0) b else ByteArray(len)
        downloadPCloudContent(file, PCloudReadChunkListener(latch, ref, chunk), null, position, len.toLong())
        try {
            latch.await()
        } catch (e: InterruptedException) {
        }
        if (chunk !== b && ref.element > 0) chunk.copyInto(b, off, 0, ref.element)
        return ref.element
    }

    /**
     * Blocks until ThumbnailDownloadListener counts the latch down, with a 15 MiB load limit. It
     * returns null when no bitmap was stored in ref.
     */
    override fun asThumbnailInputStream(file: RemoteFile, size: Size): InputStream? {
        val latch: java.util.concurrent.CountDownLatch = java.util.concurrent.CountDownLatch(1)
        val ref: Ref.ObjectRef<Bitmap?> = Ref.ObjectRef()
        progressiveImageDownload(file, 15 * 1024L * 1024L, null, ThumbnailDownloadListener(ref, latch))
        try {
            latch.await()
        } catch (e: InterruptedException) {
        }
        return ref.element?.toInputStream()
    }

    /**
     * Blocks until PCloudThumbnailRequest counts the latch down on networkScope. Success is
     * decided only by whether targetFile exists afterwards, so a null targetFile ends as "File
     * does not exist". Cancellation is checked both before the request and after the wait.
     */
    private fun thumbnailForFile(file: RemoteFile, targetFile: File?, listener: ThumbnailFileListener?, task: CoroutinesAsyncTask<*, *, *>?) {
        if (task?.isCancelled == true) {
            if (listener != null) {
                listener.onThumbnailFailure(-1, "Canceled")
            }
            return
        }
        val latch = CountDownLatch(1)
        networkScope.launch {
            if (targetFile != null) {
                PCloudThumbnailRequest(file, this@PCloudRESTClient, latch, targetFile, task).run()
            } else {
                latch.countDown()
            }
        }
        try {
            latch.await()
        } catch (e: java.lang.InterruptedException) {
        }
        if (task?.isCancelled == true) {
            listener?.onThumbnailFailure(-1, "Canceled")
            return
        }
        if (targetFile != null) {
            if (targetFile.exists()) {
                listener?.onThumbnailSuccess(targetFile)
                return
            }
        }
        listener?.onThumbnailFailure(-1, "File does not exist")
    }

    /**
     * Takes one of three paths. Without a configuration it fails with code 3. With client-side
     * encryption, a video uses retrieveVideoThumbnail, and any other file is read in 1 MiB chunks
     * and decoded progressively. Without encryption, the pCloud thumbnail is downloaded into a
     * temporary file.
     */
    override fun progressiveImageDownload(file: RemoteFile, loadLimit: Long, task: CoroutinesAsyncTask<*, *, *>?, listener: ProgressiveImageDownloadListener) {
        val serviceConfiguration = this.serviceConfiguration
        if (serviceConfiguration != null) {
            if (serviceConfiguration.usesClientSideEncryption()) {
                if (file.isVideo()) {
                    val bmp: Bitmap? = retrieveVideoThumbnail(file, task)
                    if (bmp != null) {
                        listener.onSuccess(bmp)
                    } else {
                        listener.onFailure(2, "no progressive image found")
                    }
                    return
                }

                val bytes = ByteArray(1024 * 1024)
                // The buffer holds at most 15 MiB. A 2 MiB file gets a 2 MiB buffer, and a 40 MiB
                // file gets 15728640 bytes.
                val buffer = ByteArray(min(file.length, 15 * 1024L * 1024L).toInt())

                var position = 0L
                var morechunks = true
                while (morechunks) {
                    // Each pass reads up to 1 MiB at position through the blocking readChunk. A
                    // 2.5 MiB file takes reads of 1 MiB, 1 MiB and 0.5 MiB, and if BitmapUtil
                    // still asks for more after that, the next read returns nothing and the code
                    // fails with 4.
                    val read = readChunk(file, bytes, position, 0, 1024 * 1024).toLong()
                    if (read <= 0L) {
                        listener.onFailure(4, "0 bytes read")
                        return
                    }
                    bytes.copyInto(buffer, position.toInt(), 0, read.toInt())
                    position += read
                    // BitmapUtil only receives the bytes read so far, because of copyOfRange. Its
                    // return value decides whether another chunk is read.
                    morechunks = BitmapUtil.continueGeneratingProgressiveThumbnailForRemoteFile(file, buffer.copyOfRange(0, position.toInt()), 500, false, 15 * 1024L * 1024L, serviceConfiguration, PCloudProgressiveThumbnailListener(listener))
                }
            } else {
                val tempFile = TemporaryDataManager.getTemporaryFile(".tmp")
                if (tempFile != null) {
                    thumbnailForFile(file, tempFile, PCloudThumbnailFileListener(tempFile, listener), null)
                } else {
                    listener.onFailure(-1, "Cannot create temporary file")
                }
            }
        } else {
            listener.onFailure(3, "no service configuration found")
        }
    }

    /**
     * Fetches the pCloud thumbnail into a temporary file and decodes it at size 500, deleting the
     * file afterwards. A decode exception sets thumbnailCreationState to 2. A missing or uncreated
     * temporary file sets it to 3. In both cases the method returns null.
     */
    override fun readExifThumbnail(file: RemoteFile, task: CoroutinesAsyncTask<*, *, *>?): Bitmap? {
        var bitmap: Bitmap? = null
        if (task?.isCancelled == true) return null

        val tempFile = TemporaryDataManager.getTemporaryFile(".tmp")
        val latch = CountDownLatch(1)
        thumbnailForFile(file, tempFile, PCloudExifThumbnailListener(latch), task)
        try {
            latch.await()
        } catch (e: java.lang.InterruptedException) {
        }

        tempFile?.let { tf ->
            if (tf.exists()) {
                try {
                    // The file is decoded at a target size of 500, and the temporary file is
                    // deleted afterwards.
                    bitmap = BitmapUtil.decodeFile(tf, 500, false)
                } catch (ex: Exception) {
                    file.thumbnailCreationState = 2
                } finally {
                    tf.delete()
                }
            } else {
                file.thumbnailCreationState = 3
            }
        } ?: run {
            file.thumbnailCreationState = 3
        }
        return bitmap
    }

    /**
     * Built from the stored host name on every read and always ends in "/", so endpoint names can
     * be appended directly.
     */
    val apiURL: String get() {
        return "https://${getStringPreference(PREFERENCE_API_HOSTNAME)}/"
    }

    private val isAccessTokenValid: Boolean
        private get() {
            return true
        }

    /**
     * Returns one shared client. Settings passed after the first call re-initialise that same
     * instance instead of creating a new one. With null settings, the existing instance is
     * returned unchanged.
     */
    companion object {
        // Singleton
        private var _client: PCloudRESTClient? = null
        fun getInstance(settings: ServiceConfiguration?): PCloudRESTClient {
            if (_client == null) {
                if (settings != null) {
                    _client = PCloudRESTClient(settings)
                } else {
                    _client = PCloudRESTClient()
                }
            } else if (settings != null) {
                _client!!.initWithSettings(settings)
            }
            return _client!!
        }

        const val PROPERTY_ACCESS_TOKEN = "access_token"
        const val PROPERTY_REFRESH_TOKEN = "refresh_token"
        const val PREFERENCE_USER_ID = "pref-user-id"
        const val PREFERENCE_LOCATION_ID = "pref-location-id"
        const val PREFERENCE_API_HOSTNAME = "pref-api-hostname"
        const val PCLOUD_TARGETFOLDER_NAME = "targetFolderName"
        /**
         * Holds the absolute expiry in epoch millis, written by refreshAccessToken.
         */
        const val PROPERTY_EXPIRES = "expires"

        const val PCLOUD_API_VERSION = "2.0"

        const val UPLOAD_URL = "https://upload.pcloud.com/api/2.0/files/content"
        const val UPDATE_URL = "https://upload.pcloud.com/api/2.0/files/%1\$s/content"
        internal const val TAG = "PCloudRESTClient"
        /**
         * Every refresh failure hands this status to the listener.
         */
        const val STATUS_CODE_REAUTHORIZE = 401 // need to reauthorize user
        private const val ENCRYPTION_PASSWORD = "YOUR_ENCRYPTION_PASSWORD"
    }
}

/**
 * Upload progress of a request body, handed on as bytes written out of the total.
 */
internal fun progressRequestBody(progressListener: ProgressListener?): (Long, Long) -> Unit =
    { bytesWritten: Long, contentLength: Long -> progressListener?.onProgress(bytesWritten, contentLength) }
