/*
 * Talks to a photo-hosting REST API (v2 JSON endpoints) through ScribeJava OAuth 1.0a signing and
 * OkHttp transfers. Login runs in two steps: getAuthorizationUrl stores a request token in
 * requestToken, and getAccessToken later exchanges it with the verifier, stores the encrypted
 * tokens in preferences and fetches the user. After that, each API call builds an OAuthRequest,
 * signs it with the cached accessToken/accessTokenSecret pair, sends it and accepts the JSON only
 * when its "Message" is "Ok". Most work is launched in networkScope and reports through the
 * listener interfaces declared at the end. loadDirectory, readChunk, asThumbnailInputStream and
 * readExifThumbnail instead block the caller on a CountDownLatch handed to a listener.
 */
package com.elsavo.photosync.services.smugmug

import android.graphics.Bitmap
import android.util.Size
import androidx.appcompat.app.AppCompatActivity
import com.github.scribejava.core.builder.ServiceBuilder
import com.github.scribejava.core.builder.api.BaseApi
import com.github.scribejava.core.model.OAuth1AccessToken
import com.github.scribejava.core.model.OAuth1RequestToken
import com.github.scribejava.core.model.OAuthRequest
import com.github.scribejava.core.model.Verb
import com.github.scribejava.core.oauth.OAuth10aService
import com.elsavo.background.CoroutinesAsyncTask
import com.elsavo.extensions.lastPathComponent
import com.elsavo.extensions.stringByAddingPathComponent
import com.elsavo.httptools.asRequestBody
import com.elsavo.photosync.BitmapUtil
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.administration.TemporaryDataManager
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.media.TemporaryFileInputStream
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.services.ProgressRequestEntity
import com.elsavo.photosync.services.RemoteDirectoryLoadException
import com.elsavo.photosync.services.RemoteFileHelper
import com.elsavo.photosync.services.SendListener
import com.elsavo.photosync.settings.PhotoSyncPrefs
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.Date
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.launch
import kotlin.jvm.JvmStatic
import okhttp3.Call
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.apache.log4j.Logger
import org.jasypt.util.text.BasicTextEncryptor
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class SmugMugRESTClient : AbstractPhotoSyncTransferClient {
    /**
     * The OkHttp call of the upload in flight. It is replaced on every upload and kept so cancel()
     * can abort it.
     */
    private var uploadCall: Call? = null
    /**
     * Reset to false at the start of each uploadFileWithNameToFolder and set to true by cancel().
     * It is public so other code can read it.
     */
    var _canceledUpload: Boolean = false
    private val _createdOrReadFolder: String = ""
    private var _fileExists: Boolean = false
    /**
     * Created once in initWithSettings. It decrypts the stored API key and secret, and it encrypts
     * and decrypts the access tokens kept in preferences.
     */
    private var textEncryptor: BasicTextEncryptor? = null
    /**
     * Set by either getAuthorizationUrl overload and read by getAccessToken. The token exchange
     * therefore only works on the same instance that produced the authorization URL.
     */
    private var requestToken: OAuth1RequestToken? = null
    /**
     * Built once in initWithSettings and force-unwrapped by most requests, so settings must be
     * applied before any request is made.
     */
    var oauthService: OAuth10aService? = null
    /**
     * Held encrypted and passed through textEncryptor.decrypt when the OAuth service is built;
     * apiSecret is handled the same way.
     */
    private val apiKey: String = "2xi7VnyGTzvmx5ypdu0f+4qWV/l3N95IOtIJpl3p3VhjQsgwX/h+XlVulij+b++Q"
    private val apiSecret: String = "Y+NXJYxKGt2dnwZVKJEQwwdhyU5Usl+1nv3eO8MrbGJVUbDmBkq0QsDpUOUjytYZ"
    /**
     * In-memory plaintext cache of the token. Null means "not loaded yet"; logout() resets it to
     * null so the next read reloads it from preferences.
     */
    private var _accessToken: String? = null
    private var _accessTokenSecret: String? = null
    private var latchfiles: ArrayList<RemoteFile>? = null
    private var fileList: JSONArray? = null

    /**
     * Leaves serviceConfiguration, the encryptor and the OAuth service unset. getInstance calls
     * initWithSettings later when it is given settings.
     */
    constructor() : super()

    constructor(settings: ServiceConfiguration) : super(settings) {
        initWithSettings(settings)
    }

    /**
     * Replaces the configuration on every call but creates the encryptor and the OAuth service
     * only when they are missing. A later call with new settings therefore keeps the existing
     * service. The callback URI is where the authorization page redirects with the OAuth verifier.
     */
    protected fun initWithSettings(settings: ServiceConfiguration) {
        serviceConfiguration = settings
        if (textEncryptor == null) {
            textEncryptor = BasicTextEncryptor()
            textEncryptor!!.setPassword("<ENCRYPTOR_PASSWORD>")
        }
        if (oauthService == null) {
            oauthService = ServiceBuilder()
                    .apiKey(textEncryptor!!.decrypt(apiKey))
                    .apiSecret(textEncryptor!!.decrypt(apiSecret))
                    .callback("photosync://smugmug")
                    .build(SmugMugApi.instance()) as OAuth10aService
        }
    }

    /**
     * Read from preferences on every access, falling back to an empty string. loadAllGalleries
     * uses it as a path component.
     */
    val username: String
        get() = getStringPreference("pref-username") ?: ""

    /**
     * Re-read from preferences on every access. Code that waits for fetchRootUri and then reads
     * this property sees any value stored while it was waiting.
     */
    val rootUri: String
        get() = getStringPreference("pref-rootnode") ?: ""

    /**
     * Runs the blocking request-token call on networkScope. It keeps the token in requestToken for
     * getAccessToken and reports any exception to the listener with status -1.
     */
    fun getAuthorizationUrl(listener: OAuthAuthorizationListener?) {
        networkScope.launch {
            try {
                requestToken = oauthService!!.requestToken
                val authorizationUrl = oauthService!!.getAuthorizationUrl(requestToken)
                listener?.onReceivedAuthorizationURL(authorizationUrl)
            } catch (e: Exception) {
                val errorMessage = e.message ?: "Cannot create authorization URL"
                Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + errorMessage)
                listener?.onReceiveAuthrorizationURLFailed(
                        -1,
                        errorMessage
                )
            }
        }
    }

    /**
     * Same request as the listener overload, but on the calling thread. Any failure returns null
     * and the cause is discarded.
     */
    fun getAuthorizationUrl(): String? {
        try {
            requestToken = oauthService!!.requestToken
            return oauthService!!.getAuthorizationUrl(requestToken)
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * Decrypts the stored token on first read. Any failure, including a missing preference or
     * encryptor, yields an empty string, and that string is cached, so later reads do not retry
     * until logout() clears it.
     */
    internal val accessToken: String get() {
        if (_accessToken == null) {
            try {
                _accessToken = textEncryptor!!.decrypt(getStringPreference(PREFERENCE_ACCESS_TOKEN))
            } catch (e: Exception) {
                _accessToken = ""
            }
        }
        return _accessToken as String
    }

    /**
     * Same lazy decrypt-and-cache rule as accessToken, applied to the stored token secret.
     */
    internal val accessTokenSecret: String get() {
        if (_accessTokenSecret == null) {
            try {
                _accessTokenSecret =
                        textEncryptor!!.decrypt(getStringPreference(PREFERENCE_ACCESS_TOKEN_SECRET))
            } catch (e: Exception) {
                _accessTokenSecret = ""
            }
        }
        return _accessTokenSecret as String
    }

    /**
     * Exchanges the request token kept by getAuthorizationUrl for an access token, using the
     * verifier from the OAuth callback. On success the plaintext values are cached in memory and
     * encrypted copies are written to preferences and saved. The outer listener is not told of
     * success here; it is handed to the wrapper listener given to fetchUserInfo.
     */
    fun getAccessToken(verifyer: String, listener: OAuthAccessTokenListener?) {
        networkScope.launch {
            try {
                val accessToken: OAuth1AccessToken = oauthService!!.getAccessToken(requestToken, verifyer) ?: run {
                    listener?.onReceivedAccessTokenFailed(
                            -1,
                            "Cannot receive access token"
                    )
                    return@launch
                }
                // ScribeJava can return a token object whose fields are null, so both fields are
                // checked before anything is stored.
                if (accessToken.token == null || accessToken.tokenSecret == null) {
                    listener?.onReceivedAccessTokenFailed(
                            -1,
                            "Did not receive access token and secret"
                    )
                    return@launch
                }
                // The in-memory cache is set before preferences are written, so requests made
                // right afterwards sign with the new pair even if saving fails.
                _accessToken = accessToken.token
                _accessTokenSecret = accessToken.tokenSecret
                setPreference(PREFERENCE_ACCESS_TOKEN, textEncryptor!!.encrypt(accessToken.token))
                setPreference(
                        PREFERENCE_ACCESS_TOKEN_SECRET,
                        textEncryptor!!.encrypt(accessToken.tokenSecret)
                )
                saveSettings()
                fetchUserInfo(SmugMugRESTClientAccessTokenListener(this@SmugMugRESTClient, listener))
            } catch (e: Exception) {
                val errorMessage = e.message ?: "Cannot receive access token"
                Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + errorMessage)
                listener?.onReceivedAccessTokenFailed(
                        -1,
                        errorMessage
                )
            }
        }
    }

    fun getDisplayName(): String {
        return getStringPreference("pref-displayname") ?: ""
    }

    /**
     * Reads the same preference key as PROPERTY_ROOT_ID.
     */
    private fun getRootId(): String {
        return getStringPreference("rootid") ?: ""
    }

    /**
     * GETs the !authuser endpoint signed with the current token. Success needs a body shaped like
     * {"Message":"Ok","Response":{"User":{...}}}. An "Ok" reply without a User object is reported
     * as "No user found" with status -1. A non-"Ok" reply passes the JSON "Code" and "Message" to
     * the listener, and an HTTP failure passes the HTTP status code.
     */
    fun fetchUserInfo(listener: UserInfoListener?) {
        networkScope.launch {
            val request = OAuthRequest(Verb.GET, SERVICE_SCOPE + "!authuser", oauthService)
            request.addHeader("Accept", "application/json")
            val accessToken = OAuth1AccessToken(accessToken, accessTokenSecret)
            oauthService!!.signRequest(accessToken, request)
            val response = request.send()
            if (response.isSuccessful) {
                try {
                    val json = JSONObject(response.body)
                    if (json.optString("Message") == "Ok") {
                        val responsejson = json.optJSONObject("Response")
                        responsejson?.let {
                            it.optJSONObject("User")?.let { user ->
                                listener?.onUserInfoSuccess(user)
                                // Returns from the whole coroutine, so the "No user found" failure
                                // below is reached only when Response or User is absent.
                                return@launch
                            }
                        }
                        listener?.onUserInfoFailure(-1, "No user found")
                    } else {
                        val message = json.optString("Message")
                        Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + message)
                        if (listener != null)
                            listener.onUserInfoFailure(json.optInt("Code"), message)
                    }
                } catch (e: JSONException) {
                    val errorMessage = e.message ?: "Error in fetchUserInfo"
                    Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + errorMessage)
                    listener?.onUserInfoFailure(-1, errorMessage)
                } catch (e: IOException) {
                    val errorMessage = e.message ?: "Error in fetchUserInfo"
                    Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + errorMessage)
                    listener?.onUserInfoFailure(-1, errorMessage)
                }
            } else {
                Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + "Error in fetchUserInfo " + response.code)
                listener?.onUserInfoFailure(response.code, "Error in fetchUserInfo")
            }
        }
    }

    /**
     * Calls the same !authuser endpoint as fetchUserInfo. If the reply contains Response.Features,
     * it is added to the caller's userObject in place. Success is reported with userObject whether
     * or not Features was found; only a non-"Ok" reply or an HTTP or parsing error reports
     * failure.
     */
    fun fetchUserFeatures(userObject: JSONObject, listener: UserInfoListener?) {
        networkScope.launch {
            val request = OAuthRequest(Verb.GET, SERVICE_SCOPE + "!authuser", oauthService)
            request.addHeader("Accept", "application/json")
            val accessToken = OAuth1AccessToken(accessToken, accessTokenSecret)
            oauthService!!.signRequest(accessToken, request)
            val response = request.send()
            if (response.isSuccessful) {
                try {
                    val json = JSONObject(response.body)
                    val message = json.optString("Message")
                    if (message == "Ok") {
                        val responsejson = json.optJSONObject("Response")
                        responsejson?.let {
                            it.optJSONObject("Features")?.let { features ->
                                userObject.put("Features", features)
                                listener?.onUserInfoSuccess(userObject)
                                return@launch
                            }
                        }
                        listener?.onUserInfoSuccess(userObject)
                    } else {
                        Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + message)
                        if (listener != null)
                            listener.onUserInfoFailure(json.optInt("Code"), message)
                    }
                } catch (e: JSONException) {
                    val errorMessage = e.message ?: "Error in fetchUserInfo"
                    Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + errorMessage)
                    listener?.onUserInfoFailure(-1, errorMessage)
                } catch (e: IOException) {
                    val errorMessage = e.message ?: "Error in fetchUserInfo"
                    Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + errorMessage)
                    listener?.onUserInfoFailure(-1, errorMessage)
                }
            } else {
                Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + "Error in fetchUserInfo " + response.code)
                listener?.onUserInfoFailure(response.code, "Error in fetchUserInfo")
            }
        }
    }

    /**
     * Normalises a path into an id. Null, empty or "/" becomes "". Otherwise everything from the
     * first colon on is dropped, so "ab12:xyz:9" becomes "ab12" and "ab12" stays unchanged.
     */
    internal fun fixLocalPath(localpath: String?): String {
        if (localpath != null && localpath.isEmpty().not() && localpath != "/") {
            var result = localpath
            if (result.contains(":")) {
                // Cut off everything from the first colon on
                result = result.substring(0, result.indexOf(":"))
            }
            return result
        }
        return ""
    }

    /**
     * Blocking wrapper around getDirectoryListing with file listing on. The list is filled by the
     * countdown listener, which also receives the latch. An interrupt is swallowed and the list is
     * returned as it stands, which may be empty.
     */
    @Throws(RemoteDirectoryLoadException::class)
    fun loadDirectory(localpath: String?): ArrayList<RemoteFile> {
        val files = ArrayList<RemoteFile>()
        val latch = CountDownLatch(1)
        getDirectoryListing(fixLocalPath(localpath), true, LoadDirectoryCountdownListener(files, latch))
        try {
            // Must not run on a networkScope thread that the listing itself needs, or the wait can
            // never end.
            latch.await()
        } catch (e: InterruptedException) {
        }
        return files
    }

    /**
     * True for non-empty paths containing a colon, which is the part that fixLocalPath strips off.
     */
    protected fun isGalleryPath(localpath: String?): Boolean {
        return localpath != null && localpath.isEmpty().not() && localpath.contains(":") == true
    }

    /**
     * Resolves a path to a node id. An empty path or "-1" (the NodeID given to the synthetic "all
     * galleries" entry in loadRoot) maps to the last path component of rootUri, fetching the root
     * URI first if none is stored; for example "a/b/XYZ" gives "XYZ". Any other path is looked up
     * with getNodeInfo, and the wrapper listener reports the result.
     */
    fun nodeIdForLocalPath(localpath: String, listener: NodeIdListener) {
        networkScope.launch {
            val fixedLocalpath = fixLocalPath(localpath)
            if (fixedLocalpath.isEmpty() || fixedLocalpath == "-1") {
                // We are at the root path
                if (rootUri.isEmpty()) {
                    // This await blocks the coroutine's thread until the root-URI listener
                    // releases the latch.
                    val latch = CountDownLatch(1)
                    fetchRootUri(NodeIdRootUriListener(latch))
                    try {
                        latch.await()
                    } catch (e: InterruptedException) {
                    }
                }
                listener.onNodeIdSuccess(rootUri.lastPathComponent())
            } else {
                // Receive node id for full path
                getNodeInfo(fixedLocalpath, NodeIdPathInfoListener(this@SmugMugRESTClient, fixedLocalpath, listener))
            }
        }
    }

    /**
     * Fetches the user record and lets the wrapper listener pass the root URI on to the given
     * listener.
     */
    private fun fetchRootUri(listener: RootUriListener) {
        networkScope.launch {
            fetchUserInfo(SmugMugRESTClientFetchRootUriListener(this@SmugMugRESTClient, listener))
        }
    }

    /**
     * Lists the root node's children page by page. Each recursive call appends to the same files
     * list, and the listener is called once, after the last page. Only category and gallery
     * entries are kept. Paging is 1-based: with Total 450 and a count of 200, the starts go 1,
     * 201, 401; the last page returns Count 50, so the next start is 451, and 450 < 450 fails,
     * which ends the loop.
     */
    protected fun loadRootFolder(files: ArrayList<SmugMugFile>, listener: LoadDirectoryListener?, requestedCount: Int = 200, start: Int = 1) {
        networkScope.launch {
            // rootUri is joined onto the site URI, not the API base, before "!children" is
            // appended.
            val uri = "$WEB_URI".stringByAddingPathComponent(rootUri)
            val request = OAuthRequest(Verb.GET, uri + "!children", oauthService)
            request.addHeader("Accept", "application/json")
            request.addQuerystringParameter("count", requestedCount.toString())
            request.addQuerystringParameter("start", start.toString())

            val token = OAuth1AccessToken(accessToken, accessTokenSecret)
            oauthService?.signRequest(token, request)
            val response = request.send()
            if (response.isSuccessful) {
                try {
                    val json = JSONObject(response.body)
                    val message = json.optString("Message")
                    if (message == "Ok") {
                        var responsejson = json.optJSONObject("Response")
                        responsejson?.let {
                            it.optJSONArray("Node")?.let {
                                for (index in 0 until it.length()) {
                                    val entry = it.optJSONObject(index)
                                    // Each entry is wrapped with the stored user id, or "" when
                                    // none is stored.
                                    val file = SmugMugFile(entry, (getStringPreference(PREFERENCE_USERID) ?: ""), "")
                                    // Only entries whose fileType is TYPE_CATEGORY or TYPE_GALLERY are listed.
                                    if (file.fileType == SmugMugFile.TYPE_CATEGORY || file.fileType == SmugMugFile.TYPE_GALLERY) {
                                        files.add(file)
                                    }
                                }
                            }
                        }
                        responsejson = json.optJSONObject("Response")
                        responsejson?.let {
                            it.optJSONObject("Pages")?.let {
                                // The server's RequestedCount overrides the caller's count for the
                                // next page. The local start holds the page's Count, and newStart
                                // = Start + Count.
                                val requestedCount = it.optInt("RequestedCount", requestedCount)
                                val total = it.optInt("Total", 0)
                                val start = it.optInt("Count", 0)
                                val newStart = it.optInt("Start", 0) + start

                                if (newStart - 1 < total) {
                                    // Load more pages
                                    loadRootFolder(files, listener, requestedCount, newStart)
                                    return@launch
                                }
                            }
                        }
                        // All pages have been loaded
                        RemoteFileHelper.currentFolderContent.clear()
                        RemoteFileHelper.currentFolderContent.addAll(files)
                        listener?.onLoadDirectorySuccess(files)
                    } else {
                        val errorMessage = json.optString("Message")
                        Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + errorMessage)
                        if (listener != null)
                            listener.onLoadDirectoryFailure(json.optInt("Code"), errorMessage)
                    }
                } catch (e: JSONException) {
                    val errorMessage = e.message ?: "Error in loadRootFolder"
                    Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + errorMessage)
                    listener?.onLoadDirectoryFailure(-1, errorMessage)
                } catch (e: IOException) {
                    val errorMessage = e.message ?: "Error in loadRootFolder"
                    Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + errorMessage)
                    listener?.onLoadDirectoryFailure(-1, errorMessage)
                }
            } else {
                // HTTP failures report the status code without logging it.
                listener?.onLoadDirectoryFailure(response.code, "Error in loadRootFolder")
            }
        }
    }

    /**
     * Builds the top-level listing. It first makes sure rootUri is known, then puts a synthetic
     * "all galleries" folder with NodeID "-1" at the front of the list, and finally lets
     * loadRootFolder append the real children. nodeIdForLocalPath treats the "-1" id as the root.
     */
    internal fun loadRoot(listener: LoadDirectoryListener?) {
        networkScope.launch {
            if (rootUri.isEmpty()) {
                var latch = CountDownLatch(1)
                fetchRootUri(LoadRootCountdownListener(latch))
                try {
                    latch.await()
                } catch (e: InterruptedException) {
                }
            }

            val files = ArrayList<SmugMugFile>()

            // The display name comes from string resources, so it follows the device language.
            var nodeinfo = JSONObject()
            nodeinfo.put("NodeID", "-1")
            nodeinfo.put("NiceName", PhotoSyncApp.appContext.resources.getString(R.string.all_galleries))
            nodeinfo.put("Name", PhotoSyncApp.appContext.resources.getString(R.string.all_galleries))
            nodeinfo.put("Type", "Folder")
            nodeinfo.put("Privacy", "Public")
            files.add(SmugMugFile(nodeinfo, (getStringPreference(PREFERENCE_USERID) ?: ""), ""))

            loadRootFolder(files, listener)
        }
    }

    /**
     * Pages through the user's albums at user/<username>!albums using the same Start + Count rule
     * as loadRootFolder. It reads the "Album" array instead of "Node", keeps only category and
     * gallery entries, and replaces the shared folder content before the listener is called once.
     */
    internal fun loadAllGalleries(files: ArrayList<SmugMugFile>, listener: LoadDirectoryListener?, requestedCount: Int = 200, start: Int = 1) {
        networkScope.launch {
            val uri = "$SERVICE_SCOPE".stringByAddingPathComponent("user").stringByAddingPathComponent(username)
            val request = OAuthRequest(Verb.GET, uri + "!albums", oauthService)
            request.addHeader("Accept", "application/json")
            request.addQuerystringParameter("count", requestedCount.toString())
            request.addQuerystringParameter("start", start.toString())

            val token = OAuth1AccessToken(accessToken, accessTokenSecret)
            oauthService?.signRequest(token, request)
            val response = request.send()
            if (response.isSuccessful) {
                try {
                    val json = JSONObject(response.body)
                    val message = json.optString("Message")
                    if (message == "Ok") {
                        var responsejson = json.optJSONObject("Response")
                        responsejson?.let {
                            it.optJSONArray("Album")?.let {
                                for (index in 0 until it.length()) {
                                    val entry = it.optJSONObject(index)
                                    val file = SmugMugFile(entry, (getStringPreference(PREFERENCE_USERID) ?: ""), "")
                                    if (file.fileType == SmugMugFile.TYPE_CATEGORY || file.fileType == SmugMugFile.TYPE_GALLERY) {
                                        files.add(file)
                                    }
                                }
                            }
                        }

                        responsejson = json.optJSONObject("Response")
                        responsejson?.let {
                            it.optJSONObject("Pages")?.let {
                                val requestedCount = it.optInt("RequestedCount", requestedCount)
                                val total = it.optInt("Total", 0)
                                val start = it.optInt("Count", 0)
                                val newStart = it.optInt("Start", 0) + start

                                if (newStart - 1 < total) {
                                    // Load more pages
                                    loadAllGalleries(files, listener, requestedCount, newStart)
                                    return@launch
                                }
                            }
                        }
                        // All pages have been loaded
                        RemoteFileHelper.currentFolderContent.clear()
                        RemoteFileHelper.currentFolderContent.addAll(files)
                        listener?.onLoadDirectorySuccess(files)
                    } else {
                        val errorMessage = json.optString("Message")
                        Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + errorMessage)
                        if (listener != null)
                            listener.onLoadDirectoryFailure(json.optInt("Code"), errorMessage)
                    }
                } catch (e: JSONException) {
                    val errorMessage = e.message ?: "Error in smugmug.albums.get"
                    Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + errorMessage)
                    listener?.onLoadDirectoryFailure(-1, errorMessage)
                } catch (e: IOException) {
                    val errorMessage = e.message ?: "Error in smugmug.albums.get"
                    Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + errorMessage)
                    listener?.onLoadDirectoryFailure(-1, errorMessage)
                }
            } else {
                listener?.onLoadDirectoryFailure(response.code, "Error loading all galleries")
            }
        }
    }

    /**
     * Delegates the request and JSON handling to SmugMugNodeInfoRequest on networkScope.
     */
    fun getNodeInfo(nodeId: String, listener: NodeInfoListener?) {
        networkScope.launch {
            SmugMugNodeInfoRequest(nodeId, this@SmugMugRESTClient, listener).execute()
        }
    }

    /**
     * Runs the album-info task inside this coroutine's scope.
     */
    fun getAlbumInfo(albumId: String, listener: NodeInfoListener?) {
        networkScope.launch {
            SmugMugRESTClientAlbumInfoTask(albumId, this@SmugMugRESTClient, listener).invoke(this)
        }
    }

    /**
     * Lists the node's children into files. A non-empty filterNames narrows the listing to
     * matching names; requestedCount and start control paging.
     */
    fun listFolder(files: ArrayList<SmugMugFile>, nodeId: String, listener: LoadDirectoryListener?, filterNames: String = "", requestedCount: Int = 200, start: Int = 1) {
        networkScope.launch {
            listFolderRequest(this@SmugMugRESTClient, nodeId, requestedCount, start, listener, filterNames, files)
        }
    }

    /**
     * Lists an album's images into files. The parent value is passed through to the request, and
     * filterNames narrows the results the same way as in listFolder.
     */
    fun listAlbumImages(files: ArrayList<SmugMugFile>, albumId: String, parent: String, listener: LoadDirectoryListener?, filterNames: String = "", requestedCount: Int = 200, start: Int = 1) {
        networkScope.launch {
            SmugMugAlbumImagesRequest(albumId, this@SmugMugRESTClient, filterNames, requestedCount, start, listener, parent, files).execute()
        }
    }

    protected fun getImageInfo(uri: String, listener: JSONObjectResponseListener) {
        networkScope.launch {
            SmugMugImageInfoRequest(uri, this@SmugMugRESTClient, listener).execute()
        }
    }

    /**
     * Node info is fetched for the stripped path, but the original localpath, colon part included,
     * is given to the wrapper listener.
     */
    fun getTargetInfo(localpath: String, listener: TargetInfoListener) {
        networkScope.launch {
            val fixedLocalpath = fixLocalPath(localpath)
            getNodeInfo(fixedLocalpath, SmugMugTargetInfoNodeListener(this@SmugMugRESTClient, localpath, listener))
        }
    }

    fun getDirectoryListing(localpath: String, listFiles: Boolean, listener: LoadDirectoryListener?, filterNames: String = "") {
        networkScope.launch {
            SmugMugRESTClientDirectoryListingTask(localpath, this@SmugMugRESTClient, listener, listFiles, filterNames).invoke(this)
        }
    }

    /**
     * Treats path as an album id and lists its images filtered to fileName. The adapter listener
     * turns the listing into a file-info result.
     */
    override fun fileInfo(fileName: String, path: String, listener: FileInfoListener) {
        networkScope.launch {
            val files = ArrayList<SmugMugFile>()
            listAlbumImages(files, path, "", SmugMugRESTClientFileInfoListener(listener), fileName)
        }
    }

    /**
     * Resolves the parent node id first. Creation continues in the node-id listener, which
     * receives the folder name, type and privacy flags.
     */
    fun createFolder(localpath: String, folder: String, isFolder: Boolean, isPublic: Boolean, listener: CreateFolderListener?) {
        networkScope.launch {
            nodeIdForLocalPath(localpath, NodeIdListenerForCreateFolder(listener, this@SmugMugRESTClient, folder, isFolder, isPublic))
            val fixedPath = fixLocalPath(localpath)
        }
    }

    /**
     * Runs the server-side creation on networkScope once the parent node id is known.
     */
    internal fun _createFolder(nodeId: String, folder: String, isFolder: Boolean, isPublic: Boolean, listener: CreateFolderListener?) {
        networkScope.launch {
            createFolderOnServer(nodeId, folder, isFolder, isPublic, listener)
        }
    }

    /**
     * Clears only the in-memory tokens. The encrypted copies stay in preferences, so the next read
     * of accessToken decrypts them again.
     */
    fun logout() {
        _accessToken = null
        _accessTokenSecret = null
    }

    /**
     * Only SmugMugFile objects with a download URI can be streamed. Their image info is fetched,
     * and the response listener produces the stream URL.
     */
    override fun streamUrlForRemoteFile(file: RemoteFile, listener: StreamUrlListener) {
        if (file is SmugMugFile) {
            if (file.downloadUri != null)
                getImageInfo(file.downloadUri!!, StreamUrlResponseListener(listener, file))
            else
                listener.onStreamUrlFailure()
        } else
            listener.onStreamUrlFailure()
    }

    /**
     * Checks for cancellation before starting. Any RemoteFile passed in must be a SmugMugFile and
     * tempfile must be non-null, because both are forced here. A rangeStart and rangeLength of 0
     * are the values used for a whole-file download; readChunk passes its position and len
     * instead.
     */
    private fun downloadSmugMugFileToTempfile(remoteFile: RemoteFile, tempfile: File?, listener: DownloadFileListener?, task: CoroutinesAsyncTask<*, *, *>?, rangeStart: Long = 0, rangeLength: Long = 0) {
        if (task != null && task.isCancelled) {
            listener?.onFileDownloadFailure(remoteFile, -1, "Canceled")
        } else {
            val remoteFile = remoteFile as SmugMugFile
            if (remoteFile.downloadUri != null) {
                getImageInfo(remoteFile.downloadUri!!, DownloadSmugMugFileResponseListener(listener, remoteFile, this, rangeLength, rangeStart, tempfile!!, task))
            } else
                listener?.onFileDownloadFailure(remoteFile, -1, "No uri found")
        }
    }

    /**
     * Downloads the whole file: the range arguments keep their 0 defaults.
     */
    override fun downloadRemoteFileToTempfile(remoteFile: RemoteFile, tempfile: File, listener: DownloadFileListener?, task: CoroutinesAsyncTask<*, *, *>?) {
        downloadSmugMugFileToTempfile(remoteFile, tempfile, listener, task)
    }

    override fun progressiveImageDownload(file: RemoteFile, loadLimit: Long, task: CoroutinesAsyncTask<*, *, *>?, listener: ProgressiveImageDownloadListener) {
    }

    protected fun deleteRemoteFileWithId(imageId: String?, listener: DeleteFileListener?) {
        networkScope.launch {
            deleteRemoteFileWithIdOnServer(imageId, listener)
        }
    }

    override fun deleteRemoteFile(file: RemoteFile, listener: DeleteFileListener?) {
        // The file's fullpath is used as the image id for deletion.
        deleteRemoteFileWithId(file.fullpath, listener)
    }

    /**
     * Downloads into a fresh ".tmp" file, prepares the preview from it, then reports success with
     * the original remoteFile, status 0 and "success". Failure and progress are forwarded
     * unchanged. When no temporary file can be created, nothing is started and no listener method
     * is called.
     */
    override fun createFullScreenPreview(remoteFile: RemoteFile, listener: CreateFullScreenPreviewListener?, task: CoroutinesAsyncTask<*, *, *>?) {
        val tempFile = TemporaryDataManager.getTemporaryFile(".tmp")
        if (tempFile != null) {
            downloadRemoteFileToTempfile(remoteFile, tempFile, object : DownloadFileListener {
                override fun onFileDownloadSuccess(f: RemoteFile, statusCode: Int, statusText: String) {
                    processFileForFullScreenPreview(remoteFile, tempFile)
                    listener?.onFileDownloadSuccess(remoteFile, 0, "success")
                }

                override fun onFileDownloadFailure(f: RemoteFile, statusCode: Int, statusText: String) {
                    listener?.onFileDownloadFailure(f, statusCode, statusText)
                }

                override fun onFileDownloadProgress(f: RemoteFile, totalRead: Long, fileSize: Long) {
                    listener?.onFileDownloadProgress(f, totalRead, fileSize)
                }
            }, task)
        }
    }

    /**
     * Blocking ranged read. The range is downloaded into a fresh temporary file, the caller waits
     * on the latch, and the bytes are copied to b at off only if they fit. For example, with b of
     * 8192 bytes and 4096 bytes downloaded, off 0 copies them all and returns 4096, but off 6000
     * leaves 2192 bytes of room and returns 0. The temporary file is deleted in both cases.
     */
    @Throws(IOException::class)
    override fun readChunk(file: RemoteFile, b: ByteArray, position: Long, off: Int, len: Int): Int {
        val tempFile = TemporaryDataManager.getTemporaryFile(".tmp")!!
        val latch = CountDownLatch(1)
        downloadSmugMugFileToTempfile(file, tempFile, ReadChunkCountdownListener(latch), null, position, len.toLong())
        try {
            latch.await()
        } catch (e: InterruptedException) {
        }

        val fileBytes = tempFile.readBytes()
        if (fileBytes.size <= b.size - off) {
            fileBytes.copyInto(b, off, 0, fileBytes.size)
        }

        // Delete temp file
        tempFile.delete()

        return if (fileBytes.size <= b.size - off) {
            fileBytes.size
        } else {
            0
        }
    }

    /**
     * Blocks until the thumbnail is downloaded into a ".jpg" temporary file. It returns a stream
     * over that file when the file is non-empty, and null otherwise or when no temporary file is
     * available.
     */
    override fun asThumbnailInputStream(file: RemoteFile, size: Size): InputStream? {
        val latch = CountDownLatch(1)
        val tempFile = TemporaryDataManager.getTemporaryFile(".jpg")
        return if (tempFile != null) {
            thumbnailForFile(file, tempFile, ThumbnailCountdownListener(latch), null)
            try {
                latch.await()
            } catch (e: InterruptedException) {
            }
            if (tempFile.length() > 0) {
                return TemporaryFileInputStream(tempFile)
            }
            null
        } else
            null
    }

    /**
     * Downloads the thumbnail synchronously on the calling thread with OkHttp execute(), copying
     * it in 4096-byte chunks. On each path that returns normally the listener is called exactly
     * once, which the latch-based callers depend on. The final success check is whether the target
     * file exists, so an IOException, which deletes the file, ends as "File does not exist". An
     * HTTP failure or a missing thumbnail URL sets thumbnailCreationState to 3.
     */
    private fun thumbnailForFile(file: RemoteFile, targetFile: File?, listener: ThumbnailFileListener?, task: CoroutinesAsyncTask<*, *, *>?) {
        if (task != null && task.isCancelled) {
            listener?.onThumbnailFailure(-1, "Canceled")
        } else {
            val smugmugFile = file as SmugMugFile
            val uri = smugmugFile.thumbnailUrl
            if (uri != null && uri != "") {
                val httpClient = newClient()
                val request = Request.Builder()
                        .url(uri)
                        .get()
                        .build()

                val call = httpClient.newCall(request)
                var response: Response? = null
                try {
                    response = call.execute()
                    if (!response.isSuccessful) {
                        val errorMessage = if (response != null)
                            "Cannot download file: " + response.message
                        else
                            "Cannot download file"
                        Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + errorMessage)

                        // Returns straight after reporting, skipping the existence check below.
                        smugmugFile.thumbnailCreationState = 3
                        targetFile?.delete()
                        listener?.onThumbnailFailure(-1, "Cannot download file")
                        return
                    } else {
                        val `is`: InputStream = response.body!!.byteStream()

                        val fos = FileOutputStream(targetFile)
                        val buffer = ByteArray(4096)
                        var len: Int
                        while (`is`.read(buffer).also { len = it } != -1) {
                            fos.write(buffer, 0, len)
                            if (task?.isCancelled == true) {
                                fos.close()
                                call.cancel()
                                targetFile?.delete()
                            }
                        }
                        response.close()
                        fos.close()
                    }
                } catch (e: IOException) {
                    val errorMessage = if (response != null)
                        "Cannot download thumbnail for file: " + response.message
                    else
                        "Cannot download thumbnail for file"
                    Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + errorMessage)

                    // Delete target file
                    targetFile?.delete()
                }

                if (targetFile != null) {
                    if (targetFile.exists()) {
                        listener?.onThumbnailSuccess(targetFile)
                        return
                    } else
                        listener?.onThumbnailFailure(-1, "File does not exist")
                } else
                    listener?.onThumbnailFailure(-1, "File does not exist")
            } else {
                smugmugFile.thumbnailCreationState = 3
                listener?.onThumbnailFailure(-1, "Canceled")
            }
        }
    }

    /**
     * Reuses thumbnailForFile and decodes the result with BitmapUtil, passing 500 and false. A
     * decode exception sets thumbnailCreationState to 2 and leaves the temporary file in place. A
     * missing file, or no temporary file at all, sets it to 3.
     */
    override fun readExifThumbnail(file: RemoteFile, task: CoroutinesAsyncTask<*, *, *>?): Bitmap? {
        if (task != null && task.isCancelled) {
            return null
        }

        var thumbnailBytes: Bitmap? = null
        // Download thumbnail
        var tempFile = TemporaryDataManager.getTemporaryFile(".tmp")
        val latch = CountDownLatch(1)
        thumbnailForFile(file, tempFile, ThumbnailCountdownListener(latch), task)
        try {
            latch.await()
        } catch (e: InterruptedException) {
        }
        if (tempFile != null) {
            if (tempFile.exists()) {
                try {
                    thumbnailBytes = BitmapUtil.decodeFile(tempFile, 500, false)
                    tempFile.delete()
                } catch (e: Exception) {
                    file.thumbnailCreationState = 2
                }
            } else {
                file.thumbnailCreationState = 3
            }
            return thumbnailBytes
        }
        file.thumbnailCreationState = 3
        return null
    }

    /**
     * The upload goes through OkHttp, while ScribeJava is used only to produce signed OAuth
     * headers for the same POST URL. OAuth 1.0a leaves a non-form body out of the signature, so
     * signing without the media body is sufficient. localpath is sent as the album URI header. The
     * caption becomes a caption or a title depending on the caption-target preference (default
     * "caption"); any other value sends neither. The result arrives asynchronously in
     * UploadResponseCallback.
     */
    fun uploadFileWithNameToFolder(mediaFile: MediaFile, fn: String, localpath: String, folders: ArrayList<String>, creationDate: Date, caption: String?, listener: UploadFileListener?, changeListener: ProgressRequestEntity.UploadListener?, sendListener: SendListener?) {
        _canceledUpload = false

        sendListener?.onHideAdditionalInformation()

        networkScope.launch {
            val tagarray = ArrayList<String>()

            val uri = "https://upload.smugmug.com/"
            val request = OAuthRequest(Verb.POST, uri, oauthService)
            request.addHeader("X-Smug-FileName", fn)
            request.addHeader("X-Smug-AlbumUri", localpath)
            request.addHeader("X-Smug-ResponseType", "JSON")
            request.addHeader("X-Smug-Version", "v2")

            if (caption != null) {
                val whatetodo = PhotoSyncPrefs.getStringPreference(serviceConfiguration, PREFERENCE_CAPTION_TARGET, "caption")
                if (whatetodo == "caption")
                    request.addHeader("X-Smug-Caption", caption)
                else if (whatetodo == "title")
                    request.addHeader("X-Smug-Title", caption)
            }

            val token = OAuth1AccessToken(accessToken, accessTokenSecret)
            oauthService!!.signRequest(token, request)

            val httpClient = newClient()
            // The body streams the media file and reports bytes written through the progress
            // function to changeListener.
            val requestBody: RequestBody = mediaFile.asRequestBody(UploadProgressFunction(changeListener))
            val builder = Request.Builder().url(uri).post(requestBody)
            // Copy the signed OAuth headers onto the OkHttp request
            val headers = request.headers
            for ((key, value) in headers) {
                builder.addHeader(key, value)
            }
            val smugmugRequest = builder.build()

            // Stored before enqueueing so a cancel() that arrives during the transfer can abort
            // it.
            uploadCall = httpClient.newCall(smugmugRequest)
            uploadCall!!.enqueue(UploadResponseCallback(this@SmugMugRESTClient, listener, mediaFile, fn))
        }
    }

    override fun findFile(fileName: String, path: String, listener: FindFileListener) {
        // Lists the path with fileName as the name filter; the adapter listener picks out the
        // matching file, if any.
        getDirectoryListing(fixLocalPath(path), true, SmugMugRESTClientFindFileListener(listener, fileName), fileName)
    }

    /**
     * Decides how a name clash is handled before uploading. With overwrite enabled, the file is
     * looked up by name in the last component of localpath; a match is deleted first and the
     * upload continues in DeleteThenUploadListener, otherwise the upload starts directly. With
     * overwrite disabled, the superclass check is asked for a name that does not clash, starting
     * at suffix counter 1 and passing the content length. Nothing happens, and no listener is
     * called, when serviceConfiguration is null.
     */
    fun uploadFileToFolder(mediaFile: MediaFile, fn: String, localpath: String, folders: ArrayList<String>, creationDate: Date, caption: String?, listener: UploadFileListener?, changeListener: ProgressRequestEntity.UploadListener?, sendListener: SendListener?) {
        if (sendListener != null) {
            val checkingFileExistsText = PhotoSyncApp.appContext.resources.getString(R.string.check_for_duplicates)
            sendListener.onShowAdditionalInformation(checkingFileExistsText)
        }

        val service = serviceConfiguration ?: return

        // The length is computed once here and passed to the name check, which compares it with
        // existing files.
        val contentLength: Long = mediaFile.calculateLength()

        if (PhotoSyncPrefs.getFileOverwrite(service)) {
            // Replace files and delete existing
            findFile(fn, localpath.lastPathComponent(), object : FindFileListener {

                override fun onFindFileSuccess(remoteFile: RemoteFile?) {
                    if (remoteFile != null) {
                        deleteRemoteFileWithId((remoteFile as SmugMugFile).fullpath, DeleteThenUploadListener(this@SmugMugRESTClient, mediaFile, fn, localpath, folders, creationDate, caption, listener, changeListener, sendListener))
                    } else
                        uploadFileWithNameToFolder(mediaFile, fn, localpath, folders, creationDate, caption, listener, changeListener, sendListener)
                }

                override fun onFindFileFailure(statusCode: Int, statusText: String) {
                    listener?.onFileUploadFailure(mediaFile, statusCode, statusText)
                }
            })

        } else {
            // Do not overwrite file but append suffix to filename
            getSafeFilenameIfFileWithDifferentSizeAndNameExists(service, localpath, fn, contentLength, 1, JSONObjectUploadListener(listener, this, mediaFile, localpath, folders, creationDate, caption, changeListener, sendListener, fn))
        }
    }

    override fun cancel() {
        // Runs on networkScope, so the flag is set after cancel() returns, not at once.
        networkScope.launch {
            if (uploadCall != null) {
                uploadCall!!.cancel()
            }
            _canceledUpload = true
        }
    }

    override fun disconnect() {
    }

    fun login(c: AppCompatActivity, listener: CompleteAuthenticationListener?) {

    }

    fun initialize(listener: CompleteAuthenticationListener?) {
    }

    fun renameFile(localpath: String, newName: String, listener: RenameFileListener?) {
    }

    fun isConnected(): Boolean {
        return false
    }

    /**
     * Result of the !authuser lookups. fetchUserFeatures reuses it, returning the user object with
     * Features added.
     */
    interface UserInfoListener {
        fun onUserInfoSuccess(json: JSONObject)

        fun onUserInfoFailure(statusCode: Int, statusText: String)
    }

    interface RootUriListener {
        fun onRootUriSuccess(uri: String)

        fun onRootUriFailure(statusCode: Int, statusText: String)
    }

    interface NodeInfoListener {
        fun onNodeInfoSuccess(data: JSONObject)

        fun onNodeInfoFailure(statusCode: Int, statusText: String)
    }

    interface CreateFolderListener {
        fun onCreateFolderSuccess(folderId: String)

        fun onCreateFolderFailure(statusCode: Int, statusText: String)
    }

    interface SmugMugRequestListener {
        fun onSmugMugRequestSuccess(response: JSONObject)

        fun onSmugMugRequestFailure(statusCode: Int, statusText: String)
    }

    interface LoadDirectoryListener {
        fun onLoadDirectorySuccess(files: ArrayList<SmugMugFile>)

        fun onLoadDirectoryFailure(statusCode: Int, statusText: String)
    }

    interface OAuthAuthorizationListener {
        fun onReceivedAuthorizationURL(url: String)

        fun onReceiveAuthrorizationURLFailed(statusCode: Int, statusText: String)
    }

    /**
     * Completes the login begun with OAuthAuthorizationListener. Failures carry -1 or the server's
     * code.
     */
    interface OAuthAccessTokenListener {
        fun onReceivedAccessToken()

        fun onReceivedAccessTokenFailed(statusCode: Int, statusText: String)
    }

    interface FilenameCheckListener {

        fun onFilenameCheckSuccess(result: JSONObject)

        fun onFilenameCheckFailure()
    }

    /**
     * Reports whether the target path is an album, together with its node id, album id and album
     * URI.
     */
    interface TargetInfoListener {
        fun onTargetInfoSuccess(isAlbum: Boolean, nodeId: String, albumId: String, albumUri: String)

        fun onTargetInfoFailure(statusCode: Int, statusText: String)
    }

    interface HomepageCategoryListener {
        fun onCategoryFoundResult(id: String)
    }

    interface RenameFileListener {
        fun onRenameFileSuccess()

        fun onRenameFileFailure(statusCode: Int, statusText: String)
    }

    interface CompleteAuthenticationListener {
        fun onCompleteAuthenticationSuccess(url: String)

        fun onCompleteAuthenticationFailure(statusCode: Int, statusText: String)
    }

    /**
     * Used by nodeIdForLocalPath and by the first step of createFolder.
     */
    interface NodeIdListener {
        fun onNodeIdSuccess(nodeId: String)

        fun onNodeIdFailure(statusCode: Int, statusText: String)
    }

    /**
     * Preference keys and API bases shared by this client and its helper listeners and requests.
     */
    companion object {
        const val PREFERENCE_ROOT_NODE = "pref-rootnode"
        const val PREFERENCE_USERID = "pref-userid"
        const val PREFERENCE_ACCOUNT_TYPE = "pref-accounttype"
        const val PREFERENCE_ACCESS_TOKEN = "pref-access-token"
        const val PREFERENCE_ACCESS_TOKEN_SECRET = "pref-access-token-secret"
        const val PREFERENCE_CAPTION_TARGET = "pref-caption-target"
        /**
         * Matches the key read by getRootId.
         */
        const val PROPERTY_ROOT_ID = "rootid"

        /**
         * API requests append paths such as "!authuser" or "user/<name>!albums" to this base.
         * WEB_URI is instead joined with the stored rootUri.
         */
        private const val SERVICE_SCOPE = "https://www.smugmug.com/api/v2"
        private const val WEB_URI = "https://www.smugmug.com/"

        internal val TAG = "SmugMugRESTClient"

        private var _client: SmugMugRESTClient? = null

        /**
         * Shared instance. The first call creates it, with or without settings. Later calls with
         * settings re-run initWithSettings, which swaps the configuration but keeps the existing
         * OAuth service and encryptor. Later calls with null return the instance unchanged.
         */
        @JvmStatic fun getInstance(settings: ServiceConfiguration?): SmugMugRESTClient {
            if (_client == null)
            {
                _client = if (settings != null) {
                    SmugMugRESTClient(settings)
                } else {
                    SmugMugRESTClient()
                }
            } else if (settings != null) {
                _client!!.initWithSettings(settings)
            }
            return _client!!
        }

        /**
         * Callers pass a status code from a failure callback; only 36 counts as revoked access.
         */
        fun isAccessRevoked(statusCode: Int): Boolean {
            return statusCode == 36
        }
    }
}
