/*
 * Talks to OneDrive through the Microsoft Graph REST API: it signs in, keeps tokens, browses
 * folders, sites and drives, downloads files and thumbnails, and uploads through upload sessions.
 * Every network operation follows the same path: a public method launches on networkScope, calls
 * performActionWithAccessToken to get a usable access token, and hands that token to a listener
 * object that builds and sends the actual request. Tokens come either from a serialized AppAuth
 * AuthState stored under "pref-authstate" or, when that is absent, from an encrypted refresh token
 * refreshed through a ScribeJava OAuth20Service. initWithSettings must run before anything that
 * decrypts stored values, because it creates textEncryptor. Blocking variants (readChunk,
 * thumbnails, synchronous directory loads) wrap the callback calls with a CountDownLatch, and the
 * companion object keeps one shared client per process.
 */
package com.elsavo.photosync.services.onedrive

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.Size
import com.github.scribejava.core.builder.ServiceBuilder
import com.github.scribejava.core.oauth.OAuth20Service
import com.elsavo.background.CoroutinesAsyncTask
import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.BitmapUtil
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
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
import com.elsavo.photosync.toInputStream
import kotlinx.coroutines.launch
import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.CodeVerifierUtil
import net.openid.appauth.ResponseTypeValues
import okhttp3.Call
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.apache.log4j.Logger
import org.jasypt.util.text.BasicTextEncryptor
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.InputStream
import java.util.Calendar
import java.util.Date
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.regex.Pattern

/**
 * The client holds mutable state shared by all requests: upload cancel flags, the current upload
 * session URL, the in-flight upload Call, the cached OAuth service and the auth state. Overlapping
 * uploads or cancels on the one shared instance therefore affect each other.
 */
class OneDriveRESTClient : AbstractPhotoSyncTransferClient {

    /**
     * Set by cancel() and reset both by cancel's background thread and by each uploadRangeWithUrl
     * call.
     */
    private var _cancel = false
    /**
     * Set to true by cancel() once the in-flight call has been cancelled. Each new
     * uploadRangeWithUrl call clears it, so a cancel only affects the upload that was running at
     * that moment.
     */
    internal var _canceledUpload = false
    private var _fileExists = false
    /**
     * Upload session URL of the current upload. _uploadFileToFolder sets it when a session is
     * created and clears it when that fails. cancel() deletes the session only while it is
     * non-null.
     */
    internal var _uploadUrl: String? = null
    internal var _createdOrReadFolder = ""

    /**
     * Stored in encrypted form. getClientId and getApiKey decrypt it with textEncryptor at the
     * moment of use, so they fail until initWithSettings has created the encryptor.
     */
    private val apiKey = "VVO87ZUgxkcBC1LViyFJ3V8OK7Jv3PcQJUFv8BHjlDLEDlz1gUS3idSUUFpQWxKT"
    private val apiSecret = "El616UZK8SItqqoAWVCOCab/tt7rES6fHcm4pAQJfeK="

    /**
     * Loaded lazily on first read. After the backing field is non-null it is never reloaded from
     * preferences, so a change written to "pref-authstate" by other code is not seen until the
     * field is reset.
     */
    var authState : AuthState? = null
        get() {
            if (field == null) {
                field = loadAuthState()
            }
            return field
        }

    /**
     * With no stored data, this returns a fresh AuthState that points only at the global cloud's
     * authorize and token endpoints. That state has no tokens until an authorization exchange
     * fills it.
     */
    private fun loadAuthState() : AuthState {
        val authStateData = getStringPreference("pref-authstate","")
        var authState: AuthState?
        if (authStateData.length > 0) {
            authState = AuthState.jsonDeserialize(authStateData)
        } else {
            // This endpoint pair is the same one initWithSettings uses for authRequest, so a new
            // AuthState and the request it will be exchanged for agree on their endpoints.
            val authServiceConfig = AuthorizationServiceConfiguration(
                Uri.parse("https://login.microsoftonline.com/common/oauth2/v2.0/authorize"),
                Uri.parse(API_URL_TOKEN)
            )
            authState = AuthState(authServiceConfig)
        }
        return authState
    }

    /**
     * Null until initWithSettings creates it. The refreshToken and accessToken getters catch the
     * resulting exception and return "" when it is missing, while getClientId and getApiKey throw.
     */
    internal var textEncryptor: BasicTextEncryptor? = null

    /**
     * Persists the current AuthState as JSON. Once "pref-authstate" is non-empty,
     * performActionWithAccessToken takes the AppAuth path instead of the legacy refresh-token
     * path, so saving here switches the token source for all later requests.
     */
    fun saveAuthState() {
        val authData = authState
        if (authData != null) {
            setPreference("pref-authstate",authData.jsonSerializeString())
            saveSettings()
        }
    }

    /**
     * Client id used for the AppAuth authorization request. It decrypts the same value as
     * getApiKey, so both paths identify the app the same way.
     */
    private fun getClientId() : String{
        return textEncryptor!!.decrypt(apiKey)
    }

    private fun getClientSecret() : String{
        return textEncryptor!!.decrypt(apiSecret)
    }

    /**
     * Rebuilt on every initWithSettings call with a new random PKCE code verifier. A flow must
     * complete with the request object that started it, because the token exchange needs the
     * matching verifier.
     */
    var authRequest : AuthorizationRequest? = null

    /**
     * Leaves serviceConfiguration and textEncryptor unset. Callers use getInstance(settings) later
     * to configure it.
     */
    constructor() {
    }

    /**
     * Delegates to initWithSettings so the same setup also runs when getInstance later swaps in
     * different settings.
     */
    constructor(settings: ServiceConfiguration) : super(settings) {
        initWithSettings(settings)
    }

    /**
     * The order matters: textEncryptor must exist before refreshToken is read, because the getter
     * decrypts with it and would otherwise return "" for every account.
     */
    protected fun initWithSettings(settings: ServiceConfiguration) {
        serviceConfiguration = settings
        // The encryptor and the token migration below run only once per client instance. Later
        // calls with new settings skip straight to rebuilding authRequest.
        if (textEncryptor == null) {
            textEncryptor = BasicTextEncryptor()
            textEncryptor!!.setPassword("onedriveAPI")
            if (serviceConfiguration != null) {
                // Migration runs only for a configured service that has no refresh token of its
                // own yet. It copies a token left in the "com.microsoft.live" shared preferences
                // into this service's encrypted settings.
                if (serviceConfiguration!!.isConfigured && refreshToken.length == 0) {
                    val livePrefs =
                        PhotoSyncApp.appContext.getSharedPreferences("com.microsoft.live", Context.MODE_PRIVATE)
                    val oldToken = livePrefs.getString("refresh_token", "")
                    if (oldToken != null) {
                        if (oldToken.length > 0) {
                            // The migrated token is stored encrypted, as the refreshToken getter
                            // expects to decrypt it.
                            setPreference("refresh_token", textEncryptor!!.encrypt(oldToken))
                            // Expiry is set to the current time, so isAccessTokenValid is false
                            // from the start and the first request has to obtain a new access
                            // token.
                            setPreference("expires", Calendar.getInstance().timeInMillis)
                            setPreference("account_type", TYPE_MSA)
                            saveSettings()
                        }
                    }
                }
            }
        }
        // AppAuth request setup: code flow to the photosync redirect URI with a PKCE verifier, and
        // a challenge derived from it by CodeVerifierUtil.
        val serviceConfig = AuthorizationServiceConfiguration(
            Uri.parse("https://login.microsoftonline.com/common/oauth2/v2.0/authorize"),
            Uri.parse(API_URL_TOKEN)
        )
        val authBuilder = AuthorizationRequest.Builder(
            serviceConfig,
            getClientId(),
            ResponseTypeValues.CODE,
                Uri.parse(API_URL_REDIRECT_MSGRAPH)
        )
        // Prompt "login" asks the sign-in page to show the login form even when a session already
        // exists, so the user can pick another account.
        authBuilder.setPrompt("login")
        // A fresh verifier on every call. The challenge method reported by CodeVerifierUtil tells
        // the server how the challenge was derived.
        val codeVerifier = CodeVerifierUtil.generateRandomCodeVerifier()
        val codeVerifierChallenge = CodeVerifierUtil.deriveCodeVerifierChallenge(codeVerifier)
        authBuilder.setCodeVerifier(
            codeVerifier,
            codeVerifierChallenge,
            CodeVerifierUtil.getCodeVerifierChallengeMethod()
        )
        // offline_access is what makes the token endpoint return a refresh token. The Files and
        // Sites scopes cover the drive, shared item and SharePoint site calls made through this
        // client.
        authBuilder.setScope("openid email profile offline_access User.Read Files.ReadWrite.All Sites.ReadWrite.All")
        authRequest = authBuilder.build()
    }

    private fun getApiKey(national_cloud: String?) : String {
        return textEncryptor!!.decrypt(apiKey)
    }

    private fun getApiSecret(national_cloud: String?) : String {
        return textEncryptor!!.decrypt(apiSecret)
    }

    private fun getCallback(national_cloud: String?) : String {
        return API_URL_REDIRECT_MSGRAPH
    }

    internal var oauthService: OAuth20Service? = null

    /**
     * Built once and cached in oauthService. The national cloud is read only while the service is
     * configured (otherwise "global"), and a later change of PROPERTY_NATIONAL_CLOUD has no effect
     * until oauthService is cleared. "cn", "de" and "us" each pick their own API definition, and
     * any other value falls back to the global one.
     */
    private fun getOAuthService(): OAuth20Service? {
        if (oauthService == null) {
            // Example: a configured account with national_cloud "de" gets OneDriveApiDE. An
            // unconfigured one always gets OneDriveApi, whatever the stored preference holds.
            val nationalCloud = if (serviceConfiguration!!.isConfigured) getStringPreference(PROPERTY_NATIONAL_CLOUD, "global") else "global"
            when (nationalCloud) {
                "cn" -> oauthService =
                    ServiceBuilder().apiKey(getApiKey(nationalCloud)).scope(getScope(nationalCloud))
                        .callback(getCallback(nationalCloud))
                        .build(OneDriveApiCN.instance()) as OAuth20Service
                "de" -> oauthService =
                    ServiceBuilder().apiKey(getApiKey(nationalCloud)).scope(getScope(nationalCloud))
                        .callback(getCallback(nationalCloud))
                        .build(OneDriveApiDE.instance()) as OAuth20Service
                "us" -> oauthService =
                    ServiceBuilder().apiKey(getApiKey(nationalCloud)).scope(getScope(nationalCloud))
                        .callback(getCallback(nationalCloud))
                        .build(OneDriveApiUS.instance()) as OAuth20Service
                else -> oauthService =
                    ServiceBuilder().apiKey(getApiKey(nationalCloud)).scope(getScope(nationalCloud))
                        .callback(getCallback(nationalCloud))
                        .build(OneDriveApi.instance()) as OAuth20Service
            }
        }
        return oauthService
    }

    /**
     * A missing account type counts as TYPE_MSA, so only an explicitly stored different type (such
     * as TYPE_ADAL) makes this false.
     */
    fun isOneDriveAccount(): Boolean {
        return getStringPreference(PROPERTY_ACCOUNT_TYPE, TYPE_MSA) == TYPE_MSA
    }

    interface OAuthAuthorizationListener {
        fun onReceivedAuthorizationURL(url: String)
        fun onReceiveAuthrorizationURLFailed(statusCode: Int, statusText: String)
    }

    interface OAuthURLListener {
        fun onReceivedAuthorizationURL(urlMSA: String, urlADAL: String)
        fun onReceiveAuthrorizationURLFailed(statusCode: Int, statusText: String)
    }

    interface OAuthAccessTokenListener {
        fun onReceivedAccessToken()
        fun onReceivedAccessTokenFailed(statusCode: Int, statusText: String)
    }

    interface CompleteAuthenticationListener {

        fun onCompleteAuthenticationSuccess()
        fun onCompleteAuthenticationFailure(statusCode: Int, statusText: String)
    }

    /**
     * Runs on a new plain thread, so the listener is called off the caller's thread in both the
     * success and the failure case.
     */
    fun getAuthorizationUrl(listener: AbstractPhotoSyncTransferClient.OAuthAuthorizationListener?) {
        Thread(Runnable {
            try {
                val additionalParams: MutableMap<String, String> = HashMap()
                // response_mode "query" asks for the code in the redirect URI's query string. The
                // state is a random UUID per call.
                additionalParams["response_mode"] = "query"
                additionalParams["state"] = UUID.randomUUID().toString()
                val url = getOAuthService()!!.getAuthorizationUrl(additionalParams)
                listener?.onReceivedAuthorizationURL(url)
            } catch (e: Exception) {
                val error = e.message ?: "Cannot create authorization URL"
                Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + error)
                listener?.onReceiveAuthrorizationURLFailed(-1, error)
            }
        }).start()
    }

    /**
     * AppAuth path: the authorization response is exchanged by AccessTokenExchange on
     * networkScope. The AuthState/performActionWithFreshTokens route in
     * performActionWithAccessToken works with the result of that exchange.
     */
    fun getAccessToken(response: AuthorizationResponse?, listener: AbstractPhotoSyncTransferClient.OAuthAccessTokenListener?) {
        networkScope.launch {
            AccessTokenExchange(response,this@OneDriveRESTClient,listener).exchange()
        }
    }

    /**
     * Legacy path: exchanges an authorization code for a national cloud through AccessTokenRequest
     * on networkScope.
     */
    fun getAccessToken(verifyer: String?, national_cloud: String, listener: OAuthAccessTokenListener?) {
        networkScope.launch {
            AccessTokenRequest(verifyer,listener,this@OneDriveRESTClient,national_cloud).run()
        }
    }

    /**
     * Builds the form POST for the code-for-token exchange by hand with OkHttp and enqueues it.
     * The response goes asynchronously to AuthorizationCodeCallback, which passes the result to
     * the listener.
     */
    internal fun authorizationCodeForToken(verifyer: String, national_cloud: String, listener: JSONObjectResponseListener?) {
        val client: OkHttpClient = newClient()
        val formbuilder = FormBody.Builder()
            .add("client_id", getApiKey(national_cloud))
            .add("grant_type", "authorization_code")
            .add("scope", getScope(national_cloud))
            .add("code", verifyer)
            .add("redirect_uri", getCallback(national_cloud))
        // Only the global cloud request carries the client secret. The "cn", "de" and "us"
        // exchanges send the client id without a secret.
        if (national_cloud == "global") {
            formbuilder.add("client_secret", getApiSecret(national_cloud))
        }
        val formbody = formbuilder
            .build()
        // Token endpoint per cloud. Any value other than "cn", "de" or "us" uses the global
        // endpoint, matching getGraphHost and getOAuthService.
        val url: HttpUrl? = when (national_cloud) {
            "cn" -> {
                // use China API endpoints
                API_URL_TOKEN_CN.toHttpUrl()
            }
            "de" -> {
                // use Germany API endpoints
                API_URL_TOKEN_DE.toHttpUrl()
            }
            "us" -> {
                // use US API endpoints
                API_URL_TOKEN_US.toHttpUrl()
            }
            else -> {
                // use the global API endpoints
                API_URL_TOKEN.toHttpUrl()
            }
        }
        val request = Request.Builder()
            .header("User-Agent", PhotoSyncApp.appUserAgentString)
            .url(url!!)
            .post(formbody)
            .build()
        // enqueue returns at once. This method never reports failures itself, and every outcome
        // arrives through AuthorizationCodeCallback.
        client.newCall(request).enqueue(AuthorizationCodeCallback(listener))
    }

    interface LoginListener {
        fun onLoginSuccess()
        fun onLoginFailure(statusCode: Int, statusText: String)
    }

    interface LogoutListener {
        fun onLogoutSuccess()
        fun onLogoutFailure(statusCode: Int, statusText: String)
    }

    /**
     * Decrypts the stored refresh token. A missing preference, a missing encryptor or a decrypt
     * failure all give "" instead of an exception, and initWithSettings relies on that to detect
     * "no token yet".
     */
    protected val refreshToken: String
        get() {
            try {
                return textEncryptor!!.decrypt(
                    getStringPreference(
                    "refresh_token"
                )
                )!!
            } catch (e: Exception) {
            }
            return ""
        }

    /**
     * Same "" fallback as refreshToken, applied to the stored access token.
     */
    protected val accessToken: String
        get() {
            try {
                return textEncryptor!!.decrypt(
                    getStringPreference(
                    PROPERTY_ACCESS_TOKEN
                )
                )!!
            } catch (e: Exception) {
            }
            return ""
        }

    /**
     * Treats the token as expired 10 seconds early. Example: a stored expiry of 12:00:00.000 gives
     * a cutoff of 11:59:50.000, so a request at 11:59:55 already counts as invalid.
     */
    private val isAccessTokenValid: Boolean
        get() {
            val now = Calendar.getInstance()
            val expires = Calendar.getInstance()
            // The default long preference for a missing expiry is used as is, and a value of 0
            // leads to an early-1970 cutoff, i.e. invalid.
            expires.timeInMillis = getLongPreference(
                PROPERTY_EXPIRES
            ) - 10000
            return expires.after(now)
        }

    /**
     * Always runs inside networkScope and always ends by calling listener.execute. On success the
     * call passes a token and null, and on failure it passes "" and an AuthorizationException with
     * type 2 and code -1 (except when no OAuth service exists, where nothing is called). Every
     * request listener in this client receives its token through this method.
     */
    private fun performActionWithAccessToken(listener: PerformActionWithAccessTokenListener) {
        networkScope.launch {
            // The choice of token source is made from the stored string, not from the authState
            // field. A saved AuthState therefore always wins over the legacy refresh token.
            val authorizationDataV2 = getStringPreference("pref-authstate", "")
            if (authorizationDataV2.length > 0) {
                val authData = authState
                if (authData != null) {
                    authData.performActionWithFreshTokens(
                        PhotoSyncApp.authorizationService(),
                        freshTokenAction(this@OneDriveRESTClient, listener)
                    )
                }
            } else {
                // Legacy path: this branch requests a new access token from the stored refresh
                // token on every call, without checking isAccessTokenValid.
                val oAuthService = getOAuthService()
                if (oAuthService != null) {
                    try {
                        // A refresh token of "" is passed through as is, and whatever the service
                        // throws is turned into the generic reconnect error in the catch below.
                        val oauth2AuthToken = oAuthService.refreshAccessToken(refreshToken)
                        if (oauth2AuthToken != null) {
                            var jsonData : JSONObject
                            val result = oauth2AuthToken.getRawResponse()
                            jsonData = JSONObject(result)
                            val newRefreshToken = jsonData.optString("refresh_token")
                            val newAccessToken = jsonData.optString("access_token")
                            // expires_in is in seconds. Example: 3600 stores an expiry one hour
                            // from now in milliseconds, which isAccessTokenValid later compares
                            // against.
                            val expiresIn = jsonData.optInt("expires_in")
                            val expires = Calendar.getInstance()
                            expires.add(Calendar.SECOND, expiresIn)
                            setPreference(PROPERTY_ACCESS_TOKEN, textEncryptor!!.encrypt(newAccessToken))
                            setPreference(PROPERTY_REFRESH_TOKEN,
                                textEncryptor!!.encrypt(newRefreshToken)
                            )
                            setPreference(PROPERTY_EXPIRES, expires.timeInMillis)
                            saveSettings()
                            // The plain token is passed to the listener, while only the encrypted
                            // copy is persisted.
                            listener.execute(newAccessToken, null)
                        } else {
                            // A null token object and a thrown exception produce the same
                            // localized "please reconnect" error, so callers cannot tell them
                            // apart.
                            listener.execute("", AuthorizationException(
                                2,
                                -1,
                                resourceTranslation(R.string.cannot_refresh_auth_data_please_reconnect),
                                resourceTranslation(R.string.cannot_refresh_auth_data_please_reconnect),
                                null,
                                null
                            ))
                        }
                    } catch (e: Exception) {
                        listener.execute("", AuthorizationException(
                            2,
                            -1,
                            resourceTranslation(R.string.cannot_refresh_auth_data_please_reconnect),
                            resourceTranslation(R.string.cannot_refresh_auth_data_please_reconnect),
                            null,
                            null
                        ))
                    }
                }
            }
        }
    }

    /** Graph API base URL of the account's cloud, as a builder that requests add their path to. */
    internal val baseUrl: HttpUrl.Builder
        get() = getGraphBaseUrl().toHttpUrl().newBuilder()

    internal fun getGraphBaseUrl(): String {
        return String.format(
            "https://%1\$s/%2\$s",
            getGraphHost(),
            API_URL_GRAPH_PATH
        )
    }

    /**
     * Builds the same scheme, host and version segment as getGraphBaseUrl, but directly as a
     * builder instead of parsing a string.
     */
    fun getBaseUrl() : HttpUrl.Builder {
        return HttpUrl.Builder()
            .scheme("https")
            .host(getGraphHost())
            .addPathSegment(API_URL_GRAPH_PATH)
    }

    private fun getScope(scopeNationalCloud: String?): String {
        return "openid email profile offline_access User.Read Files.ReadWrite.All Sites.ReadWrite.All".replace(
                API_URL_GRAPH_HOST, getGraphHost(scopeNationalCloud)
        )
    }

    /**
     * Maps an explicitly passed cloud id, as used during sign-in before the preference is stored.
     * getGraphHost() without an argument reads the stored preference.
     */
    private fun getGraphHost(national_cloud: String?): String {
        return when (national_cloud) {
            "cn" -> {
                // use China API endpoints
                API_URL_GRAPH_HOST_CN
            }
            "de" -> {
                // use Germany API endpoints
                API_URL_GRAPH_HOST_DE
            }
            "us" -> {
                // use US API endpoints
                API_URL_GRAPH_HOST_US
            }
            else -> {
                // use the global API endpoints
                API_URL_GRAPH_HOST
            }
        }
    }

    /**
     * Get graph API host for the currently selected national cloud
     *
     * @return String
     */
    private fun getGraphHost(): String {
        // Reads the stored cloud on every call, so Graph requests follow a changed
        // PROPERTY_NATIONAL_CLOUD at once, unlike the cached OAuth service.
        return when (val national_cloud =
            getStringPreference(
                PROPERTY_NATIONAL_CLOUD, "global"
            )) {
            "cn" -> {
                // use China API endpoints
                API_URL_GRAPH_HOST_CN
            }
            "de" -> {
                // use Germany API endpoints
                API_URL_GRAPH_HOST_DE
            }
            "us" -> {
                // use US API endpoints
                API_URL_GRAPH_HOST_US
            }
            else -> {
                // use the global API endpoints
                API_URL_GRAPH_HOST
            }
        }
    }

    /**
     * Fetches the signed-in user's data through GetUserInfoTokenListener once a token is
     * available.
     */
    fun getUserInfo(listener: JSONObjectResponseListener?, refresh: Boolean) {
        networkScope.launch {
            performActionWithAccessToken(GetUserInfoTokenListener(listener,this@OneDriveRESTClient))
        }
    }

    /**
     * Sends new created and modified dates for an item through UpdateItemDateTokenListener.
     */
    fun updateItemDate(itemId: String?, dateModified: Calendar, dateCreated: Calendar, listener: JSONObjectResponseListener?) {
        networkScope.launch {
            performActionWithAccessToken(UpdateItemDateTokenListener(listener,this@OneDriveRESTClient,dateCreated,dateModified,itemId))
        }
    }

    /**
     * Builds the JSON path form used for items that belong to a specific drive, with remote set to
     * false. That string is what getItem later turns into "drives/<driveId>/items/<itemId>". A
     * JSONException yields "".
     */
    internal fun createFileIdJSONString(fileId: String?, driveId: String?): String {
        val json = JSONObject()
        try {
            json.put(OneDriveFile.FULLPATH_DRIVE_ID, driveId)
            json.put(OneDriveFile.FULLPATH_ITEM_ID, fileId)
            json.put(OneDriveFile.FULLPATH_REMOTE, false)
        } catch (e: JSONException) {
            return ""
        }
        return json.toString()
    }

    private fun isSharedFolder(json: JSONObject): Boolean {
        return json.optBoolean(OneDriveFile.FULLPATH_REMOTE,false)
    }

    private fun getDriveId(json: JSONObject): String {
        return json.optString(OneDriveFile.FULLPATH_DRIVE_ID, "")
    }

    private fun getSiteId(json: JSONObject): String {
        return json.optString(OneDriveFile.FULLPATH_SITE_ID, "")
    }

    /**
     * A localPath that is not JSON (for example a plain item id or "root") parses to an empty
     * object, so the result is "".
     */
    private fun getSiteId(localPath: String?): String {
        val path = fixLocalPath(localPath)
        var json = JSONObject()
        try {
            json = JSONObject(path)
        } catch (e: JSONException) {
        }
        return json.optString(OneDriveFile.FULLPATH_SITE_ID, "")
    }

    private fun getDriveId(localPath: String?): String {
        val path = fixLocalPath(localPath)
        var json = JSONObject()
        try {
            json = JSONObject(path)
        } catch (e: JSONException) {
        }
        return json.optString(OneDriveFile.FULLPATH_DRIVE_ID, "")
    }

    private fun getItemId(json: JSONObject): String {
        return json.optString(OneDriveFile.FULLPATH_ITEM_ID, "")
    }

    /**
     * Converts a path into a Graph resource path. Null, "" or "/" become "root", giving
     * "me/drive/items/root". A plain id "ABC" gives "me/drive/items/ABC". JSON with driveId "d1"
     * and itemId "i7" gives "drives/d1/items/i7".
     */
    internal fun getItem(localPath: String?): String {
        // Drive entries are checked first: JSON whose drive id equals its item id, say both "d1",
        // maps to "drives/d1/root" instead of an item URL.
        if (isDrive(localPath)) {
            return "drives/" + getDriveId(localPath) + "/root"
        }

        val path = fixLocalPath(localPath)
        var json = JSONObject()
        try {
            json = JSONObject(path)
        } catch (e: JSONException) {
        }
        // A path that fails to parse as JSON leaves json empty, and that is what selects the
        // user's own drive.
        return if (json.length() == 0) {
            String.format("me/drive/items/%1\$s", path)
        } else {
            String.format(
                "drives/%1\$s/items/%2\$s", getDriveId(json),
                getItemId(json)
            )
        }
    }

    /**
     * True only for a JSON path that holds a non-empty site id. Plain ids and "shared" are never
     * sites.
     */
    fun isSite(targetDir: String?): Boolean {
        val path = fixLocalPath(targetDir)
        var json = JSONObject()
        try {
            json = JSONObject(path)
        } catch (e: JSONException) {
        }
        return json.length() != 0 && getSiteId(json).length > 0
    }
    /**
     * A drive entry is marked by JSON whose drive id and item id are both non-empty and equal,
     * compared case-sensitively, so "D1" and "d1" do not count as a drive.
     */
    fun isDrive(targetDir: String?): Boolean {
        val path = fixLocalPath(targetDir)
        var json = JSONObject()
        return try {
            json = JSONObject(path)
            json.length() != 0 && (getDriveId(json).length > 0 && getItemId(json).length > 0
                    && getDriveId(json).equals(getItemId(json), ignoreCase = false))
        } catch (e: JSONException) {
            false
        }
    }

    /**
     * The special entries are answered at once with an empty JSON object and make no network call.
     * Only ordinary items are fetched through GetItemTokenListener.
     */
    fun item(localpath: String?, listener: JSONObjectResponseListener?) {
        // the shared folder, sites and drives have no item data of their own
        if (localpath.equals("shared")) {
            if (listener != null) {
                listener.onJSONObjectResponseSuccess(JSONObject())
                return
            }
        } else if (isSite(localpath)) {
            if (listener != null) {
                listener.onJSONObjectResponseSuccess(JSONObject())
                return
            }
        } else if (isDrive(localpath)) {
            listener?.onJSONObjectResponseSuccess(JSONObject())
        } else {
            networkScope.launch {
                performActionWithAccessToken(GetItemTokenListener(listener,this@OneDriveRESTClient,localpath))
            }
        }
    }

    fun folderExists(localpath: String?, filename: String, listener: JSONObjectResponseListener?) {
        networkScope.launch {
            performActionWithAccessToken(FolderExistsAccessTokenListener(listener,filename,localpath,this@OneDriveRESTClient))
        }
    }

    fun fileExists(localpath: String?, filename: String, filesize: Long,
                   listener: JSONObjectResponseListener?) {
        networkScope.launch {
            performActionWithAccessToken(FileExistsAccessTokenListener(listener,this@OneDriveRESTClient,localpath,filename,filesize))
        }
    }

    /**
     * Normalizes the ways the top level is named: null, "" and "/" all become "root". Any other
     * value, JSON paths included, is returned unchanged.
     */
    internal fun fixLocalPath(localpath: String?): String {
        return if (localpath == null || localpath.length == 0
                || localpath == "/") "root" else localpath
    }

    interface LoadDirectoryListener {
        fun onLoadDirectorySuccess(files: ArrayList<OneDriveFile>)
        fun onLoadDirectoryFailure(statusCode: Int, statusText: String)
    }

    interface MySiteListener {
        fun onMySiteSuccess(mySite: String)
        fun onMySiteFailure(statusCode: Int, statusText: String)
    }

    interface SharedWithMeListener {
        fun onSharedWithMeSuccess(files: ArrayList<OneDriveFile?>?)
        fun onSharedWithMeFailure(statusCode: Int, statusText: String)
    }

    fun mySite(listener: MySiteListener?) {
        networkScope.launch {
            performActionWithAccessToken(mySiteAction(listener,this@OneDriveRESTClient))
        }
    }

    fun sharedWithMe(foldersOnly: Boolean, listener: LoadDirectoryListener?) {
        networkScope.launch {
            performActionWithAccessToken(SharedWithMeTokenListener(listener,this@OneDriveRESTClient,foldersOnly))
        }
    }

    /**
     * Routes a listing by path kind. A null path or "root" gives the synthetic top level, "shared"
     * the items shared with the user, and site JSON that site's drives. Everything else lists
     * children. Note that "/" reaches the children branch, where fixLocalPath turns it into
     * "me/drive/items/root/children".
     */
    fun loadDirectory(localpath: String?, foldersOnly: Boolean, listener: LoadDirectoryListener?) {
        if (localpath != null) {
            if (localpath == "root") {
                loadRoot(foldersOnly, listener)
                return
            } else if (localpath == "shared") {
                sharedWithMe(foldersOnly, listener)
                return
            } else if (isSite(localpath)) {
                loadDrivesForSite(getSiteId(localpath), listener)
                return
            }
            // Drive entries and ordinary folders both end up here, because getItem produces the
            // right resource path for each.
            loadDirectoryWithoutShared(localpath, foldersOnly, listener)
        } else {
            loadRoot(foldersOnly, listener)
        }
    }

    protected fun loadDrivesForSite(siteId: String, listener: LoadDirectoryListener?) {
        networkScope.launch {
            performActionWithAccessToken(LoadDrivesTokenListener(listener,this@OneDriveRESTClient,siteId))
        }
    }

    protected fun loadSites(listener: LoadDirectoryListener?) {
        networkScope.launch {
            performActionWithAccessToken(loadSitesAction(listener,this@OneDriveRESTClient))
        }
    }

    /**
     * The top level is made locally: "My files" with path "/" and "Shared with me" with path
     * "shared", both marked as special directories and dated now. The list is then passed to
     * LoadRootListener together with the site lookup, and that listener delivers the final result.
     */
    protected fun loadRoot(foldersOnly: Boolean, listener: LoadDirectoryListener?) {
        val files = ArrayList<OneDriveFile>()
        val root = JSONObject()
        root.put("fullpath", "/")
        root.put("filename", resourceTranslation(R.string.onedrive_myfiles))
        root.put("specialfolder", true)
        val rootEntry = OneDriveFile(root)
        rootEntry.isDirectory = true
        rootEntry.creationDate = Date()
        rootEntry.lastModificationDate = Date()
        files.add(rootEntry)

        val shared = JSONObject()
        shared.put("fullpath", "shared")
        shared.put("filename", resourceTranslation(R.string.onedrive_shared_with_me))
        shared.put("specialfolder", true)
        val sharedEntry = OneDriveFile(shared)
        sharedEntry.isDirectory = true
        sharedEntry.creationDate = Date()
        sharedEntry.lastModificationDate = Date()
        files.add(sharedEntry)

        // Nothing reaches the caller until loadSites completes. A token or network failure there
        // therefore decides the whole root listing.
        loadSites(LoadRootListener(files,listener))
    }

    /**
     * Lists the children of any non-special path. The same files list is handed to
     * getFolderContent and to LoadDirectoryWithoutSharedListener, so entries collected by the
     * request are the ones the listener reports.
     */
    protected fun loadDirectoryWithoutShared(localpath: String?, foldersOnly: Boolean, listener: LoadDirectoryListener?) {
        val files = ArrayList<RemoteFile>()

        // Specify the request data parameter
        val urldata = java.util.HashMap<String, String>()
        // $select limits each child to the fields that OneDriveFile and the listing need.
        // remoteItem and parentReference carry the data for items that live in another drive.
        urldata["\$select"] =
            "id,name,photo,createdDateTime,lastModifiedDateTime,folder,size,parentReference,remoteItem"

        // Run the HTTP request
        val path = String.format(
            "%1\$s/children",
            getItem(localpath)
        )
        getFolderContent(path, urldata, foldersOnly, files, LoadDirectoryWithoutSharedListener(files,listener))
    }

    /**
     * Blocking listing for callers that cannot use callbacks. On return it also replaces
     * RemoteFileHelper.currentFolderContent with the result, so the last synchronous listing
     * becomes the shared current folder.
     */
    @Throws(RemoteDirectoryLoadException::class)
    fun loadDirectory(localpath: String?): ArrayList<RemoteFile> {
        try {
            val files = ArrayList<RemoteFile>()
            loadDirectorySynchronous(localpath, files)
            // Clear then addAll keeps the same shared list object, so anything holding a reference
            // to it sees the new content.
            RemoteFileHelper.currentFolderContent.clear()
            RemoteFileHelper.currentFolderContent.addAll(files)
            return files
        } catch (e: RemoteDirectoryLoadException) {
            throw e
        } catch (e: NullPointerException) {
            // A null dereference during loading is reported to callers as a
            // RemoteDirectoryLoadException with code "-1".
            throw RemoteDirectoryLoadException("-1", e.message)
        }
    }

    interface FolderContentListener {
        fun onFolderContentSuccess()
        fun onFolderContentFailure(statusCode: Int, statusText: String)
    }

    /**
     * urldata is the Graph resource path, for example "me/drive/items/root/children", and params
     * are its query parameters. Results are appended to files before the listener is told.
     */
    internal fun getFolderContent(urldata: String, params: HashMap<String, String>, foldersOnly: Boolean,
                                   files: ArrayList<RemoteFile>,
                                   listener: FolderContentListener?) {
        networkScope.launch {
            performActionWithAccessToken(FolderContentAction(listener,this@OneDriveRESTClient,urldata,params,foldersOnly,files))
        }
    }

    private var latchfiles: ArrayList<RemoteFile>? = null

    /**
     * Blocks the calling thread until LoadDirectorySynchronousListener counts the latch down, so
     * it must not run on a thread that the callbacks need. Interruption and null dereferences end
     * the wait silently, leaving foundFiles with whatever was added so far.
     */
    @Throws(RemoteDirectoryLoadException::class)
    fun loadDirectorySynchronous(localpath: String?, foundFiles: ArrayList<RemoteFile>) {

        try {
            // One count, released by the listener when the listing finishes.
            val latchCount = CountDownLatch(1)

            loadDirectory(localpath, false, LoadDirectorySynchronousListener(latchCount,foundFiles))

            try {
                latchCount.await()
            } catch (_: InterruptedException) {
            }
        } catch (e: NullPointerException) {
        }
    }

    /**
     * Interface for the CreateFolderListener
     *
     */
    interface CreateFolderListener {
        /**
         * Called when creating the folder was successfull
         *
         */
        fun onCreateFolderSuccess(folderId: String)

        /**
         * Called when an error happened creating the folder
         *
         * @param statusCode
         * @param statusText
         */
        fun onCreateFolderFailure(statusCode: Int, statusText: String)
    }

    /**
     * An empty list succeeds at once and returns localpath unchanged as the folder id. Otherwise
     * the chain starts with folders.first(), and CreateFoldersListener receives the full list and
     * this client to go on from there.
     */
    fun createFolders(localpath: String, folders: ArrayList<String>,
                      listener: CreateFolderListener?) {
        if (folders.size == 0) {
            listener?.onCreateFolderSuccess(localpath)
            return
        }

        // Only create the first one
        createFolder(localpath, folders.first(), CreateFoldersListener(folders,this,listener))
    }

    interface PermissionListener {
        fun onPermissionSuccess(canWrite: Boolean)
        fun onPermissionFailure(statusCode: Int, statusText: String)
    }

    /**
     * Asks through permissionsAction whether the signed-in user may write to localpath.
     */
    fun permissions(localpath: String?, listener: PermissionListener?) {
        networkScope.launch {
            performActionWithAccessToken(permissionsAction(listener,this@OneDriveRESTClient,localpath))
        }
    }

    /**
     * Creates a folder in the given localpath with the name folder
     *
     * @param localpath
     * @param folder
     * @param listener
     */
    fun createFolder(localpath: String?, folder: String, listener: CreateFolderListener?) {
        networkScope.launch {
            performActionWithAccessToken(CreateFolderTokenListener(listener,folder,localpath,this@OneDriveRESTClient))
        }
    }

    /**
     * Removes the upload session through DeleteUploadSessionTokenListener. cancel() calls this
     * when an upload URL is still stored.
     */
    internal fun deleteUploadSession(listener: JSONObjectResponseListener?) {
        networkScope.launch {
            performActionWithAccessToken(DeleteUploadSessionTokenListener(listener,this@OneDriveRESTClient))
        }
    }

    fun deleteFile(fileId: String, listener: JSONObjectResponseListener?) {
        networkScope.launch {
            performActionWithAccessToken(DeleteFileTokenListener(listener,this@OneDriveRESTClient,fileId))
        }
    }

    interface RenameFileListener {
        fun onRenameFileSuccess()
        fun onRenameFileFailure(statusCode: Int, statusText: String)
    }

    fun rename(fileId: String?, toName: String, dateCreated: Calendar, dateModified: Calendar,
               listener: JSONObjectResponseListener?) {
        networkScope.launch {
            performActionWithAccessToken(
                RenameTokenListener(listener,this@OneDriveRESTClient,fileId,toName,dateCreated,dateModified)
            )
        }
    }

    interface CheckEmailListener {
        fun onCheckEmailSuccess(result: String?)
        fun onCheckEmailFailure(statusCode: Int, statusText: String)
    }

    /**
     * Runs on a new thread and sends a GET to the sign-out endpoint. post_logout_redirect_uri uses
     * the callback of the stored cloud, and "global" is used when the service is not configured.
     * The result arrives through logoutCallback.
     */
    fun logoutOneDrive(listener: LogoutListener?) {
        Thread(Runnable {
            val client: OkHttpClient = newClient()
            // getCallback returns the same photosync redirect for every cloud, so this value only
            // matters if that mapping changes.
            var nationalCloud = "global"
            if (serviceConfiguration!!.isConfigured) {
                nationalCloud = getStringPreference(PROPERTY_NATIONAL_CLOUD, "global")
            }
            val urlBuilder = "https://login.microsoftonline.com/common/oauth2/v2.0/logout".toHttpUrl().newBuilder()
            urlBuilder.addQueryParameter("post_logout_redirect_uri", getCallback(nationalCloud))
            val request = Request.Builder()
                .header("User-Agent", PhotoSyncApp.appUserAgentString)
                .url(urlBuilder.build().toUrl())
                .get()
                .build()
            client.newCall(request).enqueue(logoutCallback(listener))
        }).start()
    }

    /**
     * Only MSA accounts (including those with no stored type) call the sign-out endpoint. Other
     * account types report success at once without any network call.
     */
    fun logout(listener: LogoutListener?) {
        if (isOneDriveAccount()) {
            logoutOneDrive(logoutListener(listener))
        } else {
            listener?.onLogoutSuccess()
        }
    }

    fun getDisplayName(): String {
        // A missing "pref-displayname" value gives "".
        return getStringPreference("pref-displayname") ?: ""
    }

    /**
     * Full download: size 0 with default offset and length 0 fetches the whole file into tempfile.
     */
    override fun downloadRemoteFileToTempfile(file: RemoteFile, tempfile: File, listener: DownloadFileListener?, task: CoroutinesAsyncTask<*, *, *>?) {
        downloadContent(file, 0, tempfile, listener, task)
    }

    /**
     * The cast means callers must pass files produced by this client. Any other RemoteFile type
     * throws ClassCastException.
     */
    fun downloadUrlForRemoteFile(file: RemoteFile): String? {
        return (file as OneDriveFile).getDownloadUrl(getGraphBaseUrl())
    }

    /**
     * Collects the request headers needed to download a remote file.
     *
     * @return request headers
     */
    fun downloadHeadersForRemoteFile(file: RemoteFile): Map<String,String> {
        // Filled by DownloadHeadersTokenListener once a token is available. The latch makes the
        // call blocking. After an interruption the map may still be empty.
        val headers = HashMap<String,String>()
        val latch = CountDownLatch(1)

        // This is called directly, not through networkScope.launch, since
        // performActionWithAccessToken launches its own coroutine and the latch wait happens here.
        performActionWithAccessToken(DownloadHeadersTokenListener(headers,latch))
        try {
            latch.await()
        } catch (_: InterruptedException) {
        }
        return headers
    }

    /**
     * Downloads into memory. offset and length select a byte range, as readChunk uses them, and
     * the default 0/0 asks DownloadContentTokenListener for the whole file.
     */
    fun downloadContent(remoteFile: RemoteFile, listener: DownloadDataListener?, task: CoroutinesAsyncTask<*, *, *>?, offset: Long = 0, length: Long = 0) {
        networkScope.launch {
            performActionWithAccessToken(DownloadContentTokenListener(listener,remoteFile,this@OneDriveRESTClient,length,offset,task))
        }
    }

    /**
     * Saves the API response bytes to the file given as argument <code>downloadedFile</code>
     *
     * @param remoteFile    remoteFile to be downloaded
     * @param size
     * @param downloadedFile    target file to save the downloaded bytes to
     * @param listener          callback listener
     */
    fun downloadContent(remoteFile: RemoteFile, size: Int, downloadedFile: File, listener: DownloadFileListener?, task: CoroutinesAsyncTask<*, *, *>?, offset: Long = 0, length: Long = 0) {
        networkScope.launch {
            performActionWithAccessToken(DownloadFileTokenListener(listener,remoteFile,this@OneDriveRESTClient,length,offset,downloadedFile,task))
        }
    }

    /**
     * Downloads the full file into a new temporary file, and only after that runs
     * processFileForFullScreenPreview on it.
     */
    override fun createFullScreenPreview(file: RemoteFile, listener: CreateFullScreenPreviewListener?, task: CoroutinesAsyncTask<*, *, *>?) {
        val tempfile = TemporaryDataManager.getTemporaryFile(".tmp")
        if (tempfile != null) {
            downloadContent(file, 0, tempfile, object : DownloadFileListener {
                override fun onFileDownloadSuccess(returnedFile: RemoteFile, statuscode: Int, message: String) {
                    // Processing happens before the caller is told, so the preview is ready when
                    // onFileDownloadSuccess arrives.
                    processFileForFullScreenPreview(returnedFile, tempfile)
                    // The caller gets back its own file object with status 0 and "success", not
                    // the returned file or the download's status.
                    listener?.onFileDownloadSuccess(file, 0, "success")
                }

                override fun onFileDownloadFailure(returnedFile: RemoteFile, statuscode: Int, message: String) {
                    listener?.onFileDownloadFailure(returnedFile, statuscode, message)
                }

                override fun onFileDownloadProgress(remoteFile: RemoteFile, transferred: Long, total: Long) {
                    listener?.onFileDownloadProgress(remoteFile, transferred, total)
                }


            }, task)
        } else {
            listener?.onFileDownloadFailure(file, -1, "Cannot create temporary file")
        }
    }

    /**
     * Reads a range of bytes from the remote file.
     *
     * @param file remote file to read bytes from
     * @param buffer output buffer to store the read bytes
     * @param position offset to start reading from
     * @param len number of bytes to read
     */
    override fun readChunk(file: RemoteFile, buffer: ByteArray, position: Long, offset: Int, len: Int): Int {
        // Blocking range read built on the in-memory downloadContent: position becomes the byte
        // offset and len the length. It returns the number of bytes delivered, or -1 when the
        // download failed or the wait was interrupted before success. The data is copied into
        // buffer starting at offset.
        var bytesRead: Int? = -1
        val latch = CountDownLatch(1)

        downloadContent(file, object : DownloadDataListener {
            override fun onDataDownloadSuccess(
                returnedFile: RemoteFile,
                data: ByteArray
            ) {
                if (data != null) {
                    bytesRead = data.size
                    data.copyInto(buffer, offset, 0, bytesRead!!)
                }
                latch.countDown()
            }

            override fun onDataDownloadFailure(returnedFile: RemoteFile, statuscode: Int, message: String) {
                latch.countDown()
            }

            override fun onDataDownloadProgress(returnedFile: RemoteFile, transferred: Long, total: Long) {

            }

        },null, position, len.toLong())

        try {
            latch.await()
        } catch (_: InterruptedException) {
        }
        return bytesRead!!
    }

    /**
     * Blocking thumbnail fetch through progressiveImageDownload with a 15728640-byte (15 × 1024 ×
     * 1024) read limit. A failure or an interrupted wait returns null.
     */
    override fun asThumbnailInputStream(file: RemoteFile, size: Size): InputStream? {
        val latch = CountDownLatch(1)
        var bitmap: Bitmap? = null
        progressiveImageDownload(file, 15728640L, null, object : ProgressiveImageDownloadListener {
            override fun onSuccess(thumbnail: Bitmap) {
                bitmap = thumbnail
                latch.countDown()
            }

            override fun onFailure(errorcode: Int, message: String) {
                latch.countDown()
            }
        })
        try {
            latch.await()
        } catch (_: InterruptedException) {
        }
        return bitmap?.toInputStream()
    }

    /**
     * Looks up fileName inside path through FileInfoAccessTokenListener and reports to listener.
     */
    override fun fileInfo(fileName: String, path: String, listener: FileInfoListener) {
        networkScope.launch {
            performActionWithAccessToken(FileInfoAccessTokenListener(listener,this@OneDriveRESTClient,path,fileName))
        }
    }

    /**
     * Shared by progressiveImageDownload and readExifThumbnail: thumbnailFileDownload writes the
     * service's thumbnail for file into targetFile and reports to listener.
     */
    private fun thumbnailForFile(file: RemoteFile, targetFile: File?, task: CoroutinesAsyncTask<*, *, *>?,
                                 listener: ThumbnailFileListener?) {

        networkScope.launch {
            thumbnailFileDownload(task,listener,this@OneDriveRESTClient,targetFile,file)
        }
    }

    /**
     * Saves the API response bytes to the file given as argument <code>downloadedFile</code>
     *
     * @param remoteFile    remoteFile to be downloaded
     * @param downloadedFile    target file to save the downloaded bytes to
     * @param listener          callback listener
     */
    fun downloadThumbnail(remoteFile: RemoteFile, downloadedFile: File, listener: DownloadFileListener?, task: CoroutinesAsyncTask<*, *, *>?) {
        // Stores the service-side thumbnail for remoteFile in downloadedFile through
        // OneDriveRESTClientDownloadThumbnailAction.
        networkScope.launch {
            performActionWithAccessToken(OneDriveRESTClientDownloadThumbnailAction(listener,remoteFile,task,this@OneDriveRESTClient,downloadedFile))
        }
    }

    /**
     * Produces a preview bitmap in one of three ways. With client-side encryption, videos use
     * retrieveVideoThumbnail and images are read in chunks and fed to the progressive decoder.
     * Without encryption, the service's own thumbnail is downloaded to a temporary file. Failure
     * codes are 2 (no video thumbnail), 4 (a chunk read returned nothing), -1 (no temporary file)
     * and 3 (no configuration).
     */
    override fun progressiveImageDownload(file: RemoteFile, loadLimit: Long, task: CoroutinesAsyncTask<*, *, *>?,
                                          listener: ProgressiveImageDownloadListener) {
        // Without a service configuration no encryption decision can be made, so the call fails
        // with code 3.
        if (serviceConfiguration != null) {
            // With client-side encryption the service cannot build thumbnails from the encrypted
            // content, so the bytes have to be read and decoded on the device.
            if (usesClientSideEncryption(serviceConfiguration!!)) {
                if (file.isVideo()) {
                    // we cannot read the first 500x500 pixels of a video so we will just request a thumbnail
                    val bitmap = retrieveVideoThumbnail(file, task)
                    if (bitmap != null) {
                        // we can report the retrieved thumbnail
                        listener.onSuccess(bitmap)
                        return
                    }
                    // the thumbnail retrieval failed so we can report that like the case we could not read the file
                    listener.onFailure(2, "no progressive image found")
                    return
                }
                // Chunk size of 1048576 bytes (1 MiB) per readChunk call, reused as the read
                // buffer.
                val reporting = 1048576
                val byteArrayOutputStream = ByteArray(reporting)
                // The collected data is capped at 15728640 bytes. Example: a 3,000,000-byte file
                // gets a 3,000,000-byte array and needs at most three reads, at positions 0,
                // 1048576 and 2097152, the last returning 902848 bytes.
                val imageData = ByteArray(Math.min(file.length, 15728640L).toInt())
                var totalRead: Long = 0
                var needsMoreData = true
                while (needsMoreData) {
                    // Each read starts at totalRead, so the chunks arrive in order and are
                    // appended without gaps.
                    val read = readChunk(file, byteArrayOutputStream, totalRead, 0, reporting).toLong()
                    // A failed or empty read ends the loop with code 4. readChunk gives -1 on
                    // failure, which this check also catches.
                    if (read <= 0L) {
                        // no more bytes read but we still need more for a full progressive image
                        listener.onFailure(4, "0 bytes read")
                        return
                    }
                    byteArrayOutputStream.copyInto(imageData, totalRead.toInt(), 0, read.toInt())
                    totalRead += read
                    // After each chunk the decoder gets only the bytes read so far (copyOfRange up
                    // to totalRead) and returns whether it needs more. The loop stops as soon as
                    // it returns false, and the listener is then served through
                    // progressiveThumbnailListener.
                    needsMoreData = BitmapUtil.continueGeneratingProgressiveThumbnailForRemoteFile(file, imageData.copyOfRange(0, totalRead.toInt()), 500, false, 15728640L, serviceConfiguration!!, progressiveThumbnailListener(listener))
                }
            } else {
                // The temporary file is owned by thumbnailProgressListener, which receives it
                // together with the caller's listener.
                val temporaryFile = TemporaryDataManager.getTemporaryFile(".tmp")
                if (temporaryFile != null) {
                    thumbnailForFile(file, temporaryFile, null, thumbnailProgressListener(temporaryFile, listener))
                } else {
                    // reporting an error about no temporary file
                    listener.onFailure(-1, "Cannot create temporary file")
                }
            }
        } else {
            // reporting an error about no service configuration
            listener.onFailure(3, "no service configuration found")
        }
    }

    /**
     * Blocking: downloads the service thumbnail to a temporary file, waits for readExifListener to
     * release the latch, then decodes it at size 500. Failures are recorded on the file: state 2
     * means decoding threw, state 3 means no file was found or none could be created. In both
     * cases null is returned.
     */
    override fun readExifThumbnail(file: RemoteFile, task: CoroutinesAsyncTask<*, *, *>?): Bitmap? {
        val INT_THUMB_SIZE = 500
        // we need to validate whether the current task should be cancelled
        if (task != null) {
            // A cancelled task returns null before any download starts, and no thumbnail state is
            // set.
            if (task.isCancelled()) {
                return null
            }
        }
        var bitmap: Bitmap? = null
        // If no temporary file can be made, a null target is still passed to thumbnailForFile, and
        // the null check below then records state 3.
        val target = TemporaryDataManager.getTemporaryFile("jpg")
        val latch = CountDownLatch(1)
        thumbnailForFile(file, target, task, readExifListener(latch))
        try {
            latch.await()
        } catch (_: InterruptedException) {
        }
        if (target != null) {
            if (target.exists()) {
                try {
                    // The temporary file is deleted only after a successful decode.
                    bitmap = BitmapUtil.decodeFile(target, INT_THUMB_SIZE, false)
                    target.delete()
                } catch (e: Exception) {
                    // unknown error handling thumbnail
                    file.thumbnailCreationState = 2
                }
            } else {
                // we did download an image but it was not found
                file.thumbnailCreationState = 3
            }
        } else {
            // we could not download an image as there was no target file
            file.thumbnailCreationState = 3
        }
        return bitmap
    }

    /**
     * Starts the upload itself once the target folder is known. It creates an upload session in
     * folderId and then sends the first range (part 0) to the returned uploadUrl. exists and
     * foundId come from an earlier existence check and are passed on to
     * UploadFileDispatchListener, which handles the finished upload.
     */
    fun _uploadFileToFolder(mediaFile: MediaFile, fn: String, folderId: String, fileLen: Long,
                            exists: Boolean, foundId: String,
                            folders: ArrayList<String>,
                            creationDate: Date,
                            listener: UploadFileListener?,
                            changeListener: ProgressRequestEntity.UploadListener?,
                            sendListener: SendListener?) {
        var filename = fn

        sendListener?.onHideAdditionalInformation()

        // rename the file when a file with the same name already exists
        if (exists) {
            // A name clash is avoided by prefixing the current time in milliseconds: "IMG_1.jpg"
            // becomes "<millis>.IMG_1.jpg". The original name fn is still passed on alongside
            // uploadFilename.
            filename = "${Calendar.getInstance().timeInMillis}.$filename"
        }

        val uploadFilename = filename

        createUploadSession(folderId,filename,object : JSONObjectResponseListener {
            override fun onJSONObjectResponseSuccess(response: JSONObject) {
                // Stored on the client so cancel() can delete this session. A missing field gives
                // "", which differs from the null that uploadRangeWithUrl checks for.
                _uploadUrl = response.optString("uploadUrl")
                uploadRangeWithUrl(mediaFile, fileLen, fn, folderId,
                    _uploadUrl, 0, creationDate, UploadFileDispatchListener(creationDate,exists,this@OneDriveRESTClient,foundId,fn,listener,uploadFilename), changeListener, sendListener)
            }

            override fun onJSONObjectResponseFailure(errorcode: Int, error: String) {

                Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + String.format(
                    "Error %1\$d creating a file upload session: %2\$s", errorcode,
                    error
                ))

                // Clearing the URL keeps a later cancel() from trying to delete a session that was
                // never created.
                _uploadUrl = null
                listener?.onFileUploadFailure(mediaFile, errorcode, error)
            }

        })
    }

    /**
     * Creates any missing folders below localpath first, then continues through
     * UploadFolderCreateListener, which holds everything needed to call _uploadFileToFolder. When
     * serviceConfiguration is null nothing is started and no listener is called.
     */
    fun uploadFileToFolder(mediaFile: MediaFile, fn: String, localpath: String,
                           folders: ArrayList<String>,
                           creationDate: Date, listener: UploadFileListener?,
                           changeListener: ProgressRequestEntity.UploadListener?,
                           sendListener: SendListener?) {
        // The "create folders" note is shown only when folders actually need creating.
        // _uploadFileToFolder hides it again when the upload starts.
        if (folders.size > 0 && sendListener != null) {
            val additionalMessage = PhotoSyncApp.appContext.resources.getString(R.string.create_folders)
            sendListener.onShowAdditionalInformation(additionalMessage)
        }

        val config = serviceConfiguration
        if (config != null) {
            createFolders(localpath, folders,
                UploadFolderCreateListener(sendListener,mediaFile,config,this,localpath,fn,folders,creationDate,listener,changeListener))
        }
    }

    /**
     * Uploads a range to the URL given as an argument
     *
     * @param mediaFile
     * @param fileLen
     * @param fn
     * @param part
     * @param listener
     * @param changeListener
     * @param sendListener
     */
    fun uploadRangeWithUrl(mediaFile: MediaFile, fileLen: Long, fn: String, localpath: String,
                           uploadUrl: String?, part: Int, creationDate: Date, listener: UploadFileListener?,
                           changeListener: ProgressRequestEntity.UploadListener?,
                           sendListener: SendListener?) {
        // Each range call resets both cancel flags. A cancel that happened before this call
        // therefore does not stop the next range.
        _cancel = false
        _canceledUpload = false
        // With no session URL the call returns without notifying any listener.
        if (uploadUrl == null) {
            return
        }
        // The folder path is normalized here so the chunk listener never receives null, "" or "/".
        val path = fixLocalPath(localpath)
        networkScope.launch {
            performActionWithAccessToken(ChunkUploadActionListener(listener,mediaFile,part,fileLen,this@OneDriveRESTClient,uploadUrl,changeListener,fn,path,creationDate,sendListener))
        }
    }

    /**
     * Creates an empty file in the given localpath with the name filename
     *
     * @param localpath
     * @param filename
     * @param listener
     */
    fun createEmptyFile(localpath: String?, filename: String,
                        listener: JSONObjectResponseListener?) {
        // Normalizes the path before CreateEmptyFileTokenListener builds the request, so null, ""
        // or "/" create the file in the root.
        val path = fixLocalPath(localpath)
        networkScope.launch {
            performActionWithAccessToken(CreateEmptyFileTokenListener(listener,this@OneDriveRESTClient,path,filename))
        }
    }

    /**
     * Creates an upload session in the given localpath with the name filename
     *
     * @param localpath
     * @param filename
     * @param listener
     */
    fun createUploadSession(localpath: String?, filename: String?, listener: JSONObjectResponseListener?) {

        // The session is created for the normalized path. Its response carries the uploadUrl that
        // _uploadFileToFolder reads.
        val path = fixLocalPath(localpath)
        networkScope.launch {
            performActionWithAccessToken(CreateUploadSessionTokenListener(listener,this@OneDriveRESTClient,path,filename))
        }
    }

    /**
     * Read by cancel(), which cancels it if present. Both sides use this field with no
     * synchronization.
     */
    internal var uploadCall: Call? = null

    /**
     * The flag is set on the caller's thread at once. Cancelling the call, marking the upload as
     * cancelled and deleting the session happen on a background thread, so they finish after
     * cancel() returns.
     */
    override fun cancel() {
        _cancel = true
        Thread(Runnable {
            if (uploadCall != null)
                uploadCall!!.cancel()
            _canceledUpload = true
            _cancel = false
            // Copied to a local value so the null check and the decision to delete use one
            // consistent read of the shared field.
            val _uploadURL = _uploadUrl
            if (_uploadURL != null) {
                deleteUploadSession(EmptyJsonListener())
            }
        }).start()
    }

    override fun deleteRemoteFile(file: RemoteFile, listener: DeleteFileListener?) {

    }

    override fun disconnect() {

    }

    /**
     * Process-wide holder for the single shared client, plus endpoint constants and preference
     * keys.
     */
    companion object {
        /**
         * No synchronization: concurrent first calls to getInstance may each create a client, and
         * the last assignment wins.
         */
        private var _client: OneDriveRESTClient? = null

        /**
         * Only one client exists per process. New settings are applied to it only when they differ
         * from its current configuration. A client created without settings keeps a null
         * configuration until settings are passed.
         */
        fun getInstance(settings: ServiceConfiguration?): OneDriveRESTClient {
            if (_client == null) {
                _client = if (settings != null) {
                    OneDriveRESTClient(settings)
                } else {
                    OneDriveRESTClient()
                }
            } else {
                if (settings != null) {
                    if (_client != null) {
                        // Settings are compared with ServiceConfiguration's equals. Equal settings
                        // leave the existing auth request and cached services untouched.
                        if (_client!!.serviceConfiguration != settings) {
                            _client!!.initWithSettings(settings)
                        }
                    }
                }
            }
            if (_client != null) {
                return _client as OneDriveRESTClient
            }
            return OneDriveRESTClient()
        }

        /**
         * Returns the shared client, creating an unconfigured one (null serviceConfiguration, no
         * encryptor) if none exists yet.
         */
        fun getInstance(): OneDriveRESTClient {
            if (_client != null) {
                return _client as OneDriveRESTClient
            } else {
                _client = OneDriveRESTClient()
            }
            return _client as OneDriveRESTClient
        }

        val TAG = OneDriveRESTClient::class.java.simpleName

        /**
         * Graph hosts per national cloud, selected by getGraphHost. The US entry holds the same
         * host name as the global one.
         */
        const val API_URL_GRAPH_HOST = "graph.microsoft.com"
        const val API_URL_GRAPH_HOST_CN = "microsoftgraph.chinacloudapi.cn"
        const val API_URL_GRAPH_HOST_DE = "graph.microsoft.de"
        const val API_URL_GRAPH_HOST_US = "graph.microsoft.com"
        const val API_URL_GRAPH_PATH = "v1.0"
        /**
         * Token endpoints per cloud, selected by authorizationCodeForToken. The global one also
         * backs the AppAuth configuration.
         */
        const val API_URL_TOKEN = "https://login.microsoftonline.com/common/oauth2/v2.0/token"
        const val API_URL_TOKEN_CN = "https://login.chinacloudapi.cn/common/oauth2/v2.0/token"
        const val API_URL_TOKEN_DE = "https://login.microsoftonline.de/common/oauth2/v2.0/token"
        const val API_URL_TOKEN_US = "https://login-us.microsoftonline.com/common/oauth2/v2.0/token"
        /**
         * Redirect URI for every cloud and for logout. It has to match what the authorization
         * request sends.
         */
        const val API_URL_REDIRECT_MSGRAPH = "photosync://onedrive/msgraph"
        const val TYPE_ADAL = "adal"
        const val TYPE_MSA = "msa"
        const val PROPERTY_ACCESS_TOKEN = "access_token"
        const val PROPERTY_ACCOUNT_TYPE = "account_type"
        const val PROPERTY_LOGIN_NAME = "login_name"
        const val PROPERTY_LOGIN_TYPE = "login_type"
        const val PROPERTY_NATIONAL_CLOUD = "national_cloud"
        const val PROPERTY_REFRESH_TOKEN = "refresh_token"
        const val PROPERTY_EXPIRES = "expires"
        const val PROPERTY_MYSITE = "mySite"
        const val FILECHECK_FOUNDID = "id"
        const val ONEDRIVE_ROOT = "rootDirectory"
        const val ONEDRIVE_TARGETFOLDER_NAME = "targetFolderName"

        private const val EXPAND_OPTIONS_FOR_CHILDREN_AND_THUMBNAILS_LIMITED = "children,thumbnails"

        @Suppress("unused")
        private const val EXPAND_OPTIONS_FOR_CHILDREN_AND_THUMBNAILS =
            "children(expand=thumbnails),thumbnails"

        @Suppress("unused")
        const val STATUS_CODE_REAUTHORIZE = 401

        fun getTenant(): String {
            val login_name =
                PhotoSyncPrefs.getStringPreference(
                    PROPERTY_LOGIN_NAME, ""
                )
            val p = Pattern.compile(".*?@(.+?)\\.")
            val m = p.matcher(login_name)
            if (m.find()) return m.group(1)
            return ""
        }
    }

}
