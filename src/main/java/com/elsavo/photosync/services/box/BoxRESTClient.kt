/*
 * Connects the photo sync app to Box. It covers OAuth sign-in and token refresh, folder listing,
 * search, folder creation, thumbnail and content downloads, ranged reads and multipart uploads
 * over the Box REST API. Nearly every network method first calls performActionWithAccessToken to
 * get a bearer token, then builds an OkHttp request and hands the response to a dedicated callback
 * class. That token comes either from a serialized AppAuth AuthState or from tokens that are
 * refreshed through a ScribeJava service and stored encrypted in preferences. Several methods are
 * blocking wrappers: they start the asynchronous path and wait on a CountDownLatch that their
 * listener counts down. initWithSettings has to run before any credential is read, and a companion
 * singleton keeps one client and reinitializes it when a different configuration arrives.
 */
package com.elsavo.photosync.services.box

import android.graphics.Bitmap
import android.net.Uri
import android.util.Size

import com.github.scribejava.core.builder.ServiceBuilder
import com.github.scribejava.core.builder.api.BaseApi
import com.github.scribejava.core.oauth.OAuth20Service
import com.elsavo.background.CoroutinesAsyncTask
import com.elsavo.extensions.resourceTranslation
import com.elsavo.httptools.asRequestBody
import com.elsavo.httptools.TransferProgressRequestBody
import com.elsavo.photosync.BitmapUtil
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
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

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.Calendar
import java.util.Date
import java.util.concurrent.CountDownLatch

import kotlinx.coroutines.launch

import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.ClientSecretPost

import okhttp3.Call
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

import org.apache.log4j.Logger
import org.jasypt.util.text.BasicTextEncryptor
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Stores tokens and AuthState through getStringPreference, setPreference and saveSettings, and
 * runs token work in networkScope with OkHttp clients from newClient.
 */
class BoxRESTClient : AbstractPhotoSyncTransferClient {
    /**
     * ScribeJava service created once in initWithSettings and used by the legacy refresh path,
     * getAccessToken and the authorization URL getters. It stays null if building it threw, in
     * which case those paths report failure or return null.
     */
    private var oauthService: OAuth20Service? = null
    /**
     * AppAuth request built in initWithSettings for the authorization code flow with the app's
     * redirect URI. It is null until initWithSettings has run.
     */
    var authRequest: AuthorizationRequest? = null
    /**
     * Loaded lazily from the pref-authstate preference on first read. Because loadAuthState always
     * returns an AuthState, the getter yields a non-null value after that, either the restored
     * state or a fresh one without tokens.
     */
    var authState: AuthState? = null
        get() {
            if (field == null) {
                field = loadAuthState()
            }
            return field
        }

    /**
     * Encrypts tokens before they go into preferences and decrypts them on read. It is created in
     * initWithSettings, and clientId and clientSecret dereference it with !!, so they throw if
     * read before that.
     */
    var textEncryptor: BasicTextEncryptor? = null
    /**
     * The most recent upload call, kept so cancel() can abort it. Each new upload overwrites it,
     * so only the latest upload can be cancelled through it.
     */
    private var uploadCall: okhttp3.Call? = null
    private val _createdOrReadFolder: String = ""
    private var _fileExists: Boolean = false
    /**
     * Reset to false when an upload starts and set to true by cancel().
     */
    var _canceledUpload: Boolean = false

    /**
     * Outcome of finishing sign-in: a status code and text on failure, or an optional URL on
     * success.
     */
    interface CompleteAuthenticationListener {
        fun onCompleteAuthenticationFailure(statusCode: Int, statusText: String?)

        fun onCompleteAuthenticationSuccess(url: String?)
    }

    /**
     * Outcome of revoke(). Failure carries the status code and text reported by RevokeCallback.
     */
    interface RevokeListener {
        fun onRevokeSuccess()

        fun onRevokeFailure(statusCode: Int, statusText: String)
    }

    /**
     * Receives the JSON of the current Box user, parsed by BoxRESTClientUserInfoCallback from the
     * users/me request.
     */
    interface UserInfoListener {
        fun onUserInfoSuccess(userdata: JSONObject)

        fun onUserInfoFailure(statusCode: Int, statusText: String)
    }

    /**
     * Receives the BoxFile list that was passed into loadDirectory, as filled by
     * LoadDirectoryCallback, or a failure with status code and text.
     */
    interface LoadDirectoryListener {
        fun onLoadDirectorySuccess(files: ArrayList<BoxFile>)

        fun onLoadDirectoryFailure(statusCode: Int, statusText: String)
    }

    /**
     * Receives the folder metadata JSON produced by CheckFolderCallback.
     */
    interface CheckFolderListener {
        fun onCheckFolderSuccess(result: JSONObject)

        fun onCheckFolderFailure(statusCode: Int, statusText: String)
    }

    /**
     * Receives the Box id of the created folder, which the upload chain uses as the parent for the
     * next step.
     */
    interface CreateFolderListener {
        fun onCreateFolderSuccess(folderId: String)

        fun onCreateFolderFailure(statusCode: Int, statusText: String)
    }

    /**
     * Outcome callbacks for renameFile.
     */
    interface RenameFileListener {
        fun onRenameFileSuccess()

        fun onRenameFileFailure(statusCode: Int, statusText: String?)
    }

    /**
     * Three outcomes so callers can tell a missing file (onNotFoundFile) apart from a failed
     * request (onFileExistsFailure). A found file comes with its JSON entry.
     */
    interface FileExistsListener {
        fun onFoundFile(file: JSONObject?)

        fun onNotFoundFile()

        fun onFileExistsFailure(statusCode: Int, statusText: String)
    }

    /**
     * Like FileExistsListener but for folders: a match reports the folder id instead of its JSON.
     */
    interface FolderExistsListener {
        fun onFoundFolder(folderid: String)

        fun onNotFoundFolder()

        fun onFolderExistsFailure(statusCode: Int, statusText: String)
    }

    private var fileList: JSONArray? = null
    private var latchfiles: ArrayList<RemoteFile>? = null

    /**
     * Leaves textEncryptor, oauthService and authRequest unset. Reading clientId or clientSecret
     * fails until initWithSettings runs, for example via getInstance(settings).
     */
    constructor() : super()

    /**
     * Initializes everything immediately, so a client made this way can read credentials and start
     * requests.
     */
    constructor(settings: ServiceConfiguration) : super(settings) {
        initWithSettings(settings)
    }

    /**
     * Decrypted anew on every read rather than cached. It feeds the ScribeJava service, the
     * AppAuth request and the revoke form.
     */
    private val clientId: String
        get() = textEncryptor!!.decrypt("")

    /**
     * Also used as the ClientSecretPost credential when AppAuth refreshes tokens, and in the
     * revoke form.
     */
    internal val clientSecret: String
        get() = textEncryptor!!.decrypt("")

    /**
     * Restores the state written by saveAuthState. A malformed stored string makes
     * AuthState.jsonDeserialize throw, and that exception reaches whoever read authState.
     */
    private fun loadAuthState(): AuthState {
        val jsonString = getStringPreference("pref-authstate", "")
        // The empty default means nothing was saved yet. The fresh state is bound to the Box
        // authorization and token endpoints but holds no tokens.
        return if (jsonString.isNotEmpty()) {
            AuthState.jsonDeserialize(jsonString)
        } else {
            val config = AuthorizationServiceConfiguration(
                Uri.parse("https://app.box.com/api/oauth2/authorize"),  // authorization endpoint
                Uri.parse("https://api.box.com/oauth2/token") // token endpoint
            )
            AuthState(config)
        }
    }

    /**
     * Reading authState through its getter loads it first, so the check passes once a state
     * exists. Once this preference is non-empty, performActionWithAccessToken switches to the
     * AppAuth path for all later requests.
     */
    fun saveAuthState() {
        if (authState != null) {
            setPreference("pref-authstate", authState!!.jsonSerializeString())
            saveSettings()
        }
    }

    /**
     * Order matters: the encryptor must exist before clientId and clientSecret are read for the
     * ScribeJava builder and the AppAuth request. The encryptor and OAuth service are built only
     * once per instance, while authRequest is rebuilt on every call, including the calls
     * getInstance makes when the configuration changes.
     */
    protected fun initWithSettings(settings: ServiceConfiguration) {
        serviceConfiguration = settings

        // Only the first call creates the encryptor, so reinitializing keeps the one that already
        // encrypted the stored tokens.
        if (textEncryptor == null) {
            textEncryptor = BasicTextEncryptor()
            textEncryptor!!.setPassword("boxAPI")
        }
        try {
            // Any exception while building is swallowed and leaves oauthService null. That later
            // surfaces as reauthorization failures or a null authorizationUrl.
            if (oauthService == null) {
                val builder: ServiceBuilder = ServiceBuilder()
                    .apiKey(clientId)
                    .apiSecret(clientSecret)
                    .callback("photosync://box")
                val api: BaseApi<OAuth20Service> = BoxApi.instance()
                oauthService = builder.build(api)
            }
        } catch (e: Exception) {
        }

        // Same endpoints as the fresh AuthState in loadAuthState, so requests and states built
        // from either agree.
        val config = AuthorizationServiceConfiguration(Uri.parse("https://app.box.com/api/oauth2/authorize"),  // authorization endpoint
            Uri.parse("https://api.box.com/oauth2/token") // token endpoint
        )

        val authRequestBuilder = AuthorizationRequest.Builder(
            config,  // the authorization service configuration
            clientId,  // the client ID, typically pre-registered and static
            "code",  // the response_type value: we want a code
            Uri.parse("photosync://box") // the redirect URI to which the auth response is sent
        )

        // Asks the server to request credentials again even when a browser session already exists,
        // which lets the user pick a different account.
        authRequestBuilder.setPrompt("login")

        // Replaces any earlier request, so callers should read authRequest after initialization
        // rather than keep an old reference.
        authRequest = authRequestBuilder.build()
    }

    /**
     * Any failure yields "" instead of throwing, whether the preference is missing, decryption
     * fails or the encryptor is null (the NullPointerException from !! is caught as well).
     */
    protected val accessToken: String
        get() {
            try {
                return textEncryptor!!.decrypt(getStringPreference("access_token"))!!
            } catch (e: Exception) {
            }
            return ""
        }

    /**
     * Same fallback to "" as accessToken. The value feeds the ScribeJava refresh calls and the
     * token field of revoke.
     */
    protected val refreshToken: String
        get() {
            try {
                return textEncryptor!!.decrypt(getStringPreference("refresh_token"))!!
            } catch (e: Exception) {
            }
            return ""
        }

    /**
     * Treats the token as expired 10 seconds early. For example, a stored expiry of 12:00:00.000
     * counts as valid only while the current time is before 11:59:50.000.
     */
    private val isAccessTokenValid: Boolean
        get() {
            val currentDate = Calendar.getInstance()
            val expiresDate = Calendar.getInstance()
            val timeInMillis = getLongPreference("expires")
            // The 10000 ms margin is subtracted from the stored epoch milliseconds before the
            // comparison with now.
            expiresDate.setTimeInMillis(timeInMillis - 10000)
            return expiresDate.after(currentDate)
        }

    /**
     * Supplies a bearer token to the request-building listeners; every request method in this
     * class, except the two synchronous URL builders, depends on it. The path is chosen by whether
     * pref-authstate holds a serialized AuthState. With AppAuth, tokens are refreshed only when
     * AppAuth considers them stale. Otherwise every call performs a ScribeJava refresh with the
     * stored refresh token and stores the result. Each failure calls the listener with "" and an
     * AuthorizationException carrying the same translated message.
     */
    private fun performActionWithAccessToken(listener: PerformActionWithAccessTokenListener) {
        // Runs in networkScope so the blocking ScribeJava refresh and the preference writes stay
        // off the calling thread. The listener therefore runs on that scope, not on the caller's
        // thread.
        networkScope.launch {
            // Checks the raw preference rather than the authState getter, because the getter
            // always produces a state even when nothing was saved.
            if (getStringPreference("pref-authstate", "").isNotEmpty()) {
                val clientAuthentication = ClientSecretPost(clientSecret)
                // AppAuth refreshes only if needed and then invokes the lambda; the ID token
                // argument is ignored. A null access token is passed on as "".
                authState?.performActionWithFreshTokens(
                    PhotoSyncApp.authorizationService(),
                    clientAuthentication
                ) { accessToken: String?, _: String?, ex: AuthorizationException? ->
                    listener.execute(accessToken ?: "", ex)
                }
            } else {
                // This branch covers tokens obtained through getAccessToken, which stores plain
                // tokens and no AuthState.
                if (oauthService != null) {
                    try {
                        // Blocking HTTP call. A null result is turned into the same
                        // reauthorization failure as the other error cases.
                        val accessToken = oauthService!!.refreshAccessToken(refreshToken)
                        // Returns right after reporting so the listener is never called a second
                        // time for this request.
                        if (accessToken == null) {
                            listener.execute(
                                "", AuthorizationException(
                                    2,
                                    -1,
                                    resourceTranslation(R.string.cannot_refresh_auth_data_please_reconnect),
                                    resourceTranslation(R.string.cannot_refresh_auth_data_please_reconnect),
                                    null, null
                                )
                            )
                            return@launch
                        }
                        try {
                            // Reads the raw JSON instead of ScribeJava's parsed fields. optString
                            // gives "" for a missing key and optInt gives 0 for a missing
                            // expires_in, which sets the stored expiry to the current time.
                            val jsonObject = JSONObject(accessToken.getRawResponse())
                            val refreshToken = jsonObject.optString("refresh_token")
                            val a_token = jsonObject.optString("access_token")
                            // Expiry is computed as now plus expires_in seconds. For example,
                            // expires_in 3600 at 10:00 stores 11:00 as epoch milliseconds under
                            // expires.
                            val expiresIn = jsonObject.optInt("expires_in")
                            val expiresDate = Calendar.getInstance()
                            expiresDate.add(Calendar.SECOND, expiresIn)

                            // Both tokens are stored encrypted. The newly issued refresh token
                            // replaces the old one, so the next refresh depends on this write
                            // succeeding.
                            setPreference("access_token", textEncryptor!!.encrypt(a_token))
                            setPreference("refresh_token", textEncryptor!!.encrypt(refreshToken))
                            setPreference("expires", expiresDate.getTimeInMillis())
                            saveSettings()
                            listener.execute(a_token, null)
                        } catch (ex: JSONException) {
                            listener.execute(
                                "", AuthorizationException(
                                    2,
                                    -1,
                                    resourceTranslation(R.string.cannot_refresh_auth_data_please_reconnect),
                                    resourceTranslation(R.string.cannot_refresh_auth_data_please_reconnect),
                                    null, null
                                )
                            )
                            return@launch
                        }
                    } catch (e: IOException) {
                        // IOException, IllegalArgumentException and any other exception all map to
                        // the same AuthorizationException as the null and JSON cases, so listeners
                        // see one message for every refresh failure.
                        listener.execute(
                            "", AuthorizationException(
                                2,
                                -1,
                                resourceTranslation(R.string.cannot_refresh_auth_data_please_reconnect),
                                resourceTranslation(R.string.cannot_refresh_auth_data_please_reconnect),
                                null, null
                            )
                        )
                    } catch (e: IllegalArgumentException) {
                        listener.execute(
                            "", AuthorizationException(
                                2,
                                -1,
                                resourceTranslation(R.string.cannot_refresh_auth_data_please_reconnect),
                                resourceTranslation(R.string.cannot_refresh_auth_data_please_reconnect),
                                null, null
                            )
                        )
                    } catch (e: Exception) {
                        listener.execute(
                            "", AuthorizationException(
                                2,
                                -1,
                                resourceTranslation(R.string.cannot_refresh_auth_data_please_reconnect),
                                resourceTranslation(R.string.cannot_refresh_auth_data_please_reconnect),
                                null, null
                            )
                        )
                    }
                } else {
                    // With neither a saved AuthState nor a built ScribeJava service, there is
                    // nothing to refresh, and the failure is reported without any network call.
                    listener.execute(
                        "", AuthorizationException(
                            2,
                            -1,
                            resourceTranslation(R.string.cannot_refresh_auth_data_please_reconnect),
                            resourceTranslation(R.string.cannot_refresh_auth_data_please_reconnect),
                            null, null
                        )
                    )
                }
            }
        }
    }

    /**
     * Public refresh on a plain Thread that mirrors the legacy branch of
     * performActionWithAccessToken but reports through OAuthAccessTokenListener. Every failure
     * uses STATUS_CODE_REAUTHORIZE, including a null oauthService, whose NullPointerException is
     * caught by the outer handler. Success carries no token; it only signals that new values are
     * in preferences.
     */
    fun refreshAccessToken(
        listener: OAuthAccessTokenListener?
    ) {
        Thread(Runnable {
            try {
                // Sends the decrypted stored refresh token; if decryption failed, an empty string
                // is sent.
                val accessToken = oauthService!!.refreshAccessToken(refreshToken)
                if (accessToken == null) {
                    listener?.onReceivedAccessTokenFailed(
                        STATUS_CODE_REAUTHORIZE,
                        "Cannot refresh access token"
                    )
                    return@Runnable
                }
                try {
                    val jsonObject = JSONObject(accessToken.getRawResponse())
                    val refreshToken = jsonObject.optString("refresh_token")
                    val a_token = jsonObject.optString("access_token")
                    val expiresIn = jsonObject.optInt("expires_in")
                    val expiresDate = Calendar.getInstance()
                    expiresDate.add(Calendar.SECOND, expiresIn)

                    setPreference("access_token", textEncryptor!!.encrypt(a_token))
                    setPreference("refresh_token", textEncryptor!!.encrypt(refreshToken))
                    setPreference("expires", expiresDate.getTimeInMillis())
                    saveSettings()
                } catch (ex: JSONException) {
                    listener?.onReceivedAccessTokenFailed(
                        STATUS_CODE_REAUTHORIZE,
                        "Cannot refresh access token"
                    )
                    return@Runnable
                }

                // Logged only after the tokens were stored, so the success callback below always
                // follows a completed save.
                Logger.getLogger(TAG).info(PhotoSyncApp.logInfo + "Access token refreshed")

                listener?.onReceivedAccessToken()
            } catch (e: Exception) {
                // Exceptions without a message still give the log and the listener readable text.
                var message = e.message
                if (message == null) {
                    message = "Cannot refresh access token";
                }
                Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + message)
                listener?.onReceivedAccessTokenFailed(STATUS_CODE_REAUTHORIZE, message)
            }
        }).start()
    }

    /**
     * Synchronous and not a network call. It returns null when oauthService is missing or URL
     * building throws, and passes an empty map of extra parameters.
     */
    val authorizationUrl: String?
        get() {
            try {
                return oauthService!!.getAuthorizationUrl(HashMap<String?, String?>())
            } catch (e: Exception) {
            }

            return null
        }

    /**
     * Same URL as authorizationUrl but delivered on a new background thread. Both the success and
     * failure callbacks run on that thread, and failure uses -1 as the status code.
     */
    fun getAuthorizationUrl(listener: OAuthAuthorizationListener?) {
        Thread(Runnable {
            try {
                val url = oauthService!!.getAuthorizationUrl(HashMap<String?, String?>())

                listener?.onReceivedAuthorizationURL(url)
            } catch (e: Exception) {
                var message = e.message
                if (message == null) {
                    message = "Cannot create authorization URL"
                }
                Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + message)

                listener?.onReceiveAuthrorizationURLFailed(-1, message)
            }
        }).start()
    }

    /**
     * Exchanges the code from an AppAuth AuthorizationResponse through the ScribeJava service
     * rather than AppAuth's token request. Tokens are then stored exactly like a refresh, and
     * pref-authstate is not written. A null response or service throws inside the try and becomes
     * a STATUS_CODE_REAUTHORIZE failure.
     */
    fun getAccessToken(
        response: AuthorizationResponse?,
        listener: OAuthAccessTokenListener?
    ) {
        networkScope.launch {
            try {
                // Blocking exchange inside networkScope. A null result is reported before any
                // preference is touched.
                val accessToken = oauthService!!.getAccessToken(response!!.authorizationCode)
                if (accessToken == null) {
                    listener?.onReceivedAccessTokenFailed(
                        STATUS_CODE_REAUTHORIZE,
                        "Cannot retrieve access token"
                    )
                    return@launch
                }

                try {
                    val jsonObject = JSONObject(accessToken.getRawResponse())!!
                    val refreshToken = jsonObject.optString("refresh_token")
                    val a_token = jsonObject.optString("access_token")
                    val expiresIn = jsonObject.optInt("expires_in")
                    val expiresDate = Calendar.getInstance()
                    expiresDate.add(Calendar.SECOND, expiresIn)

                    setPreference("access_token", textEncryptor!!.encrypt(a_token))
                    setPreference("refresh_token", textEncryptor!!.encrypt(refreshToken))
                    setPreference("expires", expiresDate.getTimeInMillis())
                    saveSettings()
                } catch (ex: JSONException) {
                    listener?.onReceivedAccessTokenFailed(
                        STATUS_CODE_REAUTHORIZE,
                        "Cannot retrieve access token"
                    )
                    return@launch
                }

                // Reached only after all three preferences were written and saved.
                Logger.getLogger(TAG).info(PhotoSyncApp.logInfo + "Access token received")

                listener?.onReceivedAccessToken()
            } catch (e: Exception) {
                var message = e.message
                if (message == null) {
                    message = "Cannot create access token"
                }
                Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + message)

                listener?.onReceivedAccessTokenFailed(
                    STATUS_CODE_REAUTHORIZE,
                    message
                )
            }
        }
    }

    /**
     * Fetches the signed-in user's profile with a GET to users/me. The listener may be null, and
     * BoxRESTClientUserInfoCallback parses the body.
     */
    fun userInfo(listener: UserInfoListener?) {
        performActionWithAccessToken(object:PerformActionWithAccessTokenListener{
            override fun execute(
                accessToken: String?,
                ex: Exception?
            ) {
                val httpClient: OkHttpClient = newClient()

                val builder = Request.Builder()
                // Bearer header built from the token supplied by performActionWithAccessToken.
                builder.url("https://api.box.com/2.0/users/me")
                    .addHeader("Authorization", "Bearer $accessToken")

                val request: Request = builder.get().build()

                val call: Call = httpClient.newCall(request)
                call.enqueue(BoxRESTClientUserInfoCallback(listener))
            }

        })

    }

    /**
     * Posts the client credentials and the stored refresh token to the OAuth revoke endpoint, also
     * sending the bearer token. Nothing in this method clears the stored preferences or AuthState.
     */
    fun revoke(listener: RevokeListener?) {
        performActionWithAccessToken(object:PerformActionWithAccessTokenListener{
            override fun execute(
                accessToken: String?,
                ex: Exception?
            ) {
                val httpClient: OkHttpClient = newClient()

                // Form-encoded body; FormBody takes care of escaping the credential values.
                val requestBody: RequestBody = FormBody.Builder()
                    .add("client_id", clientId)
                    .add("client_secret", clientSecret)
                    .add("token", refreshToken)
                    .build()

                val builder = HttpUrl.Builder()
                builder.scheme("https")
                    .host("api.box.com")
                    .addPathSegment("oauth2")
                    .addPathSegment("revoke")

                val request: Request = Request.Builder()
                    .url(builder.build().toUrl())
                    .addHeader("Authorization", "Bearer " + accessToken)
                    .post(requestBody)
                    .build()

                val call: Call = httpClient.newCall(request)
                call.enqueue(RevokeCallback(listener))
            }
        })
    }

    /**
     * Requests one page of a folder's items, starting at offset with up to 1000 entries.
     * LoadDirectoryCallback receives the shared files list, this page's offset, the path,
     * parentname and this client, and finally reports through listener. foldersOnly is passed on
     * to the callback; the request itself always asks for all item types.
     */
    internal fun loadDirectory(
        localpath: String?,
        foldersOnly: Boolean,
        files: ArrayList<BoxFile>,
        offset: Int,
        listener: LoadDirectoryListener?,
        parentname: String
    ) {
        performActionWithAccessToken(object:PerformActionWithAccessTokenListener{
            override fun execute(
                accessToken: String?,
                ex: Exception?
            ) {
                val httpClient: OkHttpClient = newClient()

                val builder = HttpUrl.Builder()
                builder.scheme("https")
                    .host("api.box.com")
                    .addPathSegment(BOX_API_VERSION)
                    .addPathSegment("folders")
                    .addPathSegment(getFolderId(localpath))
                    .addPathSegment("items")
                    .addQueryParameter("offset", String.format("%1\$d", offset))
                    .addQueryParameter("limit", String.format("%1\$d", 1000))
                    .addQueryParameter("fields", "created_at,modified_at,size,name,id,etag")

                val request: Request = Request.Builder()
                    .url(builder.build().toUrl())
                    .addHeader("Authorization", "Bearer " + accessToken)
                    .get()
                    .build()

                val call: Call = httpClient.newCall(request)
                // The callback captures this@BoxRESTClient so it can issue further requests
                // through the same client.
                call.enqueue(
                    LoadDirectoryCallback(
                        listener,
                        foldersOnly,
                        this@BoxRESTClient,
                        parentname,
                        files,
                        localpath,
                        offset
                    )
                )
            }

        })

    }  // end of method

    /**
     * Maps a path to a Box folder id: null, "" and "/" become "0", Box's root folder id, and
     * anything else is returned unchanged, for example "12345" stays "12345".
     */
    internal fun getFolderId(path: String?): String {
        var localpath = "0"
        if (path != null && path.length > 0 && path != "/") {
            localpath = path
        }
        return localpath
    }

    /**
     * Starts at offset 0 with a fresh list and asks the callback to keep folders only.
     */
    fun loadDirectoryFolders(localpath: String?, listener: LoadDirectoryListener?) {
        loadDirectory(localpath, true, ArrayList<BoxFile>(), 0, listener, "")
    }

    /**
     * Lists every item type, starting at offset 0 with a fresh list.
     */
    fun loadDirectory(localpath: String?, listener: LoadDirectoryListener?, parentname: String) {
        loadDirectory(localpath, false, ArrayList<BoxFile>(), 0, listener, parentname)
    }

    /**
     * Blocking variant: starts the asynchronous listing on a new thread and waits until
     * LoadDirectoryThreadListener counts down the latch, recording any failure in exceptions. Only
     * the first recorded exception is thrown. On success the result also replaces
     * RemoteFileHelper.currentFolderContent.
     */
    @Throws(RemoteDirectoryLoadException::class)
    fun loadDirectory(localpath: String?, parentname: String): ArrayList<RemoteFile> {
        val files = ArrayList<BoxFile>()
        val exceptions = ArrayList<RemoteDirectoryLoadException>()
        val latch = CountDownLatch(1)
        Thread(Runnable {
            loadDirectory(localpath, false, files, 0,
                LoadDirectoryThreadListener(latch, exceptions),
                parentname)
        }).start()  // end of thread

        try {
            // If the wait is interrupted, execution continues and returns whatever the files list
            // holds at that moment.
            latch.await() // wait until the latch counter is zero which will be set in the listener
        } catch (e: InterruptedException) {
        }
        // Checked before the list is published, so a failed load leaves currentFolderContent
        // unchanged.
        if (exceptions.size > 0) {
            throw exceptions.get(0)
        }
        // Copies the BoxFile entries into a RemoteFile list, then clears and refills the shared
        // folder content with the same entries.
        val sortedList = ArrayList<RemoteFile>()
        sortedList.addAll(files)
        RemoteFileHelper.currentFolderContent.clear()
        RemoteFileHelper.currentFolderContent.addAll(sortedList)
        return sortedList
    }  // end of method

    /**
     * GETs a single folder's metadata; CheckFolderCallback turns the response into the JSON or
     * failure callback.
     */
    fun checkFolder(localpath: String?, listener: CheckFolderListener?) {
        performActionWithAccessToken(object:PerformActionWithAccessTokenListener{
            override fun execute(
                accessToken: String?,
                ex: Exception?
            ) {
                val httpClient: OkHttpClient = newClient()

                val builder = HttpUrl.Builder()
                builder.scheme("https")
                    .host("api.box.com")
                    .addPathSegment("2.0")
                    .addPathSegment("folders")
                    .addPathSegment(getFolderId(localpath))

                val request: Request = Request.Builder()
                    .url(builder.build().toUrl())
                    .addHeader("Authorization", "Bearer " + accessToken)
                    .get()
                    .build()

                val call: Call = httpClient.newCall(request)
                call.enqueue(CheckFolderCallback(listener))
            }

        })
    }  // end of method

    /**
     * Requests a PNG thumbnail of at least 256 by 256 pixels. ThumbnailCallback writes it to
     * targetFile and receives the task and the call. Cancellation is checked only before the token
     * step.
     */
    protected fun thumbnailForFile(
        f: RemoteFile,
        targetFile: File?,
        listener: ThumbnailFileListener?,
        task: CoroutinesAsyncTask<*, *, *>?
    ) {
        // A task that is already cancelled fails with -1 and "Cancelled" without any network
        // traffic.
        if ((task!=null) && (task.isCancelled())) {
            listener?.onThumbnailFailure(-1, "Cancelled")
            return
        }

        performActionWithAccessToken(object:PerformActionWithAccessTokenListener{
            override fun execute(
                accessToken: String?,
                ex: Exception?
            ) {
                val httpClient: OkHttpClient = newClient()

                val builder = HttpUrl.Builder()
                builder.scheme("https")
                    .host("api.box.com")
                    .addPathSegment("2.0")
                    .addPathSegment("files")
                    .addPathSegment(f.fullpath)
                    .addPathSegment("thumbnail.png")
                    .addQueryParameter("min_height", "256")
                    .addQueryParameter("min_width", "256")

                val request: Request = Request.Builder()
                    .url(builder.build().toUrl())
                    .addHeader("Authorization", "Bearer " + accessToken)
                    .get()
                    .build()

                val call: Call = httpClient.newCall(request)
                // The call object is handed to the callback together with the task.
                call.enqueue(ThumbnailCallback(listener, targetFile, task, call))
            }
        })
    }  // end of method

    fun renameFile(localpath: String?, newName: String?, listener: RenameFileListener?) {
        //TODO: implement renameFile
        Thread(Runnable {
        }).start()
    }

    /**
     * Lists the whole folder starting at offset 0, and FileInfoDirectoryListener picks fileName
     * out of the result. The launch only schedules the listing, which itself completes
     * asynchronously.
     */
    override fun fileInfo(
        fileName: String,
        path: String,
        listener: FileInfoListener
    ) {
        networkScope.launch {
            val files = ArrayList<BoxFile>()
            loadDirectory(path, false, files, 0,
                FileInfoDirectoryListener(fileName, listener), "")
        }
    }

    /**
     * Checks for a name by listing all items of the folder instead of searching.
     * FileExistsInPathListener gets the name, the listener, this client and the path.
     */
    fun fileExistsInPath(localpath: String?, folder: String, listener: FileExistsListener?) {
        loadDirectory(localpath,
            FileExistsInPathListener(folder, listener, this, localpath), "")
    }

    /**
     * Uses the search endpoint with the file name as query and the folder id as ancestor filter.
     * FileExistsCallback receives filename and localpath to evaluate the hits.
     */
    fun fileExists(localpath: String?, filename: String?, listener: FileExistsListener?) {
        performActionWithAccessToken(object:PerformActionWithAccessTokenListener{
            override fun execute(
                accessToken: String?,
                ex: Exception?
            ) {
                val httpClient: OkHttpClient = newClient()

                val builder = HttpUrl.Builder()
                builder.scheme("https")
                    .host("api.box.com")
                    .addPathSegment("2.0")
                    .addPathSegment("search")
                    .addQueryParameter("query", filename)
                    .addQueryParameter("ancestor_folder_ids", getFolderId(localpath))

                val request: Request = Request.Builder()
                    .url(builder.build().toUrl())
                    .addHeader("Authorization", "Bearer " + accessToken)
                    .get()
                    .build()

                val call: Call = httpClient.newCall(request)
                // The callback receives this client and the path so it can act on the result.
                call.enqueue(FileExistsCallback(listener, filename, this@BoxRESTClient, localpath))
            }
        })
    }

    /**
     * Lists only the folders and lets FolderExistsInPathListener match the name and report its id.
     */
    fun folderExistsInPath(localpath: String?, folder: String, listener: FolderExistsListener?) {
        loadDirectoryFolders(localpath, FolderExistsInPathListener(folder, listener))
    }

    /**
     * The token step and request are delegated to CreateFolderTokenListener. localpath is passed
     * through as the parent id; createFolders passes it through getFolderId first.
     */
    fun createFolder(localpath: String?, folder: String, listener: CreateFolderListener?) {
        performActionWithAccessToken(
            CreateFolderTokenListener(
                folder,
                this,
                localpath,
                listener
            )
        )
    }

    /**
     * Only revokes the tokens on the server and ignores the outcome, because no listener is given.
     */
    fun logout() {
        revoke(null)
    }

    /**
     * A missing display name preference yields an empty string.
     */
    fun getDisplayName(): String {
        return getStringPreference("pref-displayname") ?: ""
    }

    /**
     * Builds the content URL without any token. It is meant to be paired with
     * downloadHeadersForRemoteFile, and a null fullpath throws from !!.
     */
    fun downloadUrlForRemoteFile(file: RemoteFile): String {
        val builder = HttpUrl.Builder()
        builder.scheme("https")
            .host("api.box.com")
            .addPathSegment("2.0")
            .addPathSegment("files")
            .addPathSegment(file.fullpath!!)
            .addPathSegment("content")

        return builder.build().toString()
    }
    /**
     * Blocks until DownloadHeadersListener has filled the map from the token step and counted down
     * the latch. If the wait is interrupted, the map may be returned before it is filled.
     */
    fun downloadHeadersForRemoteFile(file: RemoteFile): Map<String, String> {
        val map = HashMap<String, String>()
        val latch = CountDownLatch(1)
        performActionWithAccessToken(DownloadHeadersListener(map, latch))
        try {
            latch.await() // wait until the latch counter is zero which will be set in DownloadHeadersAction
        } catch (e: InterruptedException) {
        }
        return map
    }

    /**
     * Downloads the whole file: offset and length keep their 0 defaults, so no Range header is
     * sent.
     */
    override fun downloadRemoteFileToTempfile(
        remotefile: RemoteFile,
        tempfile: File,
        listener: DownloadFileListener?,
        task: CoroutinesAsyncTask<*, *, *>?
    ) {
        downloadBoxFileToTempfile(remotefile, tempfile, listener, task)
    }

    /**
     * GETs file content; length 0 fetches the whole file. For a positive length it sends an
     * inclusive byte range: offset 1048576 with length 1048576 gives bytes=1048576-2097151.
     * DownloadContentCallback gets the requested length and delivers the bytes to listener.
     */
    private fun downloadContent(
        remoteFile: RemoteFile,
        listener: DownloadDataListener,
        task: CoroutinesAsyncTask<*, *, *>?,
        offset: Long = 0L,
        length: Long = 0L
    ) {
        performActionWithAccessToken(object: PerformActionWithAccessTokenListener {
            override fun execute(
                accessToken: String?,
                ex: Exception?
            ) {
                val httpClient: OkHttpClient = newClient()

                val builder = HttpUrl.Builder()
                builder.scheme("https")
                    .host("api.box.com")
                    .addPathSegment("2.0")
                    .addPathSegment("files")
                    .addPathSegment(remoteFile.fullpath!!)
                    .addPathSegment("content")

                var requestBuilder = Request.Builder()
                    .url(builder.build().toUrl())
                    .addHeader("Authorization", "Bearer $accessToken")
                // The Range end is inclusive, which is why one is subtracted from offset plus
                // length.
                if (length > 0) {
                    requestBuilder = requestBuilder.addHeader(
                        "range",
                        "bytes=${offset}-${offset + length - 1}"
                    )
                }
                val request: Request = requestBuilder.get().build()

                val call: Call = httpClient.newCall(request)
                call.enqueue(
                    DownloadContentCallback(listener, remoteFile, length, task, call)
                )
            }
        })
    }

    /**
     * Same request as downloadContent, but DownloadFileCallback streams the body into tempfile
     * instead of memory.
     */
    private fun downloadBoxFileToTempfile(
        remotefile: RemoteFile,
        tempfile: File,
        listener: DownloadFileListener?,
        task: CoroutinesAsyncTask<*, *, *>?,
        offset: Long = 0L,
        length: Long = 0L
    ) {
        performActionWithAccessToken(object:PerformActionWithAccessTokenListener{
            override fun execute(
                accessToken: String?,
                ex: Exception?
            ) {
                val httpClient: OkHttpClient = newClient()

                val builder = HttpUrl.Builder()
                builder.scheme("https")
                    .host("api.box.com")
                    .addPathSegment("2.0")
                    .addPathSegment("files")
                    .addPathSegment(remotefile.fullpath)
                    .addPathSegment("content")

                var requestBuilder: Request.Builder = Request.Builder()
                    .url(builder.build().toUrl())
                    .addHeader("Authorization", "Bearer " + accessToken)
                // Ranged only when a positive length is given; the public entry point always
                // passes 0.
                if (length > 0) {
                    requestBuilder = requestBuilder.addHeader("range", "bytes=" + offset + "-" + (offset + length - 1))
                }
                val request: Request = requestBuilder.get().build()

                val call: Call = httpClient.newCall(request)
                // The task and call are passed along with the target file.
                call.enqueue(
                    DownloadFileCallback(tempfile, listener, remotefile, task, call)
                )
            }

        })
    }

    /**
     * Sends DELETE to the file's id path; DeleteFileCallback reports the outcome.
     */
    override fun deleteRemoteFile(file: RemoteFile, listener: DeleteFileListener?) {
        performActionWithAccessToken(object:PerformActionWithAccessTokenListener{
            override fun execute(
                accessToken: String?,
                ex: Exception?
            ) {
                val httpClient: OkHttpClient = newClient()

                val builder = HttpUrl.Builder()
                builder.scheme("https")
                    .host("api.box.com")
                    .addPathSegment("2.0")
                    .addPathSegment("files")
                    .addPathSegment(file.fullpath)

                val request: Request = Request.Builder()
                    .url(builder.build().toUrl())
                    .addHeader("Authorization", "Bearer " + accessToken)
                    .delete()
                    .build()

                val call: Call = httpClient.newCall(request)
                call.enqueue(DeleteFileCallback(listener))
            }
        })
    }

    /**
     * Downloads the whole file into a new temporary .tmp file, and PreviewDownloadListener builds
     * the preview from it. downloadRemoteFileToTempfile runs its own token step inside this one.
     */
    override fun createFullScreenPreview(
        remoteFile: RemoteFile,
        listener: CreateFullScreenPreviewListener?,
        task: CoroutinesAsyncTask<*, *, *>?
    ) {
        performActionWithAccessToken(object:PerformActionWithAccessTokenListener{
            override fun execute(
                accessToken: String?,
                ex: Exception?
            ) {
                // TemporaryDataManager may return null, in which case no download is started.
                val targetDownloadFile =
                    TemporaryDataManager.getTemporaryFile(".tmp")
                if (targetDownloadFile != null) {
                    downloadRemoteFileToTempfile(
                        remoteFile,
                        targetDownloadFile,
                        PreviewDownloadListener(this@BoxRESTClient, remoteFile, targetDownloadFile, listener),
                        task
                    )
                }
            }

        })
    }

    /**
     * Synchronous ranged read that fills b from off and returns the byte count, or -1 if the
     * listener never set one. With off 0 the data goes straight into b. Otherwise it lands in a
     * scratch array of len bytes that is then copied: off 100 and len 50 download bytes position
     * to position+49 and copy them into b[100..149].
     */
    override fun readChunk(file: RemoteFile, b: ByteArray, position: Long, off: Int, len: Int): Int {
        var bytesRead = -1
        val latch = CountDownLatch(1)
        // The scratch buffer is needed because ReadChunkListener writes from index 0 of the array
        // it is given.
        val chunk = if (off == 0) b else ByteArray(len)
        downloadContent(
            file,
            ReadChunkListener(latch, { count -> bytesRead = count }, chunk),
            null,
            position,
            len.toLong()
        )

        try {
            latch.await()
        } catch (_: InterruptedException) {
        }
        // Identity comparison, so the copy happens only when a scratch buffer was used and at
        // least one byte arrived.
        if (chunk !== b && bytesRead > 0) chunk.copyInto(b, off, 0, bytesRead)

        return bytesRead
    }

    /**
     * Blocks until the progressive download yields a bitmap, then wraps it as a stream. The result
     * is null if no bitmap was produced.
     */
    override fun asThumbnailInputStream(remoteFile: RemoteFile, size: Size): InputStream? {
        val latch = CountDownLatch(1)
        var bitmap: Bitmap? = null;

        // The load limit is 1024*1024*15, which is 15,728,640 bytes.
        progressiveImageDownload(
            remoteFile,
            1024*1024*15,
            null,
            AsThumbnailListener({bmp -> bitmap = bmp },latch)
        )
        try {
            latch.await()
        } catch (_: InterruptedException) {
        }
        return bitmap?.toInputStream()
    }

    /**
     * Chooses between two paths. With client-side encryption, videos use retrieveVideoThumbnail
     * and images are read in 1 MiB blocks until BitmapUtil can build a thumbnail. Without
     * encryption, Box's server-side thumbnail is downloaded instead. Each path ends in exactly one
     * onSuccess or onFailure, except that the encrypted image loop reports through the adapter
     * passed to BitmapUtil.
     */
    override fun progressiveImageDownload(remoteFile: RemoteFile, loadLimit: Long, task: CoroutinesAsyncTask<*, *, *>?, listener: ProgressiveImageDownloadListener) {
        val serviceConfiguration = this.serviceConfiguration
        // Copied into a local val so the null check also holds for the later uses.
        if (serviceConfiguration == null) {
            listener.onFailure(3, "no service configuration found")
            return
        }

        // Encrypted content cannot be thumbnailed by the server, so the image is decoded locally
        // from the raw bytes.
        if (usesClientSideEncryption(serviceConfiguration)) {
            if (remoteFile.isVideo()) {
                val result = retrieveVideoThumbnail(remoteFile, task)
                if (result != null) {
                    listener.onSuccess(result)
                } else {
                    listener.onFailure(2, "no progressive image found")
                }
                return
            }

            var offset = 0L
            var bytesRead: Long
            var generateThumbnail = true
            val progressiveBuffer = ByteArray(1024 * 1024)
            // Sized to the smaller of the file length and 15 MiB. A 4,000,000-byte file gets a
            // 4,000,000-byte array, filled by three full 1,048,576-byte blocks and a final
            // 854,272-byte block.
            val rawData = ByteArray(Math.min(remoteFile.length, 1024*1024*15).toInt())

            /*
fetch the data in progressive mode:
- download blocks from the service
- copy them into our buffer
- send the buffer to bitmap factory
- stop loading blocks from the service when the image is generated
             */

            while(generateThumbnail) {
                // Each iteration blocks on one ranged request of up to 1 MiB starting at the
                // current offset.
                bytesRead = readChunk(remoteFile, progressiveBuffer, offset, 0, progressiveBuffer.size).toLong()
                // A read of zero or fewer bytes ends the loop with a failure report.
                if (bytesRead <= 0L) {
                    listener.onFailure(4, "0 bytes read")
                    break
                }
                // Appends the block at the current offset, so rawData always holds the first
                // offset bytes of the file in order.
                progressiveBuffer.copyInto(rawData, destinationOffset = offset.toInt(), startIndex = 0, endIndex = bytesRead.toInt())

                offset += bytesRead
                // BitmapUtil receives a copy of everything read so far, for example 1,048,576
                // bytes after the first block. The loop continues only while it returns true.
                generateThumbnail = BitmapUtil.continueGeneratingProgressiveThumbnailForRemoteFile(
                    remoteFile,
                    rawData.copyOfRange(0, offset.toInt()),
                    500,
                    false,
                    1024*1024*15,
                    serviceConfiguration,
                    ProgressiveThumbnailRemoteListenerAdapter(listener)
                )
            }

            return
        }

        // fallback for non-encrypted files
        val targetDownloadFile = TemporaryDataManager.getTemporaryFile(".tmp")
        // The server thumbnail lands in a temp file that ThumbnailProgressListener turns into the
        // result.
        if (targetDownloadFile != null) {
            thumbnailForFile(
                remoteFile,
                targetDownloadFile,
                ThumbnailProgressListener(targetDownloadFile, listener),
                null
            )

        } else {
            listener.onFailure(-1, "Cannot create temporary file")
        }

    }

    /**
     * Fetches the server-side thumbnail into a temp file, blocks until ReadExifThumbnailListener
     * counts down, then decodes it at size 500. Outcomes are recorded in the file's
     * thumbnailCreationState, and null is returned when nothing could be decoded.
     */
    override fun readExifThumbnail(file: RemoteFile, task: CoroutinesAsyncTask<*, *, *>?): Bitmap? {
        if ((task != null) && (task.isCancelled())) {
            return null
        }

        val targetFile = TemporaryDataManager.getTemporaryFile(".tmp")
        val latch = CountDownLatch(1)
        thumbnailForFile(file, targetFile, ReadExifThumbnailListener(latch), task)
        try {
            latch.await()
        } catch (_: InterruptedException) { }

        // A null temp file is still passed to thumbnailForFile above; the method waits for the
        // listener before giving up here.
        if (targetFile == null) { file.thumbnailCreationState = 3; return null }

        var result: Bitmap? = null
        if (targetFile.exists()) {
            try {
                result = BitmapUtil.decodeFile(targetFile, 500, false)
                // The temporary file is deleted right after a decode that did not throw.
                targetFile.delete()

            } catch (ioe: Exception) {
                file.thumbnailCreationState = 2
            }

        } else {
            file.thumbnailCreationState = 3
        }
        return result
    }


    /**
     * Creates folders one after another: folders[0] goes under localpath, and
     * ChainedCreateFolderListener gets the whole list and this client to continue the chain. An
     * empty list succeeds at once and reports localpath as given, not mapped through getFolderId.
     */
    fun createFolders(
        localpath: String,
        folders: ArrayList<String>,
        listener: CreateFolderListener?
    ) {
        // This branch is also how a caller with no folders to create gets straight to the upload
        // step.
        if (folders.size == 0) {
            listener?.onCreateFolderSuccess(localpath)
            return
        }
        // The parent is mapped through getFolderId, so an empty path or "/" creates the first
        // folder in the root.
        this.createFolder(getFolderId(localpath), folders.get(0),
            ChainedCreateFolderListener(folders, this, listener))
    }

    /**
     * Uploads a new version of an existing Box file to files/{fileId}/content. The If-Match etag
     * makes the server reject the upload when the remote file changed after the etag was read.
     * localpath becomes the parent id in the attributes JSON.
     */
    internal fun uploadExistingFileToFolder(
        mediaFile: MediaFile,
        fn: String?,
        localpath: String?,
        creationDate: Date?,
        fileId: String,
        etag: String,
        listener: UploadFileListener?,
        changeListener: ProgressRequestEntity.UploadListener?,
        sendListener: SendListener?
    ) {
        _canceledUpload = false

        performActionWithAccessToken(object:PerformActionWithAccessTokenListener{
            override fun execute(
                accessToken: String?,
                ex: Exception?
            ) {
                val httpClient: OkHttpClient = newClient()

                val paramsJSON = JSONObject()
                // the upload continues even if the attributes cannot be set
                try {
                    paramsJSON.put("name", fn)

                    val parentObj = JSONObject()
                    parentObj.put("id", localpath)
                    paramsJSON.put("parent", parentObj)

                    // Both content timestamps are set to the same creation date, formatted by
                    // toRFC3339.
                    if (creationDate != null) {
                        paramsJSON.put("content_created_at", toRFC3339(creationDate))
                        paramsJSON.put("content_modified_at", toRFC3339(creationDate))
                    }
                } catch (je: JSONException) {
                }

                // The length is computed up front so the file part has a known size and progress
                // has a denominator.
                val length = mediaFile.calculateLength()

                val multipartBuilder = MultipartBody.Builder().setType(
                    MultipartBody.FORM)

                // The attributes part is added before the file part. asInputStream and mimetype
                // are dereferenced with !!, so a null value throws inside the token callback.
                val builder = multipartBuilder.addFormDataPart("attributes", paramsJSON.toString())
                    .addFormDataPart(
                        "file",
                        mediaFile.displayName,
                        mediaFile.asInputStream!!.asRequestBody(mediaFile.mimetype!!.toMediaType(), length)
                    )

                // add progress indicator if needed
                val requestBody: RequestBody =
                    TransferProgressRequestBody(builder.build()) { bytesWritten: Long, contentLength: Long ->
                        if (changeListener != null) {
                            // Progress is reported as a fraction, so 524,288 of 2,097,152 bytes
                            // gives 0.25.
                            changeListener!!.onChange(bytesWritten.toDouble() / contentLength.toDouble())
                        }
                    }



                val httpUrlBuilder = HttpUrl.Builder()
                httpUrlBuilder.scheme("https")
                    .host("upload.box.com")
                    .addPathSegment("api")
                    .addPathSegment("2.0")
                    .addPathSegment("files")
                    .addPathSegment(fileId)
                    .addPathSegment("content")

                // The etag is sent as an HTTP precondition.
                val requestBuilder = Request.Builder()
                    .addHeader("Authorization", "Bearer " + accessToken)
                    .addHeader("If-Match", etag)
                    .url(httpUrlBuilder.build().toUrl())
                    .post(requestBody)

                // Stored before enqueueing so cancel() can abort this upload while it runs.
                uploadCall = httpClient.newCall(requestBuilder.build())
                uploadCall!!.enqueue(
                    BoxRESTClientUploadCallback(
                        this@BoxRESTClient,
                        listener,
                        mediaFile,
                        fn
                    )
                )
            }

        })
    }  // end of method

    /**
     * Same multipart body as uploadExistingFileToFolder but posted to files/content without
     * If-Match, which creates a new file in the folder given by localpath.
     */
    internal fun uploadNewFileToFolder(
        mediaFile: MediaFile,
        fn: String?,
        localpath: String?,
        creationDate: Date?,
        listener: UploadFileListener?,
        changeListener: ProgressRequestEntity.UploadListener?,
        sendListener: SendListener?
    ) {
        _canceledUpload = false

        performActionWithAccessToken(object:PerformActionWithAccessTokenListener{
            override fun execute(
                accessToken: String?,
                ex: Exception?
            ) {
                val httpClient: OkHttpClient = newClient()

                val paramsJSON = JSONObject()
                // the upload continues even if the attributes cannot be set
                try {
                    paramsJSON.put("name", fn)

                    val parentObj = JSONObject()
                    parentObj.put("id", localpath)
                    paramsJSON.put("parent", parentObj)

                    if (creationDate != null) {
                        paramsJSON.put("content_created_at", toRFC3339(creationDate))
                        paramsJSON.put("content_modified_at", toRFC3339(creationDate))
                    }
                } catch (je: JSONException) {
                }

                val length = mediaFile.calculateLength()

                val multipartBuilder = MultipartBody.Builder().setType(
                    MultipartBody.FORM)

                val builder: MultipartBody.Builder = multipartBuilder.addFormDataPart("attributes", paramsJSON.toString())
                    .addFormDataPart(
                        "file",
                        mediaFile.displayName,
                        mediaFile.asInputStream!!.asRequestBody(mediaFile.mimetype!!.toMediaType(), length)
                    )

                // add progress indicator if needed
                val requestBody: RequestBody =
                    TransferProgressRequestBody(builder.build()) { bytesWritten: Long, contentLength: Long ->
                        if (changeListener != null) {
                            changeListener!!.onChange(bytesWritten.toDouble() / contentLength.toDouble())
                        }
                    }


                // The upload host differs from the API host used by every other request in this
                // class.
                val httpUrlBuilder = HttpUrl.Builder()
                httpUrlBuilder.scheme("https")
                    .host("upload.box.com")
                    .addPathSegment("api")
                    .addPathSegment("2.0")
                    .addPathSegment("files")
                    .addPathSegment("content")

                val requestBuilder = Request.Builder()
                    .addHeader("Authorization", "Bearer " + accessToken)
                    .url(httpUrlBuilder.build().toUrl())
                    .post(requestBody)

                // Replaces the previous uploadCall, so cancel() affects only this latest upload.
                uploadCall = httpClient.newCall(requestBuilder.build())
                uploadCall?.enqueue(
                    BoxRESTClientUploadCallback(
                        this@BoxRESTClient,
                        listener,
                        mediaFile,
                        fn
                    )
                )
            }
        })
    }  // end of method

    /**
     * Same listing as fileInfo, but FindFileDirectoryListener does the matching and reporting.
     */
    override fun findFile(
        fileName: String,
        path: String,
        listener: FindFileListener
    ) {
        networkScope.launch {
            val files = ArrayList<BoxFile>()
            loadDirectory(path, false, files, 0,
                FindFileDirectoryListener(fileName, listener), "")
        }
    }


    /**
     * Creates any missing folders below localpath first, then
     * BoxRESTClientUploadFileToFolderListener receives the resulting folder id and starts the
     * upload with the remaining arguments.
     */
    fun uploadFileToFolder(
        mediaFile: MediaFile,
        fn: String,
        localpath: String,
        folders: ArrayList<String>,
        creationDate: Date?,
        listener: UploadFileListener?,
        changeListener: ProgressRequestEntity.UploadListener?,
        sendListener: SendListener?
    ) {
        // The extra status text is shown only when at least one folder has to be created.
        if (folders.size > 0) {
            sendListener?.onShowAdditionalInformation(PhotoSyncApp.appContext.resources.getString(R.string.create_folders))
        }
        createFolders(
            localpath,
            folders,
            BoxRESTClientUploadFileToFolderListener(
                sendListener,
                this,
                mediaFile,
                fn,
                creationDate,
                listener,
                changeListener
            )
        )
    }

    /**
     * Runs on a new thread, cancels the last stored upload call and sets _canceledUpload.
     * Downloads and listings use their own calls, which this does not touch.
     */
    override fun cancel() {
        Thread(Runnable {
            if (uploadCall != null) {
                uploadCall!!.cancel()
            }

            // Set even when no upload call exists.
            _canceledUpload = true
        }).start()
    }

    /**
     * Disconnecting only revokes on the server through logout.
     */
    override fun disconnect() {
        logout()
    }

    companion object {
        internal val TAG: String = "BoxRESTClient"
        /**
         * Shared instance behind instance and getInstance.
         */
        private var _client: BoxRESTClient? = null
        const val PROPERTY_ACCESS_TOKEN: String = "access_token"
        const val PROPERTY_REFRESH_TOKEN: String = "refresh_token"
        const val PROPERTY_EXPIRES: String = "expires"

        const val PREFERENCE_MAX_UPLOAD_SIZE: String = "pref-max-upload-size"

        // url for API requests
        const val API_URL: String = "https://api.box.com/2.0/"

        const val UPLOAD_URL: String = "https://upload.box.com/api/2.0/files/content"
        /**
         * Format string whose %1$s placeholder takes the Box file id.
         */
        const val UPDATE_URL: String = "https://upload.box.com/api/2.0/files/%1\$s/content"

        // box api version
        const val BOX_API_VERSION: String = "2.0"

        const val BOX_TARGETFOLDER_NAME: String = "targetFolderName"

        // Statuscodes
        const val STATUS_CODE_REAUTHORIZE: Int = 401

        /**
         * Creates the singleton without settings on first use. A client made this way cannot read
         * credentials until getInstance is called with a configuration.
         */
        val instance: BoxRESTClient
            // singleton pattern
            get() = _client?: BoxRESTClient().also { _client = it }


        /**
         * The first call creates the singleton, with settings if given. Later calls reinitialize
         * it only when a non-null configuration differs from the current one, and null settings
         * never reset an existing client.
         */
        fun getInstance(settings: ServiceConfiguration?): BoxRESTClient {
            if (_client == null) {
                if (settings != null) {
                    _client = BoxRESTClient(settings)
                } else {
                    _client = BoxRESTClient()
                }
            } else {
                // Kotlin's != uses equals, so an equal but distinct configuration does not trigger
                // reinitialization.
                if (settings != null && _client?.serviceConfiguration != settings) {
                    _client?.initWithSettings(settings)
                }
            }
            return _client?: BoxRESTClient()
        }
    } // end of companion object


}
