/*
 * Talks to the Dropbox HTTP API for the sync app: OAuth sign-in through AppAuth, folder listing,
 * downloads, thumbnails, existence checks, folder creation, deletion and uploads. Most operations
 * pass through performActionWithAccessToken, which gets a token and then calls a listener. That
 * listener builds an OkHttp request with a Bearer header and, for file calls, a
 * Dropbox-Api-Path-Root header naming the root namespace, and hands the response to a callback
 * class. Blocking variants launch the asynchronous form on networkScope and wait on a
 * CountDownLatch. The account JSON stored under "pref-accountdata" supplies the home path,
 * namespace IDs and account type.
 */
package com.elsavo.photosync.services.dropbox

import android.graphics.Bitmap
import android.net.Uri
import android.util.Size
import com.elsavo.background.CoroutinesAsyncTask
import com.elsavo.extensions.lastPathComponent
import com.elsavo.extensions.stringByAddingPathComponent
import com.elsavo.httptools.CountingResponseBody
import com.elsavo.httptools.ProgressListener
import com.elsavo.photosync.BitmapUtil
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.toInputStream
import com.elsavo.photosync.administration.TemporaryDataManager
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.encryption.usesClientSideEncryption
import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.services.ProgressRequestEntity
import com.elsavo.photosync.services.RemoteDirectoryLoadException
import com.elsavo.photosync.services.RemoteFileHelper
import com.elsavo.photosync.services.SendListener
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.util.JSONUtil
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.CodeVerifierUtil
import net.openid.appauth.ResponseTypeValues
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.jasypt.util.text.BasicTextEncryptor
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The companion object keeps one shared instance. authRequest is only built, and textEncryptor
 * only created, by initWithSettings, which runs from the settings constructor or from
 * getInstance(settings). Without it, accessToken returns an empty string.
 */
class DropboxRESTClient : AbstractPhotoSyncTransferClient {
    /**
     * Nothing to close here; each operation calls newClient() for its own OkHttp client.
     */
    override fun disconnect() {}

    /**
     * Loaded lazily from preferences on first read and cached afterwards, because loadAuthState
     * returns an AuthState in both of its branches.
     */
    var authState: AuthState? = null
        get() {
            // A malformed stored JSON string makes AuthState.jsonDeserialize throw a JSONException
            // out of this getter.
            if (field == null) {
                field = loadAuthState()
            }
            return field
        }
    /**
     * Set only by initWithSettings; it stays null for a client made with the no-argument
     * constructor until getInstance passes settings.
     */
    var authRequest: AuthorizationRequest? = null

    /**
     * Raised by cancel() and cleared by reset(), by cancel's own coroutine and by
     * uploadFileToFolder. uploadFileToFolder checks it once, when its coroutine starts.
     */
    private var _cancel: Boolean = false
    /**
     * Set to true by cancel() after it cancels uploadCall, and cleared at the start of each
     * uploadFileToFolder; it is internal, so other classes in this module can read it.
     */
    internal var _canceledUpload: Boolean = false
    /**
     * The call that cancel() aborts; this client only reads it, and it is internal so other
     * classes in the module can assign it.
     */
    internal var uploadCall: Call? = null

    /**
     * Writes the serialized AuthState under "pref-authstate". loadAuthState reads that key, and
     * performActionWithAccessToken uses its presence to choose the token-refresh path.
     */
    internal fun saveAuthState() {
        val authState = authState
        if (authState != null) {
            setPreference("pref-authstate", authState.jsonSerializeString())
            saveSettings()
        }
    }

    private fun loadAuthState(): AuthState? {
        // If the preference is present, return its value
        val authStateJson = getStringPreference("pref-authstate", "")

        // An empty preference means no OAuth session has been saved yet.
        if (authStateJson.isNotEmpty()) {
            return AuthState.jsonDeserialize(authStateJson)
        }

        // A fresh, unauthorized AuthState that only knows the authorize and token endpoints.
        val serviceConfig = AuthorizationServiceConfiguration(
            Uri.parse("https://www.dropbox.com/oauth2/authorize"),
            Uri.parse("https://api.dropboxapi.com/oauth2/token")
        )

        return AuthState(serviceConfig)
    }

    /**
     * Only _cancel is cleared; _canceledUpload keeps its value until the next uploadFileToFolder.
     */
    override fun reset() {
        _cancel = false
    }

    /**
     * Created once, with a fixed password, and used to decrypt APP_KEY and the stored access
     * token.
     */
    internal var textEncryptor: BasicTextEncryptor? = null
    private var httpClient: OkHttpClient? = null

    constructor() : super() {
    }

    constructor(settings: ServiceConfiguration) : super(settings) {
        initWithSettings(settings)
    }

    /**
     * Stores the settings and builds an authorization-code request with PKCE. The offline token
     * access type asks the token endpoint for a refresh token. getInstance calls this again
     * whenever the settings change, so each call produces a new code verifier and a new
     * authRequest.
     */
    protected fun initWithSettings(settings: ServiceConfiguration) {
        serviceConfiguration = settings

        if (textEncryptor == null) {
            textEncryptor = BasicTextEncryptor()
            textEncryptor!!.setPassword("dropboxAPI")
        }

        val serviceConfiguration = AuthorizationServiceConfiguration(
            Uri.parse("https://www.dropbox.com/oauth2/authorize"),
            Uri.parse("https://api.dropboxapi.com/oauth2/token")
        )
        // The client ID is the decrypted APP_KEY; the !! below throws if textEncryptor gives no
        // value.
        val clientId: String? = textEncryptor?.decrypt(APP_KEY)
        val redirectUri = Uri.parse("photosync://dropbox")
        val builder = AuthorizationRequest.Builder(
            serviceConfiguration,
            clientId!!,
            ResponseTypeValues.CODE,
            redirectUri
        )
        // Asks the authorization page to show the login screen even when a browser session already
        // exists.
        builder.setPrompt("login")
        // A new random verifier is made for every request, and its challenge is derived from it.
        // The built AuthorizationRequest keeps the verifier, so a token exchange built later from
        // the matching AuthorizationResponse can send it.
        val codeVerifier = CodeVerifierUtil.generateRandomCodeVerifier()
        builder.setCodeVerifier(
            codeVerifier,
            CodeVerifierUtil.deriveCodeVerifierChallenge(codeVerifier),
            CodeVerifierUtil.getCodeVerifierChallengeMethod()
        )
        // token_access_type=offline is the Dropbox parameter that requests a long-lived refresh
        // token alongside the access token.
        val requestParams: MutableMap<String?, String?> = HashMap()
        requestParams.put("token_access_type", "offline")
        builder.setAdditionalParameters(requestParams)

        authRequest = builder.build()
    }

    /**
     * Builds a client whose network interceptor wraps every response body in CountingResponseBody,
     * so the listener is told about progress as the body is read. Reads may take up to 120
     * seconds, which suits large downloads; connects and writes time out after 20 seconds.
     */
    fun newClient(listener: ProgressListener): OkHttpClient {
        val client: OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .addNetworkInterceptor { chain ->
                val originalResponse = chain.proceed(chain.request())
                // Only the body is replaced; status and headers of the network response pass
                // through unchanged.
                val builder = originalResponse.newBuilder()
                builder
                    .body(
                        CountingResponseBody(
                            originalResponse.body!!,
                            listener
                        )
                    )
                    .build()
            }
            .build()
        // This sets the java.util.logging level for loggers under the OkHttpClient class name; the
        // client built above is not changed by it.
        val logger = Logger.getLogger(OkHttpClient::class.java.name)
        logger.level = Level.FINE
        return client
    }

    /**
     * Decrypts the token stored under PROPERTY_ACCESS_TOKEN. Any exception, including a null
     * encryptor hitting the !! or a decryption error, yields an empty string instead of failing.
     */
    internal val accessToken: String
        get() = try {
            textEncryptor?.decrypt(this.getStringPreference(PROPERTY_ACCESS_TOKEN))!!
        } catch (e: Exception) {
            ""
        }

    /**
     * Exchanges an authorization response for tokens by running AccessTokenTask on networkScope;
     * the outcome reaches the caller only through the listener.
     */
    fun getAccessToken(response: AuthorizationResponse, listener: OAuthAccessTokenListener?) {
        networkScope.launch {
            AccessTokenTask(response, this@DropboxRESTClient, listener).run()
        }
    }

    /**
     * When an AuthState has been saved, performActionWithFreshTokens refreshes the token if needed
     * before it calls the action. Otherwise the stored access token is passed directly, with no
     * exception. Either way the listener runs from a coroutine on networkScope.
     */
    private fun performActionWithAccessToken(listener: PerformActionWithAccessTokenListener) {
        networkScope.launch {
            if (getStringPreference("pref-authstate", "")
                    .isNotEmpty()
            ) {
                authState?.performActionWithFreshTokens(
                    PhotoSyncApp.authorizationService(),
                    PerformActionAuthStateAction(this@DropboxRESTClient, listener)
                )
            } else {
                listener.execute(accessToken, null)
            }
        }
    }

    /**
     * Reports success at once without any network call; refreshing is done by
     * performActionWithFreshTokens when a request needs a token.
     */
    fun refreshAccessToken(listener: OAuthAccessTokenListener?) {
        listener?.onReceivedAccessToken()
    }

    internal fun fixPath(localpath: String, isDir: Boolean): String {
        var localpath = localpath
        // Adds a leading slash when the path is non-empty and a trailing one for directories, so
        // "a/b" with isDir true becomes "/a/b/" at this step.
        localpath = java.lang.String.format(
            "%1\$s%2\$s",
            if (localpath.length > 0) "/" + localpath else "",
            if (isDir) "/" else ""
        )
        localpath = Regex("").replace(localpath, "/")
        // Removes one trailing slash, so directory and file forms end up the same.
        if (localpath.endsWith("/")) {
            localpath = localpath.substring(0, localpath.length - 1)
        }
        // A bare "/" becomes the empty string, which the Dropbox API uses to address the root
        // folder.
        if (localpath == "/") {
            localpath = ""
        }
        return localpath
    }


    /**
     * Revokes the token by posting an empty body to token/revoke, and reports through
     * LogoutCallback. It reads the accessToken property directly instead of going through
     * performActionWithAccessToken, so no refresh happens first.
     */
    fun logout(listener: LogoutListener?) {
        val client = newClient()
        // An empty body with no content type, sent because the endpoint takes no arguments.
        val body: RequestBody = RequestBody.create(null, ByteArray(0), 0, 0)
        val urlFolders = "https://api.dropboxapi.com/2/auth/token/revoke"
        val request: Request = Request.Builder()
            .url(urlFolders)
            .header("Authorization", "Bearer " + accessToken)
            .post(body)
            .build()

        client.newCall(request).enqueue(LogoutCallback(listener))
    }

    /**
     * Starts a listing with an empty accumulator list that later pages are appended to.
     */
    fun loadDirectory(localpath: String, listener: LoadDirectoryListener?) {
        loadDirectory(localpath, ArrayList<RemoteFile>(), listener)
    }

    /**
     * Returns true when the ".tag" of account_type is "basic", and also when the account data is
     * missing or unparsable: JSONObject("") throws, and the catch falls back to "basic".
     */
    val isAccountTypeBasic: Boolean
        get() {
            val accountDataJson = getStringPreference(
                "pref-accountdata",
                ""
            )
            var accountType: String
            try {
                val accountData = JSONObject(accountDataJson)
                val accountTypeObj = accountData.optJSONObject("account_type")
                accountType = accountTypeObj?.optString(".tag", "basic") ?: "basic"
            } catch (e: JSONException) {
                accountType = "basic"
            }

            return accountType == "basic"
        }

    /**
     * True only for the tag "business". Missing data counts as basic, so it returns false then. An
     * account tagged "pro" makes both this and isAccountTypeBasic false.
     */
    val isAccountTypeBusiness: Boolean
        get() {
            val accountDataJson = getStringPreference(
                "pref-accountdata",
                ""
            )
            var accountType = "basic"
            try {
                val accountData = JSONObject(accountDataJson)
                val accountTypeObj = accountData.optJSONObject("account_type")
                if (accountTypeObj != null) accountType = accountTypeObj.optString(".tag", "basic")
            } catch (e: JSONException) {
            }

            return accountType == "business"
        }


    /**
     * Reads root_info.home_path from the stored account data, falling back to "/" when the data or
     * the field is absent.
     */
    protected fun homePath(): String {
        var homePath = "/"
        val accountDataJson = getStringPreference(
            "pref-accountdata",
            ""
        )
        try {
            val accountData = JSONObject(accountDataJson)
            val rootInfo = accountData.optJSONObject("root_info")
            if (rootInfo != null) {
                homePath = rootInfo.optString("home_path", "/")
            }
        } catch (e: JSONException) {
        }

        return homePath
    }

    /**
     * Reads the top-level team_member_id from the stored account data, or "" when it is absent or
     * the JSON cannot be parsed.
     */
    protected fun teamMemberId(): String {
        val accountDataJson = getStringPreference(
            "pref-accountdata",
            ""
        )
        var teamMemberId = ""
        try {
            val accountData = JSONObject(accountDataJson)
            teamMemberId = accountData.optString("team_member_id", "")
        } catch (e: JSONException) {
        }

        return teamMemberId
    }

    /**
     * A synthetic directory entry for the root, built fresh on every read with the current time as
     * both dates; the migration puts it first in rebuilt path histories.
     */
    private val rootObject: RemoteFile
        get() {
            val dbrf = DropboxFile("root")
            dbrf.alternateName = "/"
            dbrf.isDirectory = true
            dbrf.creationDate = Date()
            dbrf.lastModificationDate = Date()
            return dbrf
        }

    /**
     * Converts a plain-string target folder into the JSON form {fullpath, filename}. A value that
     * already starts with "{" is left alone, so the conversion runs once per configuration. When
     * the root namespace differs from the home namespace, the target is placed under homePath()
     * and both path histories are rebuilt to start at the root.
     */
    private fun migrateToNamespaces(rootId: String) {
        // Runs only with a configuration and a non-empty target folder.
        if (serviceConfiguration != null && serviceConfiguration!!.targetFolder!!.length > 0) {
            if (!serviceConfiguration!!.targetFolder!!.startsWith("{")) {
                var targetFolder = serviceConfiguration!!.targetFolder
                // Root and home namespace differ in a team space, where paths stored relative to
                // the home folder must be joined under the home path to stay valid against the
                // root.
                if (rootId != homeNameSpaceId()) {
                    // Root namespace differs from the home namespace (team space)
                    targetFolder = homePath().stringByAddingPathComponent(targetFolder!!)
                }
                var json = JSONObject()
                json.put("fullpath", targetFolder)
                json.put("filename", targetFolder!!.lastPathComponent())
                serviceConfiguration!!.targetFolder = json.toString()

                if (rootId != homeNameSpaceId()) {
                    // Root namespace differs from the home namespace (team space)
                    val pathHistory = JSONUtil.deserializeArray(serviceConfiguration!!.pathHistory)

                    // An empty history is left as it is; only existing histories are rebuilt.
                    if (pathHistory.length() > 0) {
                        val newHistory = JSONArray()
                        // The rebuilt history starts with the synthetic root, followed by every
                        // old entry in order.
                        newHistory.put(rootObject)
                        for (i in 0..<pathHistory.length()) {
                            val pathJson = pathHistory.getJSONObject(i)
                            // The first old entry is repointed at the home folder, so navigation
                            // goes root, then home, then the old deeper entries.
                            if (i == 0) {
                                pathJson.put("fullpath", this.homePath())
                                pathJson.put("filename", this.homePath().lastPathComponent())
                            }
                            val pathObject = DropboxFile(pathJson)
                            newHistory.put(pathObject)
                        }
                        serviceConfiguration!!.pathHistory = newHistory.toString()
                    }

                    // The remote path history is rebuilt by the same steps as the path history
                    // above.
                    val remotePathHistory = JSONUtil.deserializeArray(serviceConfiguration!!.remotePathHistory)
                    if (remotePathHistory.length() > 0) {
                        val newRemoteHistory = JSONArray()
                        newRemoteHistory.put(rootObject)
                        for (i in 0..<remotePathHistory.length()) {
                            val pathJson = remotePathHistory.getJSONObject(i)
                            if (i == 0) {
                                pathJson.put("fullpath", this.homePath())
                                pathJson.put("filename", this.homePath().lastPathComponent())
                            }
                            val pathObject = DropboxFile(pathJson)
                            newRemoteHistory.put(pathObject)
                        }
                        serviceConfiguration!!.remotePathHistory = newRemoteHistory.toString()
                    }
                }

                // Saved whenever a plain-string target folder was converted, whether or not the
                // namespaces differ.
                serviceConfiguration!!.save()
            }
        }
    }

    /**
     * Reads root_info.home_namespace_id from the stored account data. It returns "" when root_info
     * is absent or the JSON cannot be parsed; it never fetches anything.
     */
    fun homeNameSpaceId(): String {
        val accountDataJson = getStringPreference(
            "pref-accountdata",
            ""
        )
        val homeNameSpaceId: String
        try {
            val accountData = JSONObject(accountDataJson)
            val rootInfo = accountData.optJSONObject("root_info")

            if (rootInfo != null) {
                homeNameSpaceId = rootInfo.optString("home_namespace_id", "")
                return homeNameSpaceId
            }
        } catch (e: JSONException) {
        }

        return ""
    }

    /**
     * Returns the root namespace ID for the Dropbox-Api-Path-Root header. When the stored account
     * data has no ID, it calls getAccountInfo, blocks the calling thread until
     * RootNameSpaceIdAccountInfoListener counts the latch down, then reads the preference again.
     * Each non-empty result also runs migrateToNamespaces. Every file request builder calls this,
     * so building a request can wait on the network.
     */
    fun rootNameSpaceId(): String {
        val accountDataJson = getStringPreference(
            "pref-accountdata",
            ""
        )
        var rootNameSpaceId = ""
        try {
            val accountData = JSONObject(accountDataJson)
            val rootInfo = accountData.optJSONObject("root_info")

            if (rootInfo != null) {
                rootNameSpaceId = rootInfo.optString("root_namespace_id", "")
            }
        } catch (e: JSONException) {
        }

        if (rootNameSpaceId.isEmpty()) {
            val latch = CountDownLatch(1)

            networkScope.launch {
                this@DropboxRESTClient.getAccountInfo(RootNameSpaceIdAccountInfoListener(latch, this@DropboxRESTClient))
            }
            try {
                // An interrupt ends the wait early, and the preference is read again as it stands.
                latch.await()
            } catch (e: InterruptedException) {
            }

            try {
                val refreshedAccountDataJson = getStringPreference(
                    "pref-accountdata",
                    ""
                )
                val accountData = JSONObject(refreshedAccountDataJson)
                val rootInfo = accountData.optJSONObject("root_info")

                if (rootInfo != null) {
                    rootNameSpaceId = rootInfo.optString("root_namespace_id", "")
                }
            } catch (e: JSONException) {
            }
        }

        // With no ID the migration is skipped, and callers get "" in the path-root header.
        if (rootNameSpaceId.isNotEmpty()) {
            migrateToNamespaces(rootNameSpaceId)
        }
        return rootNameSpaceId
    }


    /**
     * Hands the folder JSON, this client, the listener and the accumulator to
     * LoadDirectoryAuthListener, which acts once a token is available.
     */
    fun loadDirectory(
        localpath: JSONObject,
        files: ArrayList<RemoteFile>,
        listener: LoadDirectoryListener?
    ) {
        performActionWithAccessToken(
            LoadDirectoryAuthListener(
                localpath,
                this,
                listener,
                files
            )
        )
    }

    fun loadDirectory(
        localpath: String,
        files: ArrayList<RemoteFile>,
        listener: LoadDirectoryListener?
    ) {
        // The string form is wrapped in the same {fullpath, filename} JSON that the other overload
        // expects.
        val initialPath = JSONObject()
        initialPath.put("fullpath", localpath)
        initialPath.put("filename", localpath.lastPathComponent())
        loadDirectory(initialPath, files, listener)
    }

    /**
     * Fetches the next page of a listing from the cursor of an earlier response.
     * LoadDirectoryContinueCallback receives the same files list, so pages accumulate in it. A
     * token failure reports -1 with "unauthorized".
     */
    fun loadDirectoryContinue(
        cursor: String,
        files: ArrayList<RemoteFile>,
        listener: LoadDirectoryListener?
    ) {
        performActionWithAccessToken(object : PerformActionWithAccessTokenListener {
            override fun execute(accessToken: String?, ex: Exception?) {
                if (ex == null) {
                    val client = newClient()
                    val jsonBody = JSONObject()
                    try {
                        jsonBody.put("cursor", cursor)
                    } catch (e: JSONException) {
                        org.apache.log4j.Logger.getLogger(TAG)
                            .error(
                                PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(
                                    e,
                                    "Error creating JSON object for loadDirectoryContinue: "
                                )
                            )
                    }
                    // If putting the cursor failed, the error is logged and an empty JSON object
                    // is sent anyway.
                    val content = jsonBody.toString()
                    val body: RequestBody = content.toRequestBody("application/json".toMediaType())
                    val urlFolders = API_URL + "files/list_folder/continue"
                    val request: Request = Request.Builder()
                        .url(urlFolders)
                        .header("Authorization", "Bearer " + accessToken)
                        .post(body)
                        .addHeader(
                            "Dropbox-Api-Path-Root",
                            "{\".tag\": \"root\", \"root\": \"" + rootNameSpaceId() + "\"}"
                        )
                        .build()

                    client.newCall(request).enqueue(
                        LoadDirectoryContinueCallback(
                            files,
                            listener,
                            this@DropboxRESTClient
                        )
                    )
                } else {
                    org.apache.log4j.Logger.getLogger(TAG).error(
                        PhotoSyncApp.getExceptionMessage(ex, PhotoSyncApp.logInfo)
                    )
                    listener?.onLoadDirectoryFailure(-1, "unauthorized")
                }
            }
        })
    }

    /**
     * Blocking form: it runs the listener-based listing on networkScope and waits on the latch.
     * The first recorded error is rethrown, and it is cast, so an error of another type would
     * throw ClassCastException. On success the shared RemoteFileHelper.currentFolderContent is
     * replaced with the result, and a new list is returned. If the wait is interrupted, whatever
     * has been collected so far is returned.
     */
    @Throws(RemoteDirectoryLoadException::class)
    fun loadDirectory(localpath: String): ArrayList<RemoteFile> {
        val responseErrors = ArrayList<Exception>()
        val completeFiles: ArrayList<RemoteFile> = ArrayList()

        val latch = CountDownLatch(1)

        networkScope.launch {
            this@DropboxRESTClient.loadDirectory(localpath, completeFiles, LoadDirectoryCountdownListener(latch, responseErrors))
        }

        try {
            latch.await()
        } catch (e: InterruptedException) {
        }

        if (responseErrors.size > 0) {
            throw responseErrors[0] as RemoteDirectoryLoadException
        }

        val remoteFiles: ArrayList<RemoteFile> = ArrayList<RemoteFile>()
        remoteFiles.addAll(completeFiles)
        RemoteFileHelper.currentFolderContent!!.clear()
        RemoteFileHelper.currentFolderContent!!.addAll(remoteFiles)
        return remoteFiles
    }

    /**
     * The same blocking flow as the String overload, for a folder already given as JSON.
     */
    @Throws(RemoteDirectoryLoadException::class)
    fun loadDirectory(localpath: JSONObject): ArrayList<RemoteFile> {
        val responseErrors = ArrayList<Exception>()
        val completeFiles: ArrayList<RemoteFile> = ArrayList()

        val latch = CountDownLatch(1)

        networkScope.launch {
            this@DropboxRESTClient.loadDirectory(localpath, completeFiles, LoadDirectoryCountdownListener(latch, responseErrors))
        }

        try {
            latch.await()
        } catch (e: InterruptedException) {
        }

        if (responseErrors.size > 0) {
            throw responseErrors[0] as RemoteDirectoryLoadException
        }

        val remoteFiles: ArrayList<RemoteFile> = ArrayList<RemoteFile>()
        remoteFiles.addAll(completeFiles)
        RemoteFileHelper.currentFolderContent!!.clear()
        RemoteFileHelper.currentFolderContent!!.addAll(remoteFiles)
        return remoteFiles
    }

    /**
     * The URL is the same for every file; the file itself is named in the Dropbox-API-Arg header
     * from downloadHeadersForRemoteFile.
     */
    fun downloadUrlForRemoteFile(file: RemoteFile): String {
        return CONTENT_URL + "files/download"
    }

    /**
     * Blocks until DownloadHeadersAccessTokenListener has filled the map and counted down. If the
     * wait is interrupted, the map is returned as it stands, possibly empty.
     */
    fun downloadHeadersForRemoteFile(file: RemoteFile): Map<String, String> {
        val headers = HashMap<String, String>()

        val latch = CountDownLatch(1)

        performActionWithAccessToken(
            DownloadHeadersAccessTokenListener(
                file,
                this,
                headers,
                latch
            )
        )

        try {
            latch.await()
        } catch (e: InterruptedException) {
        }

        return headers
    }

    /**
     * POSTs an empty body to files/download with the path in the Dropbox-API-Arg header and, when
     * length is above zero, a Range header. DownloadContentCallback gets the length, task and
     * call, and delivers the data to the listener. A task that is already cancelled is reported as
     * "Canceled" before any token or network work.
     */
    private fun downloadContent(
        remoteFile: RemoteFile, listener: AbstractPhotoSyncTransferClient.DownloadDataListener?,
        task: CoroutinesAsyncTask<*, *, *>?, offset: Long = 0, length: Long = 0
    ) {
        if (task != null && task.isCancelled()) {
            listener?.onDataDownloadFailure(remoteFile, -1, "Canceled")
            return
        }

        performActionWithAccessToken(object : PerformActionWithAccessTokenListener {
            override fun execute(accessToken: String?, ex: Exception?) {
                if (ex == null) {
                    val client = newClient()

                    val body: RequestBody = ByteArray(0).toRequestBody()

                    val jsonBody = JSONObject()
                    try {
                        jsonBody.put("path", remoteFile.fullpath)
                    } catch (e: JSONException) {
                    }
                    // Header values must be ASCII; UnicodeToASCII copies printable ASCII
                    // characters unchanged.
                    val content = UnicodeToASCII(jsonBody.toString())

                    val url = CONTENT_URL + "files/download"
                    var request: Request.Builder = Request.Builder()
                        .url(url)
                        .header("Authorization", "Bearer " + accessToken)
                        .header("Dropbox-API-Arg", content)

                    // Range ends are inclusive: offset 1000 with length 500 gives
                    // "bytes=1000-1499". A length of 0 sends no Range header, so the whole file is
                    // requested.
                    if (length > 0) {
                        request = request.addHeader(
                            "range",
                            "bytes=" + offset + "-" + (length + offset - 1)
                        )
                    }

                    val call = client.newCall(
                        request
                            .addHeader(
                                "Dropbox-Api-Path-Root",
                                "{\".tag\": \"root\", \"root\": \"" + rootNameSpaceId() + "\"}"
                            )
                            .post(body)
                            .build()
                    )

                    call.enqueue(
                        DownloadContentCallback(
                            listener,
                            remoteFile,
                            accessToken,
                            length,
                            task,
                            call
                        )
                    )
                } else {
                    org.apache.log4j.Logger.getLogger(TAG).error(
                        PhotoSyncApp.getExceptionMessage(ex, PhotoSyncApp.logInfo)
                    )
                    listener?.onDataDownloadFailure(remoteFile, -1, "unauthorized")
                }
            }
        })
    }

    /**
     * Same request as downloadContent, but DownloadFileToTempfileCallback writes the body into
     * tempfile instead of handing bytes to the listener.
     */
    private fun downloadDropboxFileToTempfile(
        remoteFile: RemoteFile,
        tempfile: File,
        listener: AbstractPhotoSyncTransferClient.DownloadFileListener?,
        task: CoroutinesAsyncTask<*, *, *>?, offset: Long = 0, length: Long = 0
    ) {
        if (task != null && task.isCancelled()) {
            listener?.onFileDownloadFailure(remoteFile, -1, "Canceled")
            return
        }

        performActionWithAccessToken(object : PerformActionWithAccessTokenListener {
            override fun execute(accessToken: String?, ex: Exception?) {
                if (ex == null) {
                    val client = newClient()

                    val body: RequestBody = ByteArray(0).toRequestBody()

                    val jsonBody = JSONObject()
                    try {
                        jsonBody.put("path", remoteFile.fullpath)
                    } catch (e: JSONException) {
                    }
                    val content = UnicodeToASCII(jsonBody.toString())

                    val url = CONTENT_URL + "files/download"
                    var request: Request.Builder = Request.Builder()
                        .url(url)
                        .header("Authorization", "Bearer " + accessToken)
                        .header("Dropbox-API-Arg", content)

                    if (length > 0) {
                        request = request.addHeader(
                            "range",
                            "bytes=" + offset + "-" + (length + offset - 1)
                        )
                    }

                    val call = client.newCall(
                        request
                            .addHeader(
                                "Dropbox-Api-Path-Root",
                                "{\".tag\": \"root\", \"root\": \"" + rootNameSpaceId() + "\"}"
                            )
                            .post(body)
                            .build()
                    )

                    call.enqueue(
                        DownloadFileToTempfileCallback(
                            listener,
                            remoteFile,
                            accessToken,
                            tempfile,
                            task,
                            call
                        )
                    )
                } else {
                    org.apache.log4j.Logger.getLogger(TAG).error(
                        PhotoSyncApp.getExceptionMessage(ex, PhotoSyncApp.logInfo)
                    )
                    listener?.onFileDownloadFailure(remoteFile, -1, "unauthorized")
                }
            }
        })
    }

    override fun downloadRemoteFileToTempfile(
        remoteFile: RemoteFile,
        tempfile: File,
        listener: AbstractPhotoSyncTransferClient.DownloadFileListener?,
        task: CoroutinesAsyncTask<*, *, *>?
    ) {
        // Offset and length 0 mean no Range header, so the whole file is downloaded.
        downloadDropboxFileToTempfile(remoteFile, tempfile, listener, task, 0, 0)
    }

    /**
     * POSTs the path to files/delete under the root namespace; DeleteRemoteFileCallback reports
     * the outcome, and a token failure reports -1 with "unauthorized".
     */
    override fun deleteRemoteFile(
        file: RemoteFile, listener: AbstractPhotoSyncTransferClient.DeleteFileListener?
    ) {
        performActionWithAccessToken(object : PerformActionWithAccessTokenListener {
            override fun execute(accessToken: String?, ex: Exception?) {
                if (ex == null) {
                    val client = newClient()
                    val jsonBody = JSONObject()
                    try {
                        jsonBody.put("path", file.fullpath)
                    } catch (e: JSONException) {
                        org.apache.log4j.Logger.getLogger(TAG)
                            .error(
                                PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(
                                    e,
                                    "Error creating JSON object for loadDirectory: "
                                )
                            )
                    }
                    val content = jsonBody.toString()
                    val body: RequestBody = content.toRequestBody("application/json".toMediaType())
                    val urlFolders = API_URL + "files/delete"
                    val request: Request = Request.Builder()
                        .url(urlFolders)
                        .header("Authorization", "Bearer " + accessToken)
                        .post(body)
                        .addHeader(
                            "Dropbox-Api-Path-Root",
                            "{\".tag\": \"root\", \"root\": \"" + rootNameSpaceId() + "\"}"
                        )
                        .build()

                    client.newCall(request).enqueue(DeleteRemoteFileCallback(listener, accessToken))
                } else {
                    org.apache.log4j.Logger.getLogger(TAG).error(
                        PhotoSyncApp.getExceptionMessage(ex, PhotoSyncApp.logInfo)
                    )
                    listener?.onFileDeleteFailure(-1, "unauthorized")
                }
            }
        })
    }

    /**
     * Downloads the whole file to a temporary file, runs processFileForFullScreenPreview on it,
     * then reports success with status 0 for the original remoteFile. Failures and progress are
     * passed on unchanged. If no temporary file can be obtained, it returns without calling the
     * listener.
     */
    override fun createFullScreenPreview(
        remoteFile: RemoteFile,
        listener: AbstractPhotoSyncTransferClient.CreateFullScreenPreviewListener?,
        task: CoroutinesAsyncTask<*, *, *>?
    ) {
        val tempfile = TemporaryDataManager.getTemporaryFile(".tmp")

        if (tempfile != null) {
            downloadRemoteFileToTempfile(
                remoteFile,
                tempfile,
                object : AbstractPhotoSyncTransferClient.DownloadFileListener {
                    override fun onFileDownloadSuccess(
                        f: RemoteFile, statusCode: Int, statusText: String
                    ) {
                        processFileForFullScreenPreview(remoteFile, tempfile)

                        listener?.onFileDownloadSuccess(remoteFile, 0, "success")
                    }

                    override fun onFileDownloadFailure(
                        f: RemoteFile, statusCode: Int, statusText: String
                    ) {
                        listener?.onFileDownloadFailure(f, statusCode, statusText)
                    }

                    override fun onFileDownloadProgress(
                        f: RemoteFile, downloaded: Long, total: Long
                    ) {
                        listener?.onFileDownloadProgress(f, downloaded, total)
                    }
                }, task
            )
        }
    }

    /**
     * Blocking ranged read of len bytes from position. It returns the byte count set by
     * ReadChunkDownloadListener, or -1 if the listener never sets one or the wait is interrupted.
     * For example, position 2048 and len 1024 request "bytes=2048-3071". With len 0 no Range
     * header is sent.
     */
    override fun readChunk(file: RemoteFile, b: ByteArray, position: Long, off: Int, len: Int): Int {
        val latch = CountDownLatch(1)

        val resultBytesRead = Ref.IntRef()
        resultBytesRead.element = -1
        // With off 0 the data goes straight into b; otherwise it goes into a separate len-sized
        // buffer and is copied into b afterwards.
        val chunk = if (off == 0) b else ByteArray(len)

        downloadContent(
            file,
            ReadChunkDownloadListener(latch, resultBytesRead, chunk),
            null,
            position,
            len.toLong()
        )

        try {
            latch.await()
        } catch (e: InterruptedException) {
        }
        // Only the bytes actually read are copied, starting at off in b.
        if (chunk !== b && resultBytesRead.element > 0) chunk.copyInto(b, off, 0, resultBytesRead.element)

        return resultBytesRead.element
    }

    /**
     * Runs progressiveImageDownload with a 15 MiB limit and waits for ThumbnailDownloadListener to
     * store a bitmap. It returns that bitmap as a stream, or null when none was produced.
     */
    override fun asThumbnailInputStream(file: RemoteFile, size: Size): InputStream? {
        val latch = CountDownLatch(1)

        val thumbnailBitmap = Ref.ObjectRef<Bitmap>()

        progressiveImageDownload(
            file,
            (15 * 1024 * 1024).toLong(),
            null,
            ThumbnailDownloadListener(thumbnailBitmap, latch)
        )

        try {
            latch.await()
        } catch (e: InterruptedException) {
        }

        return if (thumbnailBitmap.element != null) thumbnailBitmap.element?.toInputStream() else null
    }

    /**
     * Blocking thumbnail fetch: call.execute() waits for files/get_thumbnail, then the JPEG body
     * is copied into targetFile in 4 KB blocks. It uses the accessToken property directly, without
     * a refresh. The listener hears success only if targetFile exists at the end, and failure in
     * every other case.
     */
    private fun thumbnailForFile(
        remoteFile: RemoteFile?, targetFile: File?,
        listener: AbstractPhotoSyncTransferClient.ThumbnailFileListener?, task: CoroutinesAsyncTask<*, *, *>?
    ) {
        if (task != null && task.isCancelled()) {
            if (listener != null) {
                listener.onThumbnailFailure(-1, "Cancelled")
            }
            return
        }

        val client: OkHttpClient = newClient()
        // An empty body without a content type; the arguments travel in the Dropbox-API-Arg
        // header.
        val body: RequestBody = RequestBody.create(null, ByteArray(0), 0, 0)

        val jsonBody = JSONObject()
        try {
            jsonBody.put("path", remoteFile!!.fullpath)
            jsonBody.put("format", "jpeg")
            jsonBody.put("size", "")
        } catch (e: JSONException) {
        }
        val content = UnicodeToASCII(jsonBody.toString())

        val url = CONTENT_URL + "files/get_thumbnail"
        val call: Call = client.newCall(
            Request.Builder()
                .url(url)
                .header("Authorization", "Bearer " + this.accessToken)
                .header("Dropbox-API-Arg", content)
                .post(body)
                .addHeader(
                    "Dropbox-Api-Path-Root",
                    "{\".tag\": \"root\", \"root\": \"" + rootNameSpaceId() + "\"}"
                )
                .build()
        )

        var response: Response? = null
        try {
            response = call.execute()
            if (!response.isSuccessful) {
                val errorString = if (response != null) "Cannot download file: " + response
                    .message else "Cannot download file"
                org.apache.log4j.Logger.getLogger(TAG)
                    .error(PhotoSyncApp.logInfo + errorString)

                response.close()
                // A failed response marks the file with state 3, the same value readExifThumbnail
                // sets when no thumbnail file exists.
                remoteFile!!.thumbnailCreationState = 3
                targetFile?.delete()

                if (listener != null) {
                    listener.onThumbnailFailure(-1, "Cannot download file")
                }
                return
            }

            val inputStream = response.body!!.byteStream()
            val outputStream =
                FileOutputStream(targetFile)
            val buffer = ByteArray(4096)
            var read: Int
            while ((inputStream.read(buffer).also { read = it }) != -1) {
                outputStream.write(buffer, 0, read)

                // After cancellation the output is closed, the call is cancelled and the file
                // deleted. The next read then fails with an IOException that the catch below
                // handles.
                if (task != null && task.isCancelled()) {
                    outputStream.close()

                    call.cancel()
                    targetFile?.delete()
                }
            }

            response.close()

            outputStream.close()
        } catch (e: IOException) {
            val errorString = if (response != null) "Cannot download thumbnail for file: " + response
                .message else "Cannot download thumbnail for file"
            org.apache.log4j.Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + errorString)
            targetFile?.delete()
        }

        // A missing file, a null target or an error path all end in "File does not exist".
        if (targetFile != null) {
            if (targetFile.exists()) {
                if (listener != null) {
                    listener.onThumbnailSuccess(targetFile)
                    return
                }
            } else {
                if (listener != null) {
                    listener.onThumbnailFailure(-1, "File does not exist")
                    return
                }
            }
        }

        if (listener != null) {
            listener.onThumbnailFailure(-1, "File does not exist")
        }
    }

    /**
     * Picks one of three paths. Without a configuration it fails with status 3. With client-side
     * encryption, videos use retrieveVideoThumbnail, and images are read in 1 MiB chunks and
     * decoded locally. Otherwise the server-side thumbnail is fetched into a temporary file. The
     * loadLimit parameter is not used; the encrypted path caps itself at 15 MiB.
     */
    override fun progressiveImageDownload(
        file: RemoteFile, loadLimit: Long, task: CoroutinesAsyncTask<*, *, *>?,
        listener: AbstractPhotoSyncTransferClient.ProgressiveImageDownloadListener
    ) {
        if (serviceConfiguration != null) {
            if (serviceConfiguration!!.usesClientSideEncryption()) {
                if (file.isVideo()) {
                    val b = retrieveVideoThumbnail(file, task)

                    if (b != null) {
                        listener.onSuccess(b)
                    } else {
                        listener.onFailure(2, "no progressive image found")
                    }
                } else {
                    val bufferSize = 1024 * 1024 // 1MB per chunk
                    var offset: Long = 0

                    val buffer = ByteArray(bufferSize)
                    // The accumulation buffer holds at most 15 MiB: a 40 MiB file gets a 15 MiB
                    // buffer, and a 300 KB file gets a 300 KB one.
                    val len: Int = minOf(file.length, 15L * 1024 * 1024).toInt()
                    val fileData = ByteArray(len)

                    var shouldDownloadMore = true
                    while (shouldDownloadMore) {
                        // Download next chunk
                        val bytesRead = readChunk(file, buffer, offset, 0, bufferSize).toLong()
                        // readChunk returns -1 when nothing was delivered, so any non-positive
                        // count stops the loop with status 4.
                        if (bytesRead <= 0L) {
                            // No data read, give up
                            listener.onFailure(4, "0 bytes read")
                            break
                        }

                        // Copy chunk into file data
                        buffer.copyInto(fileData, offset.toInt(), 0, bytesRead.toInt())

                        // Update offset for next chunk
                        offset += bytesRead

                        // BitmapUtil receives a fresh copy of everything read so far and decides
                        // whether another chunk is needed.
                        // ProgressiveImageDownloadThumbnailListener passes its results on to the
                        // caller's listener.
                        shouldDownloadMore =
                            BitmapUtil.continueGeneratingProgressiveThumbnailForRemoteFile(
                                file,
                                fileData.copyOfRange(0, offset.toInt()),
                                500,
                                false,
                                (15 * 1024 * 1024).toLong(),
                                serviceConfiguration as ServiceConfiguration,
                                ProgressiveImageDownloadThumbnailListener(listener)
                            )
                    }
                }
            } else {
                // Without encryption the server renders the thumbnail.
                // ProgressiveImageDownloadFileListener turns the resulting file into the caller's
                // listener events.
                val tempfile = TemporaryDataManager.getTemporaryFile(".tmp")
                if (tempfile != null) {
                    thumbnailForFile(
                        file,
                        tempfile,
                        ProgressiveImageDownloadFileListener(tempfile, listener),
                        null
                    )
                } else {
                    listener.onFailure(-1, "Cannot create temporary file")
                }
            }
        } else {
            listener.onFailure(3, "no service configuration found")
        }
    }

    /**
     * Blocking: thumbnailForFile writes the server thumbnail to a temporary file and signals
     * ReadExifThumbnailListener, and then the file is decoded at 500. A decode exception sets
     * state 2 and returns null. A missing file sets state 3. The temporary file is deleted only
     * after a successful decode.
     */
    override fun readExifThumbnail(file: RemoteFile, task: CoroutinesAsyncTask<*, *, *>?): Bitmap? {
        if (task != null && task.isCancelled()) {
            return null
        }

        val tempfile = TemporaryDataManager.getTemporaryFile(".tmp")

        val latch = CountDownLatch(1)

        thumbnailForFile(file, tempfile, ReadExifThumbnailListener(latch), task)

        try {
            latch.await()
        } catch (e: InterruptedException) {
        }

        var b: Bitmap? = null

        if (tempfile != null) {
            if (tempfile.exists()) {
                try {
                    b = BitmapUtil.decodeFile(tempfile, 500, false)
                    tempfile.delete()
                } catch (e: Exception) {
                    file.thumbnailCreationState = 2
                }
            } else {
                file.thumbnailCreationState = 3
            }
        } else {
            file.thumbnailCreationState = 3
        }

        return b
    }

    // ------------------------------------------------------------------
    // METHODS INVOLVING WRITE ACTIONS
    // ------------------------------------------------------------------


    override fun cancel() {
        // _cancel is raised at once so an upload coroutine that has not started yet returns. The
        // launched coroutine then aborts the running uploadCall, sets _canceledUpload and lowers
        // _cancel again.
        _cancel = true
        networkScope.launch {
            uploadCall?.cancel()
            _canceledUpload = true
            _cancel = false
        }
    }

    /**
     * The root is reported as existing with an empty JSON object, without a request. Any other
     * path is sent to files/get_metadata in its directory form from fixPath, and
     * FileExistsCallback decides between success and failure.
     */
    fun fileExists(file: DropboxFile, listener: FileExistsListener?) {
        val filepath = file.fullpath
        if (filepath == "root" || filepath == "/") {
            // The root folder always exists
            val result = JSONObject()
            listener?.onFileExistsSuccess(result)
        } else {
            performActionWithAccessToken(object : PerformActionWithAccessTokenListener {
                override fun execute(accessToken: String?, ex: Exception?) {
                    if (ex == null) {
                        val client = newClient()
                        val jsonBody = JSONObject()
                        try {
                            jsonBody.put("path", fixPath(filepath!!, true))
                            jsonBody.put("include_media_info", false)
                            jsonBody.put("include_deleted", false)
                            jsonBody.put("include_has_explicit_shared_members", false)
                        } catch (e: JSONException) {
                            org.apache.log4j.Logger.getLogger(TAG)
                                .error(
                                    PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(
                                        e, "Error creating JSON object for fileExists: "
                                    )
                                )
                        }
                        val content = jsonBody.toString()
                        val body: RequestBody = content.toRequestBody("application/json".toMediaType())
                        val urlFolders = API_URL + "files/get_metadata"
                        val request: Request = Request.Builder()
                            .url(urlFolders)
                            .header("Authorization", "Bearer " + accessToken)
                            .post(body)
                            .addHeader(
                                "Dropbox-Api-Path-Root",
                                "{\".tag\": \"root\", \"root\": \"" + rootNameSpaceId() + "\"}"
                            )
                            .build()

                        client.newCall(request).enqueue(FileExistsCallback(listener, accessToken))
                    } else {
                        org.apache.log4j.Logger.getLogger(TAG).error(
                            PhotoSyncApp.getExceptionMessage(ex, PhotoSyncApp.logInfo)
                        )
                        listener?.onFileExistsFailure(-1, "unauthorized")
                    }
                }
            })
        }
    }

    /**
     * Same request as the overload above, including the directory form of the path. The
     * isDirectory flag is passed to FileExistsDirectoryCallback, which uses it to judge the
     * result.
     */
    fun fileExists(file: DropboxFile, isDirectory: Boolean, listener: FileExistsListener?) {
        val filepath = file.fullpath
        if (filepath == "root" || filepath == "/") {
            // The root folder always exists
            val result = JSONObject()
            listener?.onFileExistsSuccess(result)
        } else {
            performActionWithAccessToken(object : PerformActionWithAccessTokenListener {
                override fun execute(accessToken: String?, ex: Exception?) {
                    if (ex == null) {
                        val client = newClient()
                        val jsonBody = JSONObject()
                        try {
                            jsonBody.put("path", fixPath(filepath!!, true))
                            jsonBody.put("include_media_info", false)
                            jsonBody.put("include_deleted", false)
                            jsonBody.put("include_has_explicit_shared_members", false)
                        } catch (e: JSONException) {
                            org.apache.log4j.Logger.getLogger(TAG)
                                .error(
                                    PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(
                                        e, "Error creating JSON object for fileExists: "
                                    )
                                )
                        }
                        val content = jsonBody.toString()
                        val body: RequestBody = content.toRequestBody("application/json".toMediaType())
                        val urlFolders = API_URL + "files/get_metadata"
                        val request: Request = Request.Builder()
                            .url(urlFolders)
                            .header("Authorization", "Bearer " + accessToken)
                            .post(body)
                            .addHeader(
                                "Dropbox-Api-Path-Root",
                                "{\".tag\": \"root\", \"root\": \"" + rootNameSpaceId() + "\"}"
                            )
                            .build()

                        client.newCall(request)
                            .enqueue(FileExistsDirectoryCallback(listener, accessToken, isDirectory))
                    } else {
                        org.apache.log4j.Logger.getLogger(TAG).error(
                            PhotoSyncApp.getExceptionMessage(ex, PhotoSyncApp.logInfo)
                        )
                        listener?.onFileExistsFailure(-1, "unauthorized")
                    }
                }
            })
        }
    }

    /**
     * Blocking form: it returns the metadata stored by FoundFileListener. The result is null when
     * nothing was stored, for example when the file is missing, the request failed or the wait was
     * interrupted.
     */
    fun fileExists(localpath: DropboxFile, isDirectory: Boolean): JSONObject? {
        val file = Ref.ObjectRef<JSONObject?>()

        val latch = CountDownLatch(1)

        networkScope.launch {
            this@DropboxRESTClient.fileExists(localpath, isDirectory, FoundFileListener(file, latch))
        }

        try {
            latch.await()
        } catch (e: InterruptedException) {
        }

        return file.element
    }

    /**
     * CreateFolderAccessTokenAction creates folder inside localpath once a token is available and
     * reports through the listener.
     */
    fun createFolder(localpath: DropboxFile, folder: String, listener: CreateFolderListener?) {
        performActionWithAccessToken(
            CreateFolderAccessTokenAction(
                localpath,
                folder,
                this,
                listener
            )
        )
    }

    /**
     * Blocking form of createFolder: it returns the JSON stored by CreateFolderLatchListener, or
     * null when nothing was stored.
     */
    fun createFolder(localpath: DropboxFile, folder: String): JSONObject? {
        val folderJson = Ref.ObjectRef<JSONObject?>()

        val latch = CountDownLatch(1)

        networkScope.launch {
            createFolder(localpath, folder, CreateFolderLatchListener(folderJson, latch))
        }

        try {
            latch.await()
        } catch (e: InterruptedException) {
        }

        return folderJson.element
    }

    /**
     * Walks the slash-separated segments, descending into each one. An existing folder is reused,
     * and a missing one is created, both with blocking calls. When a creation fails,
     * continueOnFailure false returns false at once; continueOnFailure true skips that segment and
     * goes on from the same parent, and the method then returns true. A name with no slash goes to
     * a single createFolder without an existence check.
     */
    fun createFolderRecursive(
        localpath: DropboxFile,
        folder: String,
        continueOnFailure: Boolean
    ): Boolean {
        var localpath = localpath
        val successfullyCreated = true

        if (folder.contains("/")) {
            val folders = ArrayList<String>()
            // Segments are trimmed and empty ones dropped, so "A/ B //C" yields A, B and C.
            val arr: MutableList<String?> = folder.split("/") as MutableList<String?>
            for (t in arr) {
                val str = t!!.trim { it <= ' ' }
                if (str.isNotEmpty()) {
                    folders.add(str)
                }
            }
            for (str in folders) {
                val fileJson = JSONObject()
                fileJson.put("fullpath", localpath.fullpath.stringByAddingPathComponent(str))
                val existsDirJson = fileExists(DropboxFile(fileJson), true)
                if (existsDirJson != null) {
                    localpath = DropboxFile(existsDirJson)
                } else {
                    val dirJson = createFolder(localpath, str)
                    if (dirJson != null) {
                        localpath = DropboxFile(dirJson)
                    } else if (!continueOnFailure) {
                        return false
                    }
                }
            }
        } else {
            return (createFolder(localpath, folder) != null)
        }
        return successfullyCreated
    }

    /**
     * Runs the blocking recursive creation on networkScope. The success JSON holds only the parent
     * path joined with the whole folder string, not server metadata.
     */
    fun createFolderRecursive(
        localpath: DropboxFile,
        folder: String,
        listener: CreateFolderListener?,
        continueOnFailure: Boolean
    ) {
        networkScope.launch {
            if (createFolderRecursive(localpath, folder, continueOnFailure)) {
                val dirJson = JSONObject()
                dirJson.put("fullpath", localpath.fullpath.stringByAddingPathComponent(folder))
                listener?.onCreateFolderSuccess(dirJson)
            } else {
                listener?.onCreateFolderFailure(-1, "Cannot create folder(s)")
            }
        }
    }

    override fun fileInfo(
        fileName: String, path: String, listener: AbstractPhotoSyncTransferClient.FileInfoListener
    ) {
        networkScope.launch {
            // FileInfoTask does the lookup on networkScope and reports to the listener.
            FileInfoTask(path, fileName, this@DropboxRESTClient, listener).run()
        }
    }

    /**
     * Printable ASCII characters (codes 32 to 126) are copied unchanged; every other character
     * goes through the format call in the else branch. The code works on UTF-16 code units, so
     * each half of a surrogate pair is handled separately.
     */
    fun UnicodeToASCII(zawgyi: String): String {
        var content = ""
        val code = IntArray(zawgyi.length)
        for (i in code.indices) code[i] = zawgyi[i].code
        for (i in code.indices) {
            if (code[i] > 31 && code[i] < 127) content += zawgyi[i] else content += java.lang.String.format(
                Locale.ENGLISH, "", code[i]
            )
        }
        return content
    }

    /**
     * Starts DropboxRESTClientUploadFileToFolder on networkScope. creationDate must be non-null
     * here because of the !!, and a null folder is passed on as "".
     */
    fun _uploadFileToFolder(
        mediaFile: MediaFile, uploadFilename: String, localpath: DropboxFile,
        targetFolder: String, folder: String?, fileLen: Long,
        creationDate: Date?, listener: UploadFileListener?,
        changeListener: ProgressRequestEntity.UploadListener?, sendListener: SendListener?
    ) {
        networkScope.launch {
            DropboxRESTClientUploadFileToFolder(sendListener, mediaFile, listener, uploadFilename, fileLen, this@DropboxRESTClient, creationDate!!, localpath, folder ?: "", changeListener).upload()
        }
    }

    /**
     * Clears both cancel flags, then does the work on networkScope. It creates any subfolders,
     * with continueOnFailure, and works out the target path. If overwriting is off,
     * getSafeFilenameIfFileWithDifferentSizeAndNameExists is asked for a safe name, and
     * DropboxUploadResponseListener carries the upload context. Otherwise the upload starts
     * directly under fn. Without a service configuration nothing happens and the listener is not
     * called.
     */
    fun uploadFileToFolder(
        mediaFile: MediaFile, fn: String, localpath: DropboxFile,
        folder: String?, creationDate: Date?, listener: UploadFileListener?,
        changeListener: ProgressRequestEntity.UploadListener?, sendListener: SendListener?
    ) {
        _cancel = false
        _canceledUpload = false

        networkScope.launch {
            // Catches a cancel() that arrived between the flag reset above and the start of this
            // coroutine.
            if (_cancel) {
                _cancel = false
                return@launch
            }

            val config: ServiceConfiguration? = serviceConfiguration

            if (config != null) {
                val folderCreated: Boolean

                val fileLen = mediaFile.calculateLength()

                if (folder != null && folder.isNotEmpty()) {
                    if (sendListener != null) {
                        sendListener.onShowAdditionalInformation(
                            PhotoSyncApp.appContext.resources
                                .getString(com.elsavo.photosync.R.string.create_folders)
                        )
                    }
                    // Uses continueOnFailure true, so a folder path containing a slash always
                    // counts as created here, even if some segments failed.
                    folderCreated = createFolderRecursive(localpath, folder, true)
                } else {
                    folderCreated = true
                }

                if (folderCreated) {
                    var targetFolder = localpath.fullpath
                    if (folder != null && folder.isNotEmpty()) {
                        targetFolder = localpath.fullpath.stringByAddingPathComponent(folder)
                    }

                    if (!PhotoSyncPrefs.getFileOverwrite(config)) {
                        getSafeFilenameIfFileWithDifferentSizeAndNameExists(
                            config,
                            targetFolder,
                            fn,
                            fileLen,
                            1,
                            DropboxUploadResponseListener(
                                listener,
                                mediaFile,
                                this@DropboxRESTClient,
                                localpath,
                                Ref.ObjectRef<String>().also { it.element = targetFolder },
                                folder,
                                fileLen,
                                creationDate,
                                changeListener,
                                sendListener
                            )
                        )
                    } else {
                        _uploadFileToFolder(
                            mediaFile,
                            fn,
                            localpath,
                            targetFolder,
                            folder,
                            fileLen,
                            creationDate,
                            listener,
                            changeListener,
                            sendListener
                        )
                    }
                } else {
                    if (listener != null) {
                        listener.onFileUploadFailure(
                            mediaFile, -1, "Could not create target directory"
                        )
                    }
                }
            }
        }
    }

    val displayName: String?
        get() {
            return getStringPreference("pref-displayname")
        }

    /**
     * POSTs an empty body to users/get_current_account; AccountInfoCallback handles the response.
     * It sends no Dropbox-Api-Path-Root header, so it never calls rootNameSpaceId, which itself
     * relies on this method when the namespace ID is missing.
     */
    fun getAccountInfo(listener: AccountInfoListener?) {
        performActionWithAccessToken(object : PerformActionWithAccessTokenListener {
            override fun execute(accessToken: String?, ex: Exception?) {
                if (ex == null) {
                    val client = newClient()

                    val body: RequestBody = ByteArray(0).toRequestBody()

                    val urlFolders = API_URL + "users/get_current_account"
                    val request: Request = Request.Builder()
                        .url(urlFolders)
                        .header("Authorization", "Bearer " + accessToken)
                        .post(body).build()

                    client.newCall(request).enqueue(AccountInfoCallback(listener, accessToken))
                } else {
                    org.apache.log4j.Logger.getLogger(TAG).error(
                        PhotoSyncApp.getExceptionMessage(ex, PhotoSyncApp.logInfo)
                    )
                    listener?.onAccountInfoFailure(-1, "unauthorized")
                }
            }
        })
    }

    companion object {
        /**
         * The preference key under which the encrypted legacy access token is stored, read by
         * accessToken.
         */
        const val PROPERTY_ACCESS_TOKEN: String = "access_token"

        val TAG: String = "DropboxRESTClient"
        private const val API_URL = "https://api.dropboxapi.com/2/"
        private const val CONTENT_URL = "https://content.dropboxapi.com/2/"

        private const val APP_KEY: String = ""
        private const val APP_SECRET: String = ""

        const val DROPBOX_EXCEPTION_UNAUTHORIZED: Int = 1401
        const val STATUS_CODE_REAUTHORIZE: Int = 401


        private var _client: DropboxRESTClient? = null

        /**
         * Creates a client without settings, so authRequest stays null until getInstance(settings)
         * runs initWithSettings.
         */
        val instance: DropboxRESTClient
            get() {
                if (_client == null) {
                    _client = DropboxRESTClient()
                }
                return _client!!
            }

        /**
         * The first call creates the shared client. Later calls whose settings are not equal to
         * the current ones re-run initWithSettings on the same object, which replaces the
         * configuration and builds a new authRequest. Null settings leave the existing client
         * unchanged.
         */
        fun getInstance(settings: ServiceConfiguration?): DropboxRESTClient {
            if (_client == null) {
                _client = if (settings != null) DropboxRESTClient(settings) else DropboxRESTClient()
            } else if (settings != null) {
                if (_client!!.serviceConfiguration != settings) {
                    _client!!.initWithSettings(settings)
                }
            }
            return _client ?: DropboxRESTClient()
        }
    }

    interface CompleteAuthenticationListener {
        fun onCompleteAuthenticationSuccess()

        fun onCompleteAuthenticationFailure(statusCode: Int, statusText: String?)
    }

    /**
     * onLoadDirectorySuccess receives the accumulator list that the listing requests filled.
     */
    interface LoadDirectoryListener {
        fun onLoadDirectorySuccess(files: ArrayList<RemoteFile>)

        fun onLoadDirectoryFailure(statusCode: Int, statusText: String)
    }

    interface FileExistsListener {
        fun onFileExistsSuccess(entry: JSONObject)

        fun onFileExistsFailure(statusCode: Int, statusText: String)
    }

    interface CreateFolderListener {
        fun onCreateFolderSuccess(entry: JSONObject)

        fun onCreateFolderFailure(statusCode: Int, statusText: String)
    }

    /**
     * The response may be null.
     */
    interface DropboxSafeFilenameListener {
        fun onSafeFilenameResponse(response: JSONObject?)
    }

    interface AccountInfoListener {
        fun onAccountInfoSuccess(accountInfo: JSONObject)

        fun onAccountInfoFailure(statusCode: Int, statusText: String)
    }

    interface LogoutListener {
        fun onLogoutSuccess()

        fun onLogoutFailure(statusCode: Int, statusText: String)
    }
}
