/*
 * Gives the app a client for an online photo library and its REST API. It lists albums, shared
 * albums and library items, manages albums, downloads originals, ranges and thumbnails, and
 * uploads media through a resumable session protocol. Each network operation first gets a bearer
 * token from performActionWithAccessToken, then builds an OkHttp request and hands the response to
 * a callback object. That callback reports to one of the listener interfaces declared here.
 * Synchronous wrappers start this asynchronous chain and block on a CountDownLatch until a
 * listener counts it down. Shared state includes the settings preferences (tokens, AuthState JSON,
 * interrupted upload sessions), the lazily loaded authState, the cached restricted-API flag and
 * the single instance kept by the companion object.
 */
package com.elsavo.photosync.services.googleplus

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.util.Size
import com.github.scribejava.core.builder.ServiceBuilder
import com.github.scribejava.core.builder.api.BaseApi
import com.github.scribejava.core.model.OAuth2AccessToken
import com.github.scribejava.core.oauth.OAuth20Service
import com.google.android.gms.auth.GoogleAuthException
import com.google.android.gms.auth.GoogleAuthUtil
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException
import com.google.api.client.extensions.android.http.AndroidHttp
import com.google.api.client.http.GenericUrl
import com.google.api.client.http.HttpTransport
import com.google.api.client.json.JsonFactory
import com.google.api.client.json.jackson2.JacksonFactory
import com.elsavo.background.CoroutinesAsyncTask
import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.BitmapUtil
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.PlayServicesHelper
import com.elsavo.photosync.R
import com.elsavo.photosync.administration.TemporaryDataManager
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.media.TemporaryFileInputStream
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.services.ProgressRequestEntity
import com.elsavo.photosync.services.RecoverableAuthException
import com.elsavo.photosync.services.RemoteDirectoryLoadException
import com.elsavo.photosync.services.RemoteFileHelper
import com.elsavo.photosync.services.SendListener
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import net.openid.appauth.AuthState
import net.openid.appauth.AuthState.AuthStateAction
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.CodeVerifierUtil
import net.openid.appauth.ResponseTypeValues
import okhttp3.Call
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.apache.log4j.Logger
import org.jasypt.util.text.BasicTextEncryptor
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.lang.ref.WeakReference
import java.text.Normalizer
import java.time.LocalDate
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.concurrent.CountDownLatch

/**
 * Callers normally get an instance through the companion's getInstance or instance, so they all
 * share one object, one auth state and one cached restricted-API answer.
 */
class GooglePlusRESTClient : AbstractPhotoSyncTransferClient {
    /**
     * Loaded lazily from preferences on the first read. Once it is non-null it is never reloaded,
     * so a stored AuthState written elsewhere is only picked up after this property is set back to
     * null.
     */
    var authState: AuthState? = null
        get() {
            if (field == null) {
                field = loadAuthState()
            }
            return field
        }
    /**
     * Built once in initWithSettings and used for the authorization URL, the verifier code
     * exchange and the refresh-token fallback. It stays null for instances made with the
     * no-argument constructor until initWithSettings runs.
     */
    private var oauthService: OAuth20Service? = null
    private val m_transport: HttpTransport = AndroidHttp.newCompatibleTransport()
    private val m_jsonFactory: JsonFactory = JacksonFactory.getDefaultInstance()
    /**
     * Encrypts tokens before they go into preferences and decrypts them on read. It is created and
     * given its password in initWithSettings, so clientId, clientSecret and the token getters
     * depend on that method having run.
     */
    var textEncryptor: BasicTextEncryptor? = null
    /**
     * Rebuilt on every initWithSettings call with a freshly generated PKCE verifier, so each call
     * replaces the previous request and its verifier.
     */
    var authRequest: AuthorizationRequest? = null
    val resumeErrors = HashMap<String, Int>()
    /**
     * Cached result of the restricted-API check. 0 means not yet known and makes usesRestrictedApi
     * run a blocking check. 2025 means restricted, and any other non-zero value means not
     * restricted.
     */
    var usesApi2025 = 0
    /**
     * Holds the upload call that cancel() aborts. Together with _canceledUpload it is the only
     * link between cancel() and a running chunk upload.
     */
    var uploadCall: Call? = null
    /**
     * Set by cancel() and cleared at the start of every resumableUploadWriteChunk call, so a
     * cancel only affects chunk writes that are already under way.
     */
    var _canceledUpload = false

    interface CreateFolderListener {
        fun onCreateFolderSuccess(foldername: String, folderId: String)
        fun onCreateFolderFailure(statusCode: Int, statusText: String)
    }

    /**
     * The upload URL identifies the session for later chunk writes and query commands.
     * chunkGranularity is used directly as the chunk size by uploadFileToFolder.
     */
    interface ResumableUploadSessionListener {
        fun onResumableUploadSessionSuccess(uploadUrl: String, chunkGranularity: Long)
        fun onResumableUploadSessionFailure(statusCode: Int, statusText: String)
    }

    /**
     * The offset is the byte position the server already holds; uploadFileToFolder resumes chunk
     * writing from it.
     */
    interface ResumeInterruptedUploadListener {
        fun onResumeInterruptedUploadSuccess(offset: Long)
        fun onResumeInterruptedUploadFailure(statusCode: Int, statusText: String)
    }

    /**
     * The upload token returned after the last chunk is what createMediaItem later turns into a
     * library item.
     */
    interface ResumableUploadListener {
        fun onResumableUploadSuccess(offset: Long, uploadToken: String)
        fun onResumableUploadFailure(statusCode: Int, statusText: String)
    }

    interface CreateMediaItemListener {
        fun onCreateMediaItemSuccess(result: JSONObject)
        fun onCreateMediaItemFailure(statusCode: Int, statusText: String)
    }

    /**
     * The listing methods pass the accumulated list along with the page token. The restricted-API
     * shortcuts report an empty token together with whatever list they were given.
     */
    interface LoadDirectoryListener {
        fun onLoadDirectorySuccess(files: ArrayList<GooglePlusFile>, nextPageToken: String?)
        fun onLoadDirectoryFailure(statusCode: Int, statusText: String)
    }

    interface AlbumExistsListener {
        fun onAlbumExistsSuccess()
        fun onAlbumExistsFailure(statusCode: Int, statusText: String)
    }

    /**
     * createFolder uses this lookup for the "PhotoSync" album, so an existing album with that
     * title is reused rather than created again.
     */
    interface FindAlbumListener {
        fun onAlbumNotFound()
        fun onAlbumFound(album: GooglePlusFile)
    }

    interface CompleteAuthenticationListener {
        fun onCompleteAuthenticationSuccess()
        fun onCompleteAuthenticationFailure(statusCode: Int, statusText: String)
    }

    interface GetOriginalListener {
        fun onGetOriginalFailure(statusCode: Int, statusText: String?)
        fun onGetOriginalSuccess(url: String)
    }

    interface RestrictedApiListener {
        fun onRestrictedApiFailure(statusCode: Int)
        fun onRestrictedApiSuccess(isRestricted: Boolean)
    }

    interface AddPhotoListener {
        fun onAddPhotoFailure(statusCode: Int, statusText: String)
        fun onAddPhotoSuccess()
    }

    /**
     * Skips initWithSettings, which leaves oauthService, textEncryptor and authRequest null and
     * serviceConfiguration as the superclass set it.
     */
    constructor() : super()
    /**
     * Runs the full initialization at once, so the encryptor, the scribejava service and the
     * AppAuth request are ready after construction.
     */
    constructor(settings: ServiceConfiguration) : super(settings) {
        initWithSettings(settings)
    }

    /**
     * Reads through the lazy getter, so calling this before any auth use writes back the state
     * just loaded, or a fresh token-less one. Once the key holds any JSON,
     * performActionWithAccessToken takes the AppAuth path instead of the refresh-token fallback.
     */
    internal fun saveAuthState() {
        val authState = authState
        if (authState != null) {
            setPreference("pref-authstate", authState.jsonSerializeString())
            saveSettings()
        }
    }

    /**
     * A non-empty preference is deserialized as saved. An empty one yields a new AuthState that
     * knows only the authorization and token endpoints and holds no tokens, so it must be
     * completed by an authorization response before it can supply tokens.
     */
    private fun loadAuthState(): AuthState {
        val stateString = getStringPreference("pref-authstate", "")
        return if (stateString.length > 0) {
            AuthState.jsonDeserialize(stateString)
        } else {
            val config = AuthorizationServiceConfiguration(
                Uri.parse("https://accounts.google.com/o/oauth2/auth"),  // authorization endpoint
                Uri.parse("https://www.googleapis.com/oauth2/v4/token")
            ) // token endpoint
            AuthState(config)
        }
    }

    /**
     * Replaces the service configuration on every call but creates the encryptor and the
     * scribejava service only once. The AppAuth authorization request is rebuilt each time.
     * getInstance calls this again whenever it is given a settings object not equal to the current
     * one.
     */
    protected fun initWithSettings(settings: ServiceConfiguration) {
        serviceConfiguration = settings
        if (textEncryptor == null) {
            textEncryptor = BasicTextEncryptor()
            // The password must be set before any decrypt, and the service builder below reads
            // clientId and clientSecret through this encryptor, so this step has to come first.
            textEncryptor!!.setPassword("ENCRYPTION_PASSWORD")
        }
        if (oauthService == null) {
            // Configures the scribejava OAuth 2 service with the client credentials, scope and
            // redirect callback. The same redirect is used by the AppAuth request below, so
            // responses from either flow come back to one URI.
            oauthService = ServiceBuilder()
                .apiKey(clientId)
                .scope(API_SCOPE)
                .apiSecret(clientSecret)
                .callback("https://app.example/googlephotos/redirect")
                .build(
                    GooglePlusApi.instance() as BaseApi<OAuth20Service>
                ) as OAuth20Service
        }

        initService()

        // AppAuth (for handling OAuth2 flows and PKCE)
        val config = AuthorizationServiceConfiguration(
            Uri.parse("https://accounts.google.com/o/oauth2/auth"),  // authorization endpoint
            Uri.parse("https://www.googleapis.com/oauth2/v4/token")
        ) // token endpoint
        // Builds the AppAuth request for the authorization-code flow against the same endpoints
        // that loadAuthState uses for a fresh AuthState.
        val builder = AuthorizationRequest.Builder(
            config,  // the authorization service configuration
            clientId,  // the client ID, typically pre-registered and static
            ResponseTypeValues.CODE,  // the response_type value: we want a code
            Uri.parse("https://app.example/googlephotos/redirect")
        ) // the redirect URI to which the auth response is sent
        // The prompt is set again further down to "consent"; the builder keeps the value set last,
        // so "consent" is what the request carries.
        builder.setPrompt("login")
        builder.setScope(API_SCOPE)

        /* Create a PKCE code verifier */
        val codeVerifier = CodeVerifierUtil.generateRandomCodeVerifier()
        // Attaches the PKCE verifier to the request, together with its derived challenge and
        // challenge method. AppAuth keeps the verifier with the request so the later code exchange
        // can prove possession.
        builder.setCodeVerifier(
            codeVerifier,
            CodeVerifierUtil.deriveCodeVerifierChallenge(codeVerifier),
            CodeVerifierUtil.getCodeVerifierChallengeMethod()
        )

        /* We need a refresh token, too */builder.setPrompt("consent")
        // Asking for offline access, together with the consent prompt, is what makes the token
        // endpoint return a refresh token alongside the access token.
        val additional: MutableMap<String?, String?> = HashMap()
        additional["access_type"] = "offline"
        builder.setAdditionalParameters(additional)
        authRequest = builder.build()
    }

    /**
     * Selects the decrypted client id according to Play Services availability. It needs
     * textEncryptor to be set, so it must not be read before initWithSettings has run.
     */
    val clientId: String
        get() = if (PlayServicesHelper.hasGooglePlayServices()) {
            val clientId = textEncryptor!!.decrypt("")
            clientId
        } else {
            val clientId = textEncryptor!!.decrypt("")
            clientId
        }
    /**
     * Same selection as clientId, but for the client secret handed to the scribejava service.
     */
    val clientSecret: String
        get() = if (PlayServicesHelper.hasGooglePlayServices()) {
            val clientSecret = textEncryptor!!.decrypt("")
            clientSecret
        } else {
            val clientSecret = textEncryptor!!.decrypt("")
            clientSecret
        }

    /**
     * Central token source for every request method; it runs on networkScope and delivers the
     * token to the listener. With Play Services present, the stored system account token is passed
     * on unchanged, with no expiry check or refresh. Otherwise a stored AuthState makes AppAuth
     * refresh the token if needed and report through PerformActionWithAccessTokenAuthStateAction.
     * Without a stored AuthState, the scribejava refresh-token flow runs on every call. On
     * failure, the listener receives an empty string together with an AuthorizationException
     * rather than null.
     */
    private fun performActionWithAccessToken(listener: PerformActionWithAccessTokenListener) {
        networkScope.launch {
            if (PlayServicesHelper.hasGooglePlayServices()) {
                listener.execute(systemAccessToken, null)
            } else {
                val prefAuthstate =
                    getStringPreference(PREFERENCE_AUTHSTATE, "")
                if (prefAuthstate.length > 0) {
                    authState?.performActionWithFreshTokens(
                        PhotoSyncApp.authorizationService(),
                        PerformActionWithAccessTokenAuthStateAction(
                            this@GooglePlusRESTClient, listener
                        )
                    )
                } else {
                    if (oauthService != null) {
                        var token: OAuth2AccessToken? = null
                        try {
                            // Each call exchanges the stored refresh token for a new access token.
                            // getRefreshToken yields an empty string when nothing usable is
                            // stored, and the resulting error is handled by the catches below.
                            token = oauthService!!.refreshAccessToken(getRefreshToken())
                            if (token != null) {
                                // Reads the tokens and lifetime straight from the raw JSON
                                // response. For example, expires_in 3600 makes PREFERENCE_EXPIRES
                                // the current time plus 3,600,000 ms.
                                val json = JSONObject(token.rawResponse)
                                val refreshToken = json.optString("refresh_token")
                                val accessToken = json.optString("access_token")
                                val expiresIn = json.optInt("expires_in")
                                val expires = Calendar.getInstance()
                                expires.add(Calendar.SECOND, expiresIn)
                                setPreference(
                                    PREFERENCE_ACCESSTOKEN,
                                    textEncryptor!!.encrypt(accessToken)
                                )
                                setPreference(
                                    PREFERENCE_REFRESHTOKEN,
                                    textEncryptor!!.encrypt(refreshToken)
                                )
                                // Stored as epoch milliseconds; isAccessTokenValid reads this
                                // value back.
                                setPreference(PREFERENCE_EXPIRES, expires.timeInMillis)
                                saveSettings()
                                listener.execute(accessToken, null)
                            } else {
                                listener.execute(
                                    "", AuthorizationException(
                                        AuthorizationException.TYPE_OAUTH_TOKEN_ERROR,
                                        -1,
                                        resourceTranslation(R.string.cannot_refresh_auth_data_please_reconnect),
                                        resourceTranslation(R.string.cannot_refresh_auth_data_please_reconnect),
                                        null,
                                        null
                                    )
                                )
                            }
                        } catch (e: IOException) {
                            // IOException, IllegalArgumentException and any other exception all
                            // produce the same TYPE_OAUTH_TOKEN_ERROR with code -1 and the
                            // reconnect message. Listeners therefore cannot tell a network failure
                            // from a rejected refresh token.
                            listener.execute(
                                "", AuthorizationException(
                                    AuthorizationException.TYPE_OAUTH_TOKEN_ERROR,
                                    -1,
                                    resourceTranslation(R.string.cannot_refresh_auth_data_please_reconnect),
                                    resourceTranslation(R.string.cannot_refresh_auth_data_please_reconnect),
                                    null,
                                    null
                                )
                            )
                        } catch (e: IllegalArgumentException) {
                            listener.execute(
                                "", AuthorizationException(
                                    AuthorizationException.TYPE_OAUTH_TOKEN_ERROR,
                                    -1,
                                    resourceTranslation(R.string.cannot_refresh_auth_data_please_reconnect),
                                    resourceTranslation(R.string.cannot_refresh_auth_data_please_reconnect),
                                    null,
                                    null
                                )
                            )
                        } catch (e: Exception) {
                            listener.execute(
                                "", AuthorizationException(
                                    AuthorizationException.TYPE_OAUTH_TOKEN_ERROR,
                                    -1,
                                    resourceTranslation(R.string.cannot_refresh_auth_data_please_reconnect),
                                    resourceTranslation(R.string.cannot_refresh_auth_data_please_reconnect),
                                    null,
                                    null
                                )
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Unlike the access and refresh tokens, the system account token is stored without encryption.
     * The getter yields an empty string when none is stored.
     */
    private var systemAccessToken: String?
        get() = getStringPreference(PREFERENCE_USERTOKEN, "")
        /**
         * Sets the android system account token after re-authentication
         * and re-initializes the service
         * @param accesstoken Account Token
         */
        set(accesstoken) {
            // Writing persists the settings at once, so a token obtained through updateToken or
            // the system sign-in survives a restart.
            setPreference(PREFERENCE_USERTOKEN, accesstoken)
            saveSettings()
            initService()
        }
    /**
     * The same value is used as the account name when updateToken asks AccountManager for a token.
     */
    val userAccount: String
        /**
         * Return the user account name
         * @return Account Name
         */
        get() = getStringPreference("pref-username") ?: ""
    val displayName: String
        /**
         * Return the display name, falling back to the user account name
         * @return Display Name
         */
        get() = if (getStringPreference("pref-displayname", "").length == 0) getStringPreference(
            "pref-username"
        ) ?: "" else getStringPreference("pref-displayname") ?: ""
    // ***************** Service Configuration Stuff
    protected fun initService() {
    }

    /**
     * Runs on networkScope, and the caller gets no result. A stored system token is invalidated in
     * AccountManager. When both encrypted tokens exist, the access token is cleared through
     * GoogleAuthUtil and then revoked over HTTP. The stored preferences are not cleared here.
     */
    override fun disconnect() {
        networkScope.launch {
            try {
                // Reads the same preference as systemAccessToken, but through the nullable
                // overload, so a missing value counts as empty.
                if ((getStringPreference(PREFERENCE_USERTOKEN) ?: "").length > 0) {
                    val accountManager =
                        PhotoSyncApp.getSystemService(Context.ACCOUNT_SERVICE) as AccountManager
                    accountManager.invalidateAuthToken(
                        "com.google",
                        getStringPreference(PREFERENCE_USERTOKEN)
                    )
                }
                // Both tokens must decrypt to non-empty strings. A failed decrypt returns an empty
                // string, which skips revocation entirely.
                if (getAccessToken().length > 0 && getRefreshToken().length > 0) {

                    // Clear first using GoogleAuthUtil
                    val activity = PhotoSyncApp.appContext
                    GoogleAuthUtil.clearToken(activity, getAccessToken())

                    // now revoke by invoking the revoke URL
                    val requestFactory = m_transport
                        .createRequestFactory()
                    val requestString =
                        String.format("https://accounts.google.com/o/oauth2/revoke?token=%s", getAccessToken())
                    val request = requestFactory.buildGetRequest(GenericUrl(requestString))
                    // The revoke response status is not examined. Only the thrown exceptions
                    // listed below are printed, and nothing is reported to the caller.
                    request.execute()
                }
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: GooglePlayServicesAvailabilityException) {
                e.printStackTrace()
            } catch (e: GoogleAuthException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Blocks the calling thread while AccountManager produces the token, so it belongs on a worker
     * thread. With invalidate true it fetches a token, invalidates it and recurses once with false
     * to get a fresh one. If that second fetch fails, the recursion returns null, nothing is
     * stored and null is returned. Any exception is printed and ends the method with the token
     * gathered so far.
     */
    fun updateToken(invalidate: Boolean): String? {
        var accessToken: String? = null
        try {

            // retrieve the new token
            val accountManager = AccountManager.get(PhotoSyncApp.appContext)
            accountManager.getAccountsByType("com.google")
            // The scope string is API_SCOPE with the "oauth2:" prefix AccountManager expects for
            // OAuth 2 token types. The null activity and the false notification flag mean no
            // sign-in UI is shown from here.
            val future = accountManager.getAuthToken(
                Account(userAccount, "com.google"),
                "oauth2:$API_SCOPE",
                null,
                false,
                null,
                null
            )
            val bundle = future.result
            accessToken = bundle.getString(AccountManager.KEY_AUTHTOKEN).toString()

            // invalidate the token and get another one
            if (invalidate) {
                accountManager.invalidateAuthToken("com.google", accessToken)
                accessToken = updateToken(false)
            }

            // set the new token
            if (accessToken != null)
                // Goes through the property setter, which also saves the settings and calls
                // initService.
                systemAccessToken = accessToken
            return accessToken
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return accessToken
    }

    /**
     * Any failure is turned into an empty string: a missing preference, an unset encryptor or
     * undecryptable ciphertext. Callers test length, not exceptions.
     */
    protected fun getAccessToken(): String {
        try {
            return textEncryptor!!.decrypt(getStringPreference(PREFERENCE_ACCESSTOKEN))
        } catch (ex: Exception) {
        }
        return ""
    }

    /**
     * Behaves like getAccessToken but for the refresh token. An empty result makes the scribejava
     * refresh in performActionWithAccessToken fail into its error callback.
     */
    protected fun getRefreshToken(): String {
        try {
            return textEncryptor!!.decrypt(getStringPreference(PREFERENCE_REFRESHTOKEN))
        } catch (ex: Exception) {
        }
        return ""
    }

    /**
     * True only while the stored expiry minus a 10-second margin is still in the future. For
     * example, with an expiry of 12:00:00, the token counts as expired from 11:59:50 onwards. A
     * missing preference reads as an expiry long past, so the token counts as invalid.
     */
    private val isAccessTokenValid: Boolean
        get() {
            val now = Calendar.getInstance()
            val expires = Calendar.getInstance()
            val milliseconds = getLongPreference(PREFERENCE_EXPIRES)
            expires.setTimeInMillis(milliseconds - 10000) // minus 10 seconds grace period
            return expires.after(now)
        }

    /**
     * Always goes through AppAuth, whatever the Play Services state, and reports through
     * RefreshAccessTokenAuthStateAction on networkScope.
     */
    fun refreshAccessToken(listener: OAuthAccessTokenListener?) {
        networkScope.launch {
            authState?.performActionWithFreshTokens(
                PhotoSyncApp.authorizationService(),
                RefreshAccessTokenAuthStateAction(
                    listener, this@GooglePlusRESTClient
                )
            )
        }
    }

    /**
     * Runs on a plain thread and builds the scribejava authorization URL with no extra parameters.
     * Any exception, including an unset oauthService, is logged and reported with code -1. If the
     * exception has no message, a fixed fallback text is used.
     */
    fun getAuthorizationUrl(listener: OAuthAuthorizationListener?) {
        Thread {
            try {
                val additionalParams: MutableMap<String, String?> = HashMap()
                val authorizationUrl = oauthService!!.getAuthorizationUrl(additionalParams)
                if (listener != null) listener.onReceivedAuthorizationURL(
                    authorizationUrl
                )
            } catch (ex: Exception) {
                val message = if (ex.message != null) ex.message!! else "Cannot create authorization URL"
                Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + message)
                if (listener != null) listener.onReceiveAuthrorizationURLFailed(-1, message)
            }
        }.start()
    }

    /**
     * Handles the system-account sign-in. It stores the token and user name synchronously on the
     * caller's thread, resets the target folder and marks the service configured before asking for
     * user info. The listener is wrapped so it is answered after the user info call.
     */
    fun getAccessToken(
        systemResponseBundle: Bundle,
        systemUser: String,
        listener: OAuthAccessTokenListener?
    ) {
        systemAccessToken = systemResponseBundle.getString(AccountManager.KEY_AUTHTOKEN)
        setPreference("pref-username", systemUser)
        setPreference("pref-displayname", systemUser)
        setPreference("pref-targetfoldername", "")
        serviceConfiguration!!.targetFolder = ""
        serviceConfiguration!!.isConfigured = true
        saveSettings()
        userInfo(GooglePlusAccessTokenListener(listener, this@GooglePlusRESTClient))
    }

    /**
     * Moves the AppAuth code exchange onto networkScope; accessTokenCoroutine receives the
     * response, this client and the listener.
     */
    fun getAccessToken(response: AuthorizationResponse?, listener: OAuthAccessTokenListener?) {
        networkScope.launch {
            accessTokenCoroutine(
                response, this@GooglePlusRESTClient, listener
            )
        }
    }

    /**
     * Handles the browser flow for the scribejava service on a plain thread. It exchanges the
     * verifier for tokens, stores them encrypted together with their expiry, and stores "default"
     * as user and display name. It then requests user info through TokenUserInfoListener.
     */
    fun getAccessToken(verifier: String?, listener: OAuthAccessTokenListener?) {
        Thread {
            try {
                // A null verifier means no authorization code came back, so it fails at once
                // without contacting the token endpoint.
                if (verifier == null) {
                    if (listener != null) listener.onReceivedAccessTokenFailed(
                        -1, "Cannot receive access token"
                    )
                    return@Thread
                }

                val accessToken = oauthService!!.getAccessToken(verifier)
                if (accessToken == null) {
                    if (listener != null) listener.onReceivedAccessTokenFailed(
                        -1, "Cannot receive access token"
                    )
                    return@Thread
                }
                try {
                    val json = JSONObject(accessToken.rawResponse)
                    val refreshToken = json.optString("refresh_token")
                    val newAccessToken = json.optString("access_token")
                    val expires_in = json.optInt("expires_in")
                    val expires = Calendar.getInstance()
                    expires.add(Calendar.SECOND, expires_in)
                    setPreference(PREFERENCE_ACCESSTOKEN, textEncryptor!!.encrypt(newAccessToken))
                    setPreference(PREFERENCE_REFRESHTOKEN, textEncryptor!!.encrypt(refreshToken))
                    setPreference(PREFERENCE_EXPIRES, expires.timeInMillis)
                    setPreference("pref-username", "default")
                    setPreference("pref-displayname", "default")
                    setPreference("pref-targetfoldername", "")
                    serviceConfiguration!!.targetFolder = ""
                    serviceConfiguration!!.isConfigured = true
                    saveSettings()
                    userInfo(TokenUserInfoListener(this@GooglePlusRESTClient, listener))
                } catch (e: JSONException) {
                    if (listener != null) listener.onReceivedAccessTokenFailed(
                        -1, "Cannot receive access token"
                    )
                }
            } catch (e: Exception) {
                // Catches failures of the exchange itself, such as network errors or a missing
                // service. These are logged and passed to the listener with their message when one
                // exists.
                val message =
                    if (e.message != null) e.message!! else "Cannot receive access token"
                Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + message)
                if (listener != null) listener.onReceivedAccessTokenFailed(-1, message)
            }
        }.start()
    }

    /**
     * Only the title "PhotoSync" is looked up first, so saving repeatedly into it reuses one
     * album. Any other title always creates a new album, even when one with that title exists.
     */
    fun createFolder(foldername: String, listener: CreateFolderListener?) {
        if (foldername == "PhotoSync") {
            findAlbumWithName("PhotoSync", CreateFolderFindAlbumListener(listener, this@GooglePlusRESTClient, foldername))
        } else {
            _createFolder(foldername, listener)
        }
    }

    /**
     * Sends a POST to the albums endpoint with a body of the form {"album":{"title":...}}.
     * CreateFolderResponseCallback reports the outcome. A token failure is reported as -1
     * "unauthorized" without any request being sent.
     */
    fun _createFolder(foldername: String, listener: CreateFolderListener?) {
        performActionWithAccessToken(object : PerformActionWithAccessTokenListener {
            override fun execute(accessToken: String?, ex: Exception?) {
                if (ex == null) {
                    val client = newClient()
                    var reqbody = JSONObject()
                    try {
                        val album = JSONObject()
                        album.put("title", foldername)
                        reqbody.put("album", album)
                    } catch (e: JSONException) {
                        // NOP
                    }
                    val json_mt = "application/json".toMediaType()
                    val body = reqbody.toString().toRequestBody(json_mt)
                    val urlBuilder =
                        HttpUrl.Builder().scheme("https").host("photoslibrary.googleapis.com")
                            .addPathSegment("v1").addPathSegment("albums")
                    val httpReq = Request.Builder().url(urlBuilder.build().toUrl())
                        .addHeader("Authorization", "Bearer $accessToken")
                        .addHeader("User-Agent", PhotoSyncApp.appUserAgentString).post(body).build()
                    client.newCall(httpReq).enqueue(CreateFolderResponseCallback(listener, this@GooglePlusRESTClient, foldername))
                } else {
                    Logger.getLogger(TAG).error(
                        PhotoSyncApp.getExceptionMessage(
                            ex,
                            PhotoSyncApp.logInfo
                        )
                    )
                    listener?.onCreateFolderFailure(-1, "unauthorized")
                }
            }
        })
    }

    /**
     * The first read blocks the calling thread until the check's listener counts the latch down;
     * later reads return the cached value without I/O. If the wait is interrupted before the
     * answer arrives, usesApi2025 is still 0. The getter then returns false, and the next read
     * checks again.
     */
    val usesRestrictedApi: Boolean
        // Blocks until the restricted API check has finished
        get() {
            if (usesApi2025 != 0) {
                // Cache value;
                return usesApi2025 == 2025
            }
            val latch = CountDownLatch(1)
            networkScope.launch {
                usesRestrictedApi_4_2025(
                    RestrictedApiCountdownListener(this@GooglePlusRESTClient, latch)
                )
            }
            try {
                latch.await()
            } catch (e: InterruptedException) {
            }
            return usesApi2025 == 2025
        }

    /**
     * Once the current date is past the fixed restriction date, it reports restricted without any
     * network call. On or before that date it probes the sharedAlbums endpoint with a page size of
     * 1, and RestrictedApiCallback decides from the response.
     */
    fun usesRestrictedApi_4_2025(listener: RestrictedApiListener) {
        // Check if current date is after March 31, 2025
        val restrictionDate = LocalDate.of(2025, 3, 31)
        val currentDate = LocalDate.now()

        if (currentDate.isAfter(restrictionDate)) {
            // After March 31, 2025 - assume restricted API. No need to call
            listener.onRestrictedApiSuccess(true)
            return
        } else {
            // Before March 31, 2025 - call API
            performActionWithAccessToken(object : PerformActionWithAccessTokenListener {
                override fun execute(accessToken: String?, ex: Exception?) {
                    // A null token is reported as -1. An empty token from a failed refresh is
                    // still sent, so that failure surfaces through the HTTP response instead.
                    if (accessToken != null) {
                        val client = newClient()

                        val urlBuilder = HttpUrl.Builder().scheme("https")
                            .host("photoslibrary.googleapis.com")
                            .addPathSegment("v1").addPathSegment("sharedAlbums")
                            .addQueryParameter("pageSize", "1")

                        Logger.getLogger(TAG).debug(
                            PhotoSyncApp.logInfo + "Check if sharedAlbums call is working"
                        )
                        val httpReq = Request.Builder().url(urlBuilder.build().toUrl())
                            .addHeader("Authorization", "Bearer $accessToken")
                            .addHeader("User-Agent", PhotoSyncApp.appUserAgentString).get().build()
                        client.newCall(httpReq).enqueue(RestrictedApiCallback(listener, this@GooglePlusRESTClient))
                    } else {
                        listener.onRestrictedApiFailure(-1)
                    }
                }
            })
        }
    }

    /**
     * In restricted mode it returns the list it was given, unchanged, with an empty page token and
     * sends no request. Otherwise it requests 50 shared albums per page. The accumulated list and
     * the current token are passed to ListSharedAlbumsCallback.
     */
    fun listSharedAlbums(
        gfiles: ArrayList<GooglePlusFile>,
        nextPagetoken: String?,
        listener: LoadDirectoryListener?
    ) {
        if (usesRestrictedApi) {
            if (listener != null) listener.onLoadDirectorySuccess(
                gfiles, ""
            )
            return
        }
        performActionWithAccessToken(object : PerformActionWithAccessTokenListener {
            override fun execute(accessToken: String?, ex: Exception?) {
                if (accessToken != null) {
                    val client = newClient()
                    val urlBuilder = HttpUrl.Builder().scheme("https")
                        .host("photoslibrary.googleapis.com")
                        .addPathSegment("v1").addPathSegment("sharedAlbums")
                        .addQueryParameter("pageSize", "50")
                    if (nextPagetoken != null && nextPagetoken.length > 0) urlBuilder.addQueryParameter(
                        "pageToken",
                        nextPagetoken
                    )
                    Logger.getLogger(TAG)
                        .debug(PhotoSyncApp.logInfo + "call listAlbums " + urlBuilder.build().toUrl())
                    val httpReq = Request.Builder().url(urlBuilder.build().toUrl())
                        .addHeader("Authorization", "Bearer $accessToken")
                        .addHeader("User-Agent", PhotoSyncApp.appUserAgentString).get().build()

                    client.newCall(httpReq)
                        .enqueue(ListSharedAlbumsCallback(listener, this@GooglePlusRESTClient, gfiles, nextPagetoken))
                } else {
                    if (listener != null) listener.onLoadDirectoryFailure(
                        -1, "Cannot refresh access token"
                    )
                }
            }
        })
    }

    /**
     * When the list is empty, as it is on the first page, it first fetches a single library item
     * so a library entry with a preview can be put at the top of the album list. A failure of that
     * preview fetch fails the whole listing. Later pages, with a non-empty list, go straight to
     * _listAlbums.
     */
    fun listAlbums(
        gfiles: ArrayList<GooglePlusFile>,
        nextPagetoken: String?,
        listener: LoadDirectoryListener?
    ) {
        if (gfiles.size == 0) {
            // Fetch the first library item to get a preview URL for the library entry
            listMediaItemsPaged(arrayListOf<GooglePlusFile>(), "", 1, object : LoadDirectoryListener {
                override fun onLoadDirectorySuccess(
                    firstfiles: ArrayList<GooglePlusFile>,
                    firstnextPageToken: String?
                ) {
                    // In restricted mode the library entry is left out, because the library
                    // listings return nothing there.
                    if (!usesRestrictedApi) {
                        // As owner, insert dummy item to load the library
                        var file = GooglePlusFile(
                            null,
                            true,
                            userAccount,
                            ""
                        )
                        // An empty library leaves the entry without a base URL, so it has no
                        // preview.
                        if (firstfiles.size > 0) {
                            file.setBaseUrl(firstfiles.first().baseUrl)
                        }
                        // The preview comes from whichever item happens to be first in the
                        // library, so it is not cached as a thumbnail of its own.
                        file.cacheThumbnail = false
                        gfiles.add(file)
                    }
                    _listAlbums(gfiles, nextPagetoken, listener)
                }

                override fun onLoadDirectoryFailure(firststatusCode: Int, firststatusText: String) {
                    Logger.getLogger(TAG).error(
                        PhotoSyncApp.logInfo + "Error getting first photo in Library to extract preview URL"
                    )
                    listener?.onLoadDirectoryFailure(firststatusCode, firststatusText)
                }
            })
        } else {
            _listAlbums(gfiles, nextPagetoken, listener)
        }
    }

    /**
     * Requests owned albums 50 per page and adds the page token only when it is non-empty. The
     * callback receives the same accumulated list and token to continue from.
     */
    private fun _listAlbums(
        gfiles: ArrayList<GooglePlusFile>,
        nextPagetoken: String?,
        listener: LoadDirectoryListener?
    ) {
        performActionWithAccessToken(object : PerformActionWithAccessTokenListener {
            override fun execute(accessToken: String?, ex: Exception?) {
                if (accessToken != null) {
                    val client = newClient()
                    val urlBuilder = HttpUrl.Builder().scheme("https")
                        .host("photoslibrary.googleapis.com")
                        .addPathSegment("v1").addPathSegment("albums")
                        .addQueryParameter("pageSize", "50")
                    if (nextPagetoken != null && nextPagetoken.length > 0) urlBuilder.addQueryParameter(
                        "pageToken",
                        nextPagetoken
                    )
                    Logger.getLogger(TAG)
                        .debug(PhotoSyncApp.logInfo + "call listAlbums " + urlBuilder.build().toUrl())
                    val httpReq = Request.Builder().url(urlBuilder.build().toUrl())
                        .addHeader("Authorization", "Bearer $accessToken")
                        .addHeader("User-Agent", PhotoSyncApp.appUserAgentString).get().build()

                    client.newCall(httpReq).enqueue(ListAlbumsResponseCallback(listener, this@GooglePlusRESTClient, gfiles, nextPagetoken))
                } else {
                    if (listener != null) listener.onLoadDirectoryFailure(
                        -1, "Cannot refresh access token"
                    )
                }
            }
        })
    }

    /**
     * Lists an album's items by POSTing to mediaItems:search with the album id, a page size of 100
     * and an optional page token. The mode string is only forwarded to ListAlbumContentsCallback.
     */
    fun listAlbumContents(
        albumid: String,
        gfiles: ArrayList<GooglePlusFile>,
        nextPagetoken: String?,
        listener: LoadDirectoryListener?,
        mode: String
    ) {
        performActionWithAccessToken(object : PerformActionWithAccessTokenListener {
            override fun execute(accessToken: String?, ex: Exception?) {
                if (accessToken != null) {
                    val client = newClient()
                    val json_mt = "application/json".toMediaType()
                    var reqbody = JSONObject()
                    try {
                        reqbody.put("pageSize", "100")
                        reqbody.put("albumId", albumid)
                        if (nextPagetoken != null && nextPagetoken.length > 0) reqbody.put(
                            "pageToken",
                            nextPagetoken
                        )
                    } catch (e: JSONException) {
                        // NOP
                    }
                    val body = reqbody.toString().toRequestBody(json_mt)
                    val urlBuilder =
                        HttpUrl.Builder().scheme("https").host("photoslibrary.googleapis.com")
                            .addPathSegment("v1").addPathSegment("mediaItems:search")
                    val httpReq = Request.Builder().url(urlBuilder.build().toUrl())
                        .addHeader("Authorization", "Bearer $accessToken")
                        .addHeader("User-Agent", PhotoSyncApp.appUserAgentString).post(body).build()

                    client.newCall(httpReq).enqueue(ListAlbumContentsCallback(listener, this@GooglePlusRESTClient, albumid, gfiles, nextPagetoken, mode))
                } else {
                    if (listener != null) listener.onLoadDirectoryFailure(
                        -1, "Cannot refresh access token"
                    )
                }
            }
        })
    }

    /**
     * Lists the whole library 100 items per page. In restricted mode it answers at once with the
     * given list and an empty token.
     */
    fun listMediaItems(
        gfiles: ArrayList<GooglePlusFile>,
        nextPagetoken: String?,
        listener: LoadDirectoryListener?
    ) {
        if (usesRestrictedApi) {
            if (listener != null) listener.onLoadDirectorySuccess(
                gfiles, ""
            )
            return
        }
        performActionWithAccessToken(object : PerformActionWithAccessTokenListener {
            override fun execute(accessToken: String?, ex: Exception?) {
                if (accessToken != null) {
                    val client = newClient()
                    val urlBuilder = HttpUrl.Builder().scheme("https")
                        .host("photoslibrary.googleapis.com")
                        .addPathSegment("v1").addPathSegment("mediaItems")
                        .addQueryParameter("pageSize", "100")
                    if (nextPagetoken != null && nextPagetoken.length > 0) urlBuilder.addQueryParameter(
                        "pageToken",
                        nextPagetoken
                    )
                    val httpReq = Request.Builder().url(urlBuilder.build().toUrl())
                        .addHeader("Authorization", "Bearer $accessToken")
                        .addHeader("User-Agent", PhotoSyncApp.appUserAgentString).get().build()

                    client.newCall(httpReq).enqueue(ListMediaItemsCallback(listener, this@GooglePlusRESTClient, gfiles, nextPagetoken))
                } else {
                    if (listener != null) listener.onLoadDirectoryFailure(
                        -1, "Cannot refresh access token"
                    )
                }
            }
        })
    }

    /**
     * Caps the page size at 100: a request for 500 sends 100, and a request for 1 sends 1. Unlike
     * listMediaItems it does not check the restricted-API flag, so the preview fetch in listAlbums
     * still reaches the network in restricted mode.
     */
    fun listMediaItemsPaged(
        gfiles: ArrayList<GooglePlusFile>,
        nextPagetoken: String?,
        pagesize: Int,
        listener: LoadDirectoryListener?
    ) {
        performActionWithAccessToken(object : PerformActionWithAccessTokenListener {
            override fun execute(accessToken: String?, ex: Exception?) {
                if (accessToken != null) {
                    val client = newClient()
                    val urlBuilder = HttpUrl.Builder().scheme("https")
                        .host("photoslibrary.googleapis.com")
                        .addPathSegment("v1").addPathSegment("mediaItems")
                        .addQueryParameter("pageSize", Math.min(pagesize, 100).toString())
                    if (nextPagetoken != null && nextPagetoken.length > 0) urlBuilder.addQueryParameter(
                        "pageToken",
                        nextPagetoken
                    )
                    val httpReq = Request.Builder().url(urlBuilder.build().toUrl())
                        .addHeader("Authorization", "Bearer $accessToken")
                        .addHeader("User-Agent", PhotoSyncApp.appUserAgentString).get().build()

                    client.newCall(httpReq).enqueue(ListMediaItemsPagedCallback(listener, this@GooglePlusRESTClient, gfiles, nextPagetoken, pagesize))
                } else {
                    if (listener != null) listener.onLoadDirectoryFailure(
                        -1, "Cannot refresh access token"
                    )
                }
            }
        })
    }

    /**
     * Asks the People API for the signed-in user's names. It does not look at the token outcome,
     * so token failures show up as HTTP errors in UserInfoCallback.
     */
    fun userInfo(listener: JSONObjectResponseListener?) {
        performActionWithAccessToken(object : PerformActionWithAccessTokenListener {
            override fun execute(accessToken: String?, ex: Exception?) {
                val client = newClient()
                val urlBuilder = HttpUrl.Builder().scheme("https").host("people.googleapis.com")
                    .addPathSegment("v1").addPathSegment("people").addPathSegment("me")
                    .addQueryParameter("personFields", "names")
                val httpReq = Request.Builder().url(urlBuilder.build().toUrl())
                    .addHeader("Authorization", "Bearer $accessToken")
                    .addHeader("User-Agent", PhotoSyncApp.appUserAgentString).get().build()
                client.newCall(httpReq).enqueue(UserInfoCallback(listener, this@GooglePlusRESTClient))
            }
        })
    }

    /**
     * Here localpath is an album title, not an id. It lists albums from the first page and lets
     * FindAlbumWithNameLoadListener decide between found and not found.
     */
    fun findAlbumWithName(localpath: String, listener: FindAlbumListener) {
        listAlbums(
            arrayListOf<GooglePlusFile>(), "",
            FindAlbumWithNameLoadListener(localpath, listener)
        )
    }

    /**
     * "PHOTOS" stands for the library itself and is answered without a request: it fails in
     * restricted mode and succeeds otherwise. Any other value is treated as an album id and
     * fetched directly from the albums endpoint.
     */
    fun albumExists(localpath: String, listener: AlbumExistsListener?) {
        if (localpath == "PHOTOS") {
            if (usesRestrictedApi) {
                if (listener != null) listener.onAlbumExistsFailure(
                    -1, "Photostream is not accessible"
                )
            } else {
                if (listener != null) listener.onAlbumExistsSuccess()
            }
            return
        }
        performActionWithAccessToken(object : PerformActionWithAccessTokenListener {
            override fun execute(accessToken: String?, ex: Exception?) {
                val client = newClient()
                val urlBuilder = HttpUrl.Builder().scheme("https")
                    .host("photoslibrary.googleapis.com")
                    .addPathSegment("v1").addPathSegment("albums")
                    .addPathSegment(localpath)
                val httpReq = Request.Builder().url(urlBuilder.build().toUrl())
                    .addHeader("Authorization", "Bearer $accessToken")
                    .addHeader("User-Agent", PhotoSyncApp.appUserAgentString).get().build()

                client.newCall(httpReq).enqueue(AlbumExistsResponseCallback(listener, this@GooglePlusRESTClient, localpath))
            }
        })
    }

    /**
     * Dispatches one of three listings. An album list is owned albums followed by shared albums. A
     * null path or "PHOTOS" gives the library stream. Any other value is an album id whose
     * contents are listed. The album-list branch passes its own gfiles on, rather than the files
     * argument, so both album kinds end up in one list.
     */
    fun loadDirectory(localpath: String?, isAlbumList: Boolean, listener: LoadDirectoryListener?, mode: String) {
        var gfiles = ArrayList<GooglePlusFile>()
        if (isAlbumList) {
            listAlbums(gfiles, "", object : LoadDirectoryListener {
                override fun onLoadDirectorySuccess(files: ArrayList<GooglePlusFile>, nextPageToken: String?) {
                    if (usesRestrictedApi) {
                        if (listener != null) listener.onLoadDirectorySuccess(gfiles, "")
                    } else {
                        listSharedAlbums(gfiles, "", listener)
                    }
                }
                // Outside restricted mode, a failed owned-album listing still goes on to the
                // shared albums, so the caller can get a partial list instead of an error.
                override fun onLoadDirectoryFailure(statusCode: Int, statusText: String) {
                    if (usesRestrictedApi) {
                        listener?.onLoadDirectoryFailure(statusCode, statusText)
                    } else {
                        listSharedAlbums(gfiles, "", listener)
                    }
                }
            })
        } else if (localpath == null || localpath == "PHOTOS") {
            if (usesRestrictedApi) {
                if (listener != null) listener.onLoadDirectorySuccess(
                    gfiles, ""
                )
            } else {
                listMediaItems(gfiles, "", listener)
            }
        } else {
            listAlbumContents(localpath, gfiles, "", listener, mode)
        }
    }

    /**
     * Convenience overload: never an album list, and the mode is an empty string.
     */
    fun loadDirectory(localpath: String?, listener: LoadDirectoryListener?) {
        loadDirectory(localpath, false, listener, "")
    }

    /**
     * Convenience overload that is never an album list.
     */
    fun loadDirectoryPaged(
        localpath: String?,
        pageToken: String?,
        listener: LoadDirectoryListener?,
        mode: String
    ) {
        loadDirectoryPaged(localpath, false, pageToken, listener, mode)
    }

    /**
     * Only the library listing honours pageToken. Album lists and album contents always start
     * again from the first page.
     */
    fun loadDirectoryPaged(
        localpath: String?,
        isAlbumList: Boolean,
        pageToken: String?,
        listener: LoadDirectoryListener?,
        mode: String
    ) {
        var gfiles = ArrayList<GooglePlusFile>()
        if (isAlbumList) {
            listAlbums(gfiles, "", object : LoadDirectoryListener {
                override fun onLoadDirectorySuccess(files: ArrayList<GooglePlusFile>, nextPageToken: String?) {
                    if (usesRestrictedApi) {
                        if (listener != null) listener.onLoadDirectorySuccess(gfiles, "")
                    } else {
                        listSharedAlbums(gfiles, "", listener)
                    }
                }
                override fun onLoadDirectoryFailure(statusCode: Int, statusText: String) {
                    if (usesRestrictedApi) {
                        listener?.onLoadDirectoryFailure(statusCode, statusText)
                    } else {
                        listSharedAlbums(gfiles, "", listener)
                    }
                }
            })
        } else if (localpath == null || localpath == "PHOTOS") {
            if (usesRestrictedApi) {
                if (listener != null) listener.onLoadDirectorySuccess(
                    gfiles, ""
                )
            } else {
                listMediaItemsPaged(gfiles, pageToken, 100, listener)
            }
        } else {
            listAlbumContents(localpath, gfiles, "", listener, mode)
        }
    }

    // Synchronous call: blocks until the directory has been loaded
    @Throws(RemoteDirectoryLoadException::class, RecoverableAuthException::class)
    fun loadDirectory(localpath: String?): ArrayList<RemoteFile> {
        // Synchronous form of loadDirectory. It starts the asynchronous listing on networkScope
        // and blocks until LoadDirectoryCountDownListener, which fills rfiles, counts the latch
        // down. If the wait is interrupted, it returns whatever rfiles holds at that moment.
        val latch = CountDownLatch(1)
        var rfiles = ArrayList<RemoteFile>()
        networkScope.launch {
            // Check if this is album list mode
            val isAlbumList = localpath == null || localpath == "" || localpath == "/"
            loadDirectory(
                localpath,
                isAlbumList,
                LoadDirectoryCountDownListener(rfiles, latch),
                ""
            )
        }
        try {
            latch.await()
        } catch (e: InterruptedException) {
        }
        // Remember folder contents
        RemoteFileHelper.currentFolderContent.clear()
        RemoteFileHelper.currentFolderContent.addAll(rfiles)
        return rfiles
    }

    @Throws(RemoteDirectoryLoadException::class, RecoverableAuthException::class)
    fun loadDirectoryPaged(
        localpath: String?,
        nextPageToken: String?
    ): ArrayList<RemoteFile> {
        // Paged synchronous form. It blocks the same way and also replaces the shared folder
        // contents, and the page token only takes effect for library listings.
        val latch = CountDownLatch(1)
        var rfiles = ArrayList<RemoteFile>()
        networkScope.launch {
            // Check if this is album list mode
            val isAlbumList = localpath == null || localpath == "" || localpath == "/"
            loadDirectoryPaged(
                localpath,
                isAlbumList,
                nextPageToken,
                LoadDirectoryPagedCountDownListener(rfiles, latch),
                ""
            )
        }
        try {
            latch.await()
        } catch (e: InterruptedException) {
        }
        // Remember folder contents
        RemoteFileHelper.currentFolderContent.clear()
        RemoteFileHelper.currentFolderContent.addAll(rfiles)
        return rfiles
    }

    override fun deleteRemoteFile(file: RemoteFile, listener: DeleteFileListener?) {
        // Not implemented
    }

    /**
     * Blocks until a HEAD request for fetchUrl has answered. SizeOfGooglePhotosFileCallback writes
     * the size into filesize. The request has no Authorization header and relies on fetchUrl
     * alone. If nothing is written, the result is 0.
     */
    fun sizeOfGooglePhotosFile(f: RemoteFile): Long {
        // Determine size of file using HEAD request
        var filesize = Ref.LongRef()
        var countdownlatch = CountDownLatch(1)
        performActionWithAccessToken(object : PerformActionWithAccessTokenListener {
            override fun execute(accessToken: String?, ex: Exception?) {
                val client = newClient()
                val request = Request.Builder()
                try {
                    request
                        .url((f as GooglePlusFile).fetchUrl)
                } catch (ex: IllegalArgumentException) {
                    Logger.getLogger(TAG).error(
                        PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(
                            ex,
                            "Error getting size of file: "
                        )
                    )
                    // A malformed fetchUrl makes OkHttp throw IllegalArgumentException. The latch
                    // is released at once, so the caller gets 0 instead of waiting.
                    countdownlatch.countDown()
                    return
                }
                client.newCall(request.head().build()).enqueue(SizeOfGooglePhotosFileCallback(countdownlatch, filesize))
            }
        })
        try {
            countdownlatch.await()
        } catch (e: InterruptedException) {
        }
        return filesize.element
    }

    /**
     * Cancellation is checked only before the request starts; GooglePlusDownloadCallback receives
     * the completion and the call to handle it afterwards. A positive length adds an inclusive
     * byte range. For example, offset 1000 and length 500 send "bytes=1000-1499", while a length
     * of 0 downloads the whole file.
     */
    private fun downloadGooglePhotosFileToTempfile(
        f: RemoteFile,
        tempFile: File,
        listener: DownloadFileListener?,
        completion: CoroutinesAsyncTask<*, *, *>?,
        offset: Long = 0L,
        length: Long = 0L
    ) {
        if ((completion != null) && (completion.isCancelled)) {
            if (listener != null) listener.onFileDownloadFailure(f, -1, "Canceled")
            return
        }
        performActionWithAccessToken(object : PerformActionWithAccessTokenListener {
            override fun execute(accessToken: String?, ex: Exception?) {
                val client = newClient()
                var request = Request.Builder()
                    .url((f as GooglePlusFile).fetchUrl)
                if (length > 0) {
                    // Download a chunk if applicable
                    request =
                        request.addHeader("range", "bytes=" + offset + "-" + (offset + length - 1))
                }
                val call = client.newCall(request.get().build())
                call.enqueue(GooglePlusDownloadCallback(tempFile, listener, f, completion, call))
            }
        })
    }

    /**
     * Always downloads the whole file, because the defaults give offset and length 0.
     */
    override fun downloadRemoteFileToTempfile(
        f: RemoteFile,
        tempFile: File,
        listener: DownloadFileListener?,
        completion: CoroutinesAsyncTask<*, *, *>?
    ) {
        downloadGooglePhotosFileToTempfile(f, tempFile, listener, completion)
    }

    @Throws(IOException::class)
    override fun readChunk(f: RemoteFile, b: ByteArray, position: Long, off: Int, len: Int): Int {
        // Downloads the range from position to position plus len minus 1 into a temporary file and
        // blocks until the listener fires. It copies the bytes into b at off only if they fit. For
        // example, with an 8192-byte buffer, off 4096 and 5000 bytes received, nothing is copied
        // and 0 is returned. The temporary file is deleted either way.
        val tempFile =
            TemporaryDataManager.getTemporaryFile(".tmp")
        val latch = CountDownLatch(1)
        downloadGooglePhotosFileToTempfile(
            f,
            tempFile!!,
            ReadChunkDownloadListener(latch),
            null,
            position,
            len.toLong()
        )
        try {
            latch.await()
        } catch (_: InterruptedException) {
        }
        val readBytes = tempFile.readBytes()
        if (readBytes.size <= b.size - off)
            readBytes.copyInto(b, off)
        tempFile.delete()
        return if (readBytes.size <= b.size - off) readBytes.size else 0
    }

    override fun progressiveImageDownload(
        file: RemoteFile,
        loadLimit: Long,
        completion: CoroutinesAsyncTask<*, *, *>?,
        listener: ProgressiveImageDownloadListener
    ) {
        // Not implemented for this type service
    }


    /**
     * Blocks until thumbnailForFile has finished; the requested size is not used. A stream is
     * returned only when the temporary file has content, and an empty or missing download yields
     * null.
     */
    override fun asThumbnailInputStream(file: RemoteFile, size: Size): InputStream? {
        val latch = CountDownLatch(1)
        val tempFile =
            TemporaryDataManager.getTemporaryFile(".jpg")
        if (tempFile != null) {
            thumbnailForFile(
                file,
                tempFile,
                ThumbnailLatchListener(latch),
                null
            )
            try {
                latch.await()
            } catch (_: InterruptedException) {
            }
            return if (tempFile.length() > 0)
                TemporaryFileInputStream(tempFile)
            else
                null
        }
        return null
    }

    /**
     * Despite the listener style this runs synchronously: call.execute blocks, and the listener
     * has been called by the time the method returns. That is why callers can count a latch down
     * inside the listener and await it afterwards. The outcome is decided last: cancellation
     * first, then whether the target file exists.
     */
    private fun thumbnailForFile(
        file: RemoteFile, targetFile: File?, listener: ThumbnailFileListener?,
        completion: CoroutinesAsyncTask<*, *, *>?
    ) {
        if ((completion != null) && (completion.isCancelled)) {
            if (listener != null) listener.onThumbnailFailure(-1, "Canceled")
            return
        }

        // Download the thumbnail version if it is available
        val gpFile = file as GooglePlusFile
        val thumbnailUrl = gpFile.thumbnailUrl
        // Without a thumbnail URL, nothing is downloaded and the failure is reported with the text
        // "Canceled".
        if ((thumbnailUrl != null) && (thumbnailUrl != "")) {
            val client = newClient()
            val call = client.newCall(Request.Builder().url(thumbnailUrl).get().build())
            var response: Response? = null
            try {
                response = call.execute()
                if (!response.isSuccessful) {
                    val statusText = "Cannot download file: " + response.message
                    Logger.getLogger(TAG).error(
                        PhotoSyncApp.logInfo + statusText
                    )
                    file.thumbnailCreationState = 3
                    targetFile?.delete()
                    if (listener != null) listener.onThumbnailFailure(
                        -1,
                        "Cannot download file"
                    )
                    return
                }
                // Copies the body to the target file in 4 KB blocks.
                val inputStream = response.body!!.byteStream()
                val fos = FileOutputStream(targetFile)
                val bytes = ByteArray(1024 * 4)
                var read: Int
                while (inputStream.read(bytes).also { read = it } != -1) {
                    fos.write(bytes, 0, read)

                    // Check if downloading of file has been cancelled
                    if ((completion != null) && (completion.isCancelled)) {
                        fos.close()
                        call.cancel()
                        targetFile?.delete()
                    }
                }
                response.close()
                fos.close()
            } catch (ex: IOException) {
                val statusText = if (response != null)
                    "Cannot download thumbnail for file: " + response.message
                else
                    "Cannot download thumbnail for file"
                Logger.getLogger(TAG).error(
                    PhotoSyncApp.logInfo + statusText
                )
                targetFile?.delete()
            }


            // Check if downloading of file has been cancelled
            if ((completion != null) && (completion.isCancelled)) {
                if (listener != null) listener.onThumbnailFailure(-1, "Canceled")
            } else {
                if (targetFile != null) {
                    if (targetFile.exists()) {
                        if (listener != null) listener.onThumbnailSuccess(targetFile)
                    } else {
                        if (listener != null) listener.onThumbnailFailure(
                            -1,
                            "File does not exist"
                        )
                    }
                } else {
                    if (listener != null) listener.onThumbnailFailure(
                        -1,
                        "File does not exist"
                    )
                }
            }
        } else {
            file.thumbnailCreationState = 3
            if (listener != null) listener.onThumbnailFailure(-1, "Canceled")
        }
    }

    /**
     * Despite its name this does not read EXIF data. It downloads the service thumbnail through
     * thumbnailForFile, waits for it and decodes the file with BitmapUtil. A decode exception sets
     * thumbnailCreationState to 2 and returns null. A missing file sets 3.
     */
    override fun readExifThumbnail(
        file: RemoteFile,
        completion: CoroutinesAsyncTask<*, *, *>?
    ): Bitmap? {
        if ((completion != null) && (completion.isCancelled)) {
            // Cancelled
            return null
        }
        val tempFile =
            TemporaryDataManager.getTemporaryFile(".tmp")
        val latch = CountDownLatch(1)
        thumbnailForFile(
            file,
            tempFile,
            ReadExifThumbnailCountDownListener(latch),
            completion
        )
        try {
            latch.await()
        } catch (_: InterruptedException) {
        }
        if (tempFile != null) {
            return if (tempFile.exists()) {
                try {
                    val bitmap: Bitmap? =
                        BitmapUtil.decodeFile(
                            tempFile, 500,
                            false
                        )

                    // Clean up temp file
                    tempFile.delete()
                    bitmap
                } catch (e: Exception) {
                    file.thumbnailCreationState = 2
                    null
                }
            } else {
                file.thumbnailCreationState = 3
                null
            }
        } else {
            file.thumbnailCreationState = 3
            return null
        }
    }

    /**
     * Downloads the whole original to a temporary file, then passes it to
     * processFileForFullScreenPreview. Success is reported as 0 "success" instead of forwarding
     * the download's own status. Failures and progress are passed straight through. If no
     * temporary file is available, nothing is started.
     */
    override fun createFullScreenPreview(
        file: RemoteFile,
        listener: CreateFullScreenPreviewListener?,
        completion: CoroutinesAsyncTask<*, *, *>?
    ) {
        val tempFile =
            TemporaryDataManager.getTemporaryFile(".tmp")
        if (tempFile != null) {

            // Download original file from Google Photos
            downloadRemoteFileToTempfile(file, tempFile,
                object : DownloadFileListener {
                    override fun onFileDownloadSuccess(
                        f: RemoteFile,
                        statusCode: Int,
                        statusText: String
                    ) {
                        processFileForFullScreenPreview(file, tempFile)
                        listener?.onFileDownloadSuccess(file, 0, "success")
                    }

                    override fun onFileDownloadFailure(
                        f: RemoteFile,
                        statusCode: Int,
                        statusText: String
                    ) {
                        listener?.onFileDownloadFailure(f, statusCode, statusText)
                    }

                    override fun onFileDownloadProgress(f: RemoteFile, downloaded: Long, total: Long) {
                        listener?.onFileDownloadProgress(f, downloaded, total)
                    }
                }, completion
            )
        }
    }

    /**
     * Opens a resumable upload session with the "start" command: an empty body, the MIME type, the
     * normalized file name and the total size from calculateLength in X-Goog-Upload headers.
     * ResumableUploadGetSessionCallback extracts the session URL and chunk granularity for the
     * listener.
     */
    fun resumableUploadGetSession(
        mediaFile: MediaFile,
        fn: String?,
        listener: ResumableUploadSessionListener?
    ) {
        performActionWithAccessToken(object : PerformActionWithAccessTokenListener {
            override fun execute(accessToken: String?, ex: Exception?) {
                val client = newClient()
                val json_mt = mediaFile.mimetype.toMediaType()
                val body = "".toRequestBody(json_mt)
                val urlBuilder =
                    HttpUrl.Builder().scheme("https").host("photoslibrary.googleapis.com")
                        .addPathSegment("v1").addPathSegment("uploads")
                // Normalize the file name before sending it in the upload header
                val fnd = Normalizer.normalize(fn, Normalizer.Form.NFD)
                val fndn = fnd.replace(Regex(""), "")
                val httpReq = Request.Builder().url(urlBuilder.build().toUrl())
                    .addHeader("Authorization", "Bearer $accessToken")
                    .addHeader("User-Agent", PhotoSyncApp.appUserAgentString)
                    .addHeader("Content-Length", "0")
                    .addHeader("X-Goog-Upload-Command", "start")
                    .addHeader("X-Goog-Upload-Content-Type", mediaFile.mimetype)
                    .addHeader("X-Goog-Upload-File-Name", fndn)
                    .addHeader("X-Goog-Upload-Protocol", "resumable")
                    .addHeader("X-Goog-Upload-Raw-Size", mediaFile.calculateLength().toString())
                    .post(body).build()
                client.newCall(httpReq).enqueue(
                    ResumableUploadGetSessionCallback(
                        listener,
                        this@GooglePlusRESTClient,
                        mediaFile,
                        fn
                    )
                )
            }
        })
    }

    /**
     * Sends the "query" command to an existing session URL with an empty body.
     * ResumeInterruptedUploadCallback reports how many bytes the server already holds.
     */
    fun resumeInterruptedUpload(
        mediaFile: MediaFile,
        uploadSession: String,
        listener: ResumeInterruptedUploadListener?
    ) {
        performActionWithAccessToken(object : PerformActionWithAccessTokenListener {
            override fun execute(accessToken: String?, ex: Exception?) {
                val client = newClient()
                val json_mt = "application/octet-stream".toMediaType()
                val body = "".toRequestBody(json_mt)
                val httpReq = Request.Builder().url(uploadSession)
                    .addHeader("Authorization", "Bearer $accessToken")
                    .addHeader("User-Agent", PhotoSyncApp.appUserAgentString)
                    .addHeader("Content-Length", "0")
                    .addHeader("X-Goog-Upload-Command", "query")
                    .post(body).build()
                client.newCall(httpReq).enqueue(
                    ResumeInterruptedUploadCallback(
                        listener, this@GooglePlusRESTClient, mediaFile, uploadSession
                    )
                )
            }
        })
    }

    /**
     * Every read parses the stored array, drops entries older than a week, writes the result back
     * and saves the settings, so reading has side effects. Unparseable JSON becomes an empty array
     * that then overwrites the stored value. An entry without a timestamp reads as 0 and is always
     * dropped.
     */
    val interruptedUploads: JSONArray
        get() {
            val pref = getStringPreference(PREFERENCE_INTERRUPTED_SESSIONS, "")
            var array = JSONArray()
            if (pref.length > 0) {
                try {
                    array = JSONArray(pref)
                } catch (e: JSONException) {
                }
            }
            // Remove sessions that have been pending longer than a week (dead sessions)
            var index = array.length() - 1
            // Walks from the end so that removing an entry does not shift the indices still to be
            // visited.
            while (index >= 0) {
                // 24*60*60*1000*7 is 604,800,000, which fits in Int before it is widened to Long.
                // An entry eight days old therefore falls below the limit and is removed.
                val oneweek: Long = 24 * 60 * 60 * 1000 * 7
                val limit = Date().time - oneweek
                val interrupted = array.optJSONObject(index)
                if (interrupted.optLong("timestamp", 0) < limit) {
                    array.remove(index)
                }
                index--
            }
            setPreference(PREFERENCE_INTERRUPTED_SESSIONS, array.toString())
            saveSettings()
            return array
        }

    /**
     * Removes every entry whose "file" value matches, not only the first, and persists the result.
     * The caller's array is changed in place.
     */
    fun removeInterruptedUpload(array: JSONArray, interrupted: JSONObject) {
        var index = array.length() - 1
        while (index >= 0) {
            if (array.optJSONObject(index).optString(
                    "file",
                    ""
                ) == interrupted.optString("file", "")
            ) {
                array.remove(index)
            }
            index--
        }

        // Save
        setPreference(PREFERENCE_INTERRUPTED_SESSIONS, array.toString())
        saveSettings()
    }

    /**
     * Reading interruptedUploads here also prunes and saves the stored list. Scanning from the end
     * returns the last matching entry, which saveInterruptedUpload puts at the end.
     */
    private fun interruptedUploadForFile(f: MediaFile): JSONObject? {
        // Check if a previous unfinished upload existed
        val interrupted = interruptedUploads
        var index = interrupted.length() - 1
        while (index >= 0) {
            if (interrupted.optJSONObject(index)
                    .optString("file", "") == f.getSelectionIdentifier()
            ) {
                return interrupted.optJSONObject(index)
            }
            index--
        }
        return null
    }

    /**
     * Removing by "file" first keeps at most one entry per file, and the new entry then goes to
     * the end. The fields read elsewhere in this client are "file", "url", "chunksize" and
     * "timestamp".
     */
    fun saveInterruptedUpload(array: JSONArray, interrupted: JSONObject) {
        removeInterruptedUpload(array, interrupted)
        array.put(interrupted)
        setPreference(PREFERENCE_INTERRUPTED_SESSIONS, array.toString())
        saveSettings()
    }

    /**
     * Clears the cancel flag, then lets ResumableUploadWriteChunkAction write from the given
     * offset once a token is available. A cancel() issued before this point has no effect on the
     * new write.
     */
    fun resumableUploadWriteChunk(
        uploadUrl: String,
        chunkSize: Long,
        offset: Long,
        mediaFile: MediaFile,
        listener: ResumableUploadListener?,
        changeListener: ProgressRequestEntity.UploadListener?
    ) {
        _canceledUpload = false
        performActionWithAccessToken(
            ResumableUploadWriteChunkAction(mediaFile, chunkSize, offset, changeListener, this@GooglePlusRESTClient, uploadUrl, listener)
        )
    }

    /**
     * Turns an upload token into a library item with mediaItems:batchCreate, using one item whose
     * description is the caption. A null caption removes the description key, because org.json's
     * put drops a key given a null value. The album id is taken from localpath unless localpath
     * means the library.
     */
    fun createMediaItem(
        mediaFile: MediaFile?,
        localpath: String,
        folders: ArrayList<String>?,
        caption: String?,
        uploadToken: String?,
        listener: CreateMediaItemListener?
    ) {
        performActionWithAccessToken(object : PerformActionWithAccessTokenListener {
            override fun execute(accessToken: String?, ex: Exception?) {
                val client = newClient()
                val json_mt = "application/json".toMediaType()
                val reqbody = JSONObject()
                val reqItem = JSONObject()
                val userItem = JSONObject()
                val mediaItems = JSONArray()
                try {
                    userItem.put("uploadToken", uploadToken)
                    reqItem.put("description", caption)
                    reqItem.put("simpleMediaItem", userItem)
                    mediaItems.put(reqItem)
                    // "PHOTOS", "/" and an empty path all mean the library without an album.
                    if (localpath == "PHOTOS" || localpath == "/" || localpath.isEmpty()) {
                        // In restricted mode an item is not created without an album. The
                        // "PhotoSync" album is found or created instead,
                        // CreateMediaItemFolderListener continues with it, and the return skips
                        // the request below.
                        if (usesRestrictedApi) {
                            // Create album in order to save the image
                            createFolder("PhotoSync", CreateMediaItemFolderListener(this@GooglePlusRESTClient, mediaFile, localpath, folders, caption, uploadToken, listener))
                            return
                        }
                        // Do nothing. Leave out album
                    } else {
                        reqbody.put("albumId", localpath)
                    }
                    reqbody.put("newMediaItems", mediaItems)
                } catch (e: JSONException) {
                    // NOP
                }
                val body = reqbody.toString().toRequestBody(json_mt)
                val urlBuilder =
                    HttpUrl.Builder().scheme("https").host("photoslibrary.googleapis.com")
                        .addPathSegment("v1").addPathSegment("mediaItems:batchCreate")
                val httpReq = Request.Builder().url(urlBuilder.build().toUrl())
                    .addHeader("Authorization", "Bearer $accessToken")
                    .addHeader("User-Agent", PhotoSyncApp.appUserAgentString).post(body).build()
                client.newCall(httpReq).enqueue(
                    CreateMediaItemResponseCallback(listener, localpath, this@GooglePlusRESTClient, mediaFile, folders, caption, uploadToken)
                )
            }
        })
    }

    /**
     * First looks for an interrupted session for this file. If one exists, it queries the session
     * and resumes from the reported offset with the stored chunk size. If the query fails, it
     * opens a new session, and ResumeFailureSessionListener is given the old entry. Without an
     * interrupted session, it opens a new one and writes from offset 0 using the server's chunk
     * granularity as the chunk size.
     */
    fun uploadFileToFolder(
        mediaFile: MediaFile,
        fn: String?,
        localpath: String,
        folders: ArrayList<String>?,
        creationDate: Date?,
        caption: String?,
        listener: UploadFileListener?,
        changeListener: ProgressRequestEntity.UploadListener?,
        sendListener: SendListener?
    ) {
        // Check if a previous unfinished upload existed
        val interrupted = interruptedUploadForFile(mediaFile)
        // interruptedUploadForFile also prunes week-old entries and saves the list before this
        // decision is made.
        if (interrupted != null) {
            // Unfinished upload exists. Attempt to resume an interrupted session first
            val prevsession = interrupted.optString("url")
            resumeInterruptedUpload(mediaFile, prevsession, object : ResumeInterruptedUploadListener {
                override fun onResumeInterruptedUploadSuccess(offset: Long) {
                    resumableUploadWriteChunk(
                        interrupted.optString("url"), interrupted.optLong("chunksize"), offset,
                        mediaFile,
                        ResumeSuccessUploadListener(this@GooglePlusRESTClient, interrupted, mediaFile, localpath, folders, caption, listener, fn),
                        changeListener
                    )
                }
                override fun onResumeInterruptedUploadFailure(
                    statusCode: Int,
                    statusText: String
                ) {
                    resumableUploadGetSession(
                        mediaFile, fn,
                        ResumeFailureSessionListener(
                            this@GooglePlusRESTClient,
                            mediaFile,
                            changeListener,
                            localpath,
                            folders,
                            caption,
                            listener,
                            fn,
                            interrupted
                        )
                    )
                }
            })
        } else {
            // No interrupted session. Create a new session
            resumableUploadGetSession(mediaFile, fn, object : ResumableUploadSessionListener {
                override fun onResumableUploadSessionSuccess(
                    uploadUrl: String,
                    chunkGranularity: Long
                ) {
                    val offset = 0L
                    resumableUploadWriteChunk(
                        uploadUrl, chunkGranularity, offset,
                        mediaFile,
                        SessionSuccessUploadListener(this@GooglePlusRESTClient, mediaFile, localpath, folders, caption, listener, fn),
                        changeListener
                    )
                }
                override fun onResumableUploadSessionFailure(statusCode: Int, statusText: String) {
                    listener?.onFileUploadFailure(mediaFile, statusCode, statusText)
                }
            })
        }
    }

    /**
     * Runs on its own thread, cancels the current upload call and raises the flag. The next
     * resumableUploadWriteChunk clears the flag again.
     */
    override fun cancel() {
        // Cancel ongoing upload call
        Thread {
            if (uploadCall != null) uploadCall!!.cancel()
            _canceledUpload = true
        }.start()
    }

    /**
     * Holds the client and listener only weakly, so a pending AppAuth callback keeps neither
     * alive. If either has been collected by the time AppAuth answers, nothing is called. Any
     * authorization error marks the service as not configured and saves that before the listener
     * receives the token, which may be null, and the error.
     */
    private class PerformActionWithAccessTokenAuthStateAction internal constructor(
        client: GooglePlusRESTClient,
        listener: PerformActionWithAccessTokenListener?
    ) : AuthStateAction {
        private val clientRef = WeakReference(client)
        private val listenerRef = WeakReference(listener)
        override fun execute(
            accessToken: String?,
            idToken: String?,
            ex: AuthorizationException?
        ) {
            val client = clientRef.get()
            if (client != null) {
                if (ex != null) {
                    Logger.getLogger(TAG).error(
                        PhotoSyncApp.getExceptionMessage(
                            ex,
                            PhotoSyncApp.logInfo + "PerformActionWithAccessTokenAuthStateAction"
                        )
                    )
                    client.serviceConfiguration!!.isConfigured = false
                    client.saveSettings()
                }
                val listener = listenerRef.get()
                if (listener != null) {
                    listener.execute(accessToken, ex)
                }
            }
        }
    }

    /**
     * Releases the latch on both success and failure; readChunk then judges the result by reading
     * the temporary file.
     */
    class ReadChunkDownloadListener(latch: CountDownLatch) : DownloadFileListener {
        private val latchreadchunk = latch

        override fun onFileDownloadSuccess(f: RemoteFile, statusCode: Int, statusText: String) {
            latchreadchunk.countDown()
        }

        override fun onFileDownloadFailure(f: RemoteFile, statusCode: Int, statusText: String) {
            latchreadchunk.countDown()
        }

        override fun onFileDownloadProgress(f: RemoteFile, downloaded: Long, total: Long) {
            // NOP
        }
    }

    companion object {
        const val PREFERENCE_USERTOKEN: String = "pref-token"
        const val PREFERENCE_ACCESSTOKEN: String = "pref-accesstoken"
        const val PREFERENCE_REFRESHTOKEN: String = "pref-refreshtoken"
        /**
         * Same key as the literal "pref-authstate" used in saveAuthState and loadAuthState; its
         * presence selects the AppAuth token path.
         */
        const val PREFERENCE_AUTHSTATE: String = "pref-authstate"
        const val PREFERENCE_USES_RESTRICTED_API = "pref-restricted-api"
        const val PREFERENCE_FILENAME_AS_DESCRIPTION = "pref-fn-as-desc"
        const val PREFERENCE_CAPTION_TARGET = "pref-caption-target"
        const val PREFERENCE_EXPIRES: String = "pref-expires"
        const val PREFERENCE_INTERRUPTED_SESSIONS: String = "pref-interrupted"
        /**
         * Two space-separated scopes, passed as they are to scribejava and AppAuth. updateToken
         * prefixes them with "oauth2:" for AccountManager.
         */
        const val API_SCOPE: String =
            "https://www.googleapis.com/auth/photoslibrary https://www.googleapis.com/auth/userinfo.email"
        private const val API_PREFIX = "https://photoslibrary.googleapis.com/v1/"

        internal const val TAG: String = "GooglePlusRESTClient"
        private var _client: GooglePlusRESTClient? = null
        /**
         * Creates the single instance on first use, with settings when given. Later calls
         * re-initialize it only when the settings differ by equality. A null settings argument
         * returns the existing instance unchanged.
         */
        fun getInstance(settings: ServiceConfiguration?): GooglePlusRESTClient {
            if (_client == null) {
                if (settings != null) {
                    _client = GooglePlusRESTClient(settings)
                } else {
                    _client = GooglePlusRESTClient()
                }
            } else if (settings != null) {
                if (_client!!.serviceConfiguration != settings) {
                    _client!!.initWithSettings(settings)
                }
            }
            return _client ?: GooglePlusRESTClient()
        }

        /**
         * Returns the shared instance, creating one without settings if none exists. Such an
         * instance has no encryptor or scribejava service until getInstance is called with
         * settings.
         */
        val instance: GooglePlusRESTClient
            get() {
                if (_client != null) {
                    return _client!!
                } else {
                    _client = GooglePlusRESTClient()
                    return _client!!
                }
            }
    }
}
