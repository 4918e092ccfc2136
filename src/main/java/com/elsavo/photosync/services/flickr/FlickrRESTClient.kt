/*
 * Connects the sync framework to Flickr: OAuth 1.0a sign-in, listing the photostream and
 * photosets, uploading, deleting, and downloading originals and thumbnails. Each remote call
 * builds a scribejava OAuthRequest, signs it with the stored access token, and then sends its
 * complete URL and Authorization header as an OkHttp POST that is enqueued with a callback object.
 * The synchronous entry points (directory loading, download URLs, chunk reads and thumbnails) wrap
 * these asynchronous calls in a CountDownLatch and block the calling thread until the callback or
 * listener fires. Tokens, user names and user choices are kept as preferences of the current
 * ServiceConfiguration. Sign-in needs a fixed call order: getAuthorizationUrl or authorizationUrl
 * first, because they create the OAuth service and request token that getAccessToken consumes.
 * getInstance hands out one shared client.
 */
package com.elsavo.photosync.services.flickr

import android.graphics.Bitmap
import android.util.Size
import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import com.github.scribejava.apis.FlickrApi
import com.github.scribejava.core.builder.ServiceBuilder
import com.github.scribejava.core.model.OAuth1AccessToken
import com.github.scribejava.core.model.OAuth1RequestToken
import com.github.scribejava.core.model.OAuthRequest
import com.github.scribejava.core.model.Verb
import com.github.scribejava.core.oauth.OAuth10aService
import com.elsavo.background.CoroutinesAsyncTask
import com.elsavo.extensions.resourceTranslation
import com.elsavo.httptools.TransferProgressRequestBody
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
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.CountDownLatch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.apache.log4j.Logger
import org.jasypt.util.text.BasicTextEncryptor

/**
 * Most state here is per instance, but callers normally get the single instance kept by
 * getInstance, so token caches, the cancel flag and the upload call are shared by every user of
 * that instance.
 */
class FlickrRESTClient : AbstractPhotoSyncTransferClient {
    /**
     * Set by cancel() and cleared by reset(). It is read only in the upload failure callback,
     * where it keeps failures caused by a deliberate cancel from being reported.
     */
    private var _cancel = false
    /**
     * Holds the most recent upload call. Each upload overwrites it, so cancel() can reach only the
     * latest upload.
     */
    private var uploadCall: Call? = null
    /**
     * Lazily built cache for the accessToken getter. getAccessToken sets it back to null after
     * saving new credentials, so the next read rebuilds it from the new preferences.
     */
    private var _accessToken : OAuth1AccessToken? = null
    /**
     * Stored when an authorization URL is built and used later by getAccessToken to exchange the
     * verifier. It belongs to the service instance that was current at that moment.
     */
    private var requestToken: OAuth1RequestToken? = null
    /**
     * Created once in initWithSettings. Until then it is null and apiKey and apiSecret fall back
     * to an empty string.
     */
    private var textEncryptor: BasicTextEncryptor? = null

    private var lastpct = 0.0

    /**
     * Evaluated on every read, with no caching. The elvis return covers an encryptor that has not
     * been created yet.
     */
    val apiKey: String
        get() {
            val apikey = textEncryptor?.decrypt("") ?: return ""
            return apikey
        }
    val apiSecret: String
        get() {
            val apikeysecret = textEncryptor?.decrypt("") ?: return ""
            return apikeysecret
        }

    /**
     * Built on first read from three stored preferences (token, secret, raw response) and then
     * cached. The !! cannot fail because the field was assigned just before, unless another thread
     * reset it in between.
     */
    protected val accessToken: OAuth1AccessToken
        get() {
            if (_accessToken == null) {
                _accessToken = OAuth1AccessToken(accessTokenString, accessTokenSecret, accessTokenRawResponse)
            }
            return _accessToken!!
        }

    private var _oauthService : OAuth10aService? = null
    /**
     * Creates the service on first use with the app's custom-scheme callback. Both
     * authorization-URL methods replace _oauthService with a fresh instance, so this getter
     * returns whichever instance was built most recently.
     */
    protected val oAuthService : OAuth10aService?
        get() {
            if (_oauthService == null) {
                _oauthService = ServiceBuilder().apiKey(apiKey).apiSecret(apiSecret).callback("photosync://flickr_auth").build(FlickrApi.instance())
            }
            return _oauthService
        }

    /**
     * Like the properties below it, this reads the preference on every access, so a value saved by
     * getAccessToken is visible at once.
     */
    protected val accessTokenString: String?
        get() = getStringPreference(PROPERTY_ACCESS_TOKEN)

    protected val accessTokenSecret: String?
        get() = getStringPreference(PROPERTY_ACCESS_SECRET)

    protected val accessTokenRawResponse: String?
        get() = getStringPreference(PROPERTY_ACCESS_RAW)


    val displayName: String?
        get() = getStringPreference(PROPERTY_DISPLAY_NAME)

    val userId: String?
        get() = getStringPreference(PROPERTY_DISPLAY_USERID)

    /**
     * Defaults to the "yourself" level. With that level the three isPrivacyLevel flags are all
     * false, so an upload sends is_public, is_family and is_friends all as "0".
     */
    val privacyLevel: String?
        get() = getStringPreference(PROPERTY_PRIVACY_LEVEL, PRIVACY_LEVEL_YOURSELF)

    /**
     * Falls back to the localized photostream name when no target set title has been stored.
     */
    val targetFolderName: String?
        get() = getStringPreference(PROPERTY_TARGETFOLDER_NAME, PhotoSyncApp.appContext.resources.getString(R.string.flickr_photostream))

    /**
     * Stores the title and marks the target folder as "0", the id for a set that does not exist
     * yet. loadDirectoryForPage lists "0" as a pseudo-entry, and an upload into "0" creates the
     * set with the uploaded photo as its primary photo. saveSettings then persists the change.
     */
    fun createNewUploadFolder(title: String) {
        setPreference(PROPERTY_TARGETFOLDER_NAME, title)
        serviceConfiguration!!.targetFolder = "0"
        saveSettings()
    }

    val isPrivacyLevelPublic: Boolean
        get() = privacyLevel == PRIVACY_LEVEL_EVERYONE

    /**
     * The combined friends-and-family level counts as family here and also as friends below. For
     * example, privacy_friends_family leads to is_family=1 and is_friends=1 on upload.
     */
    val isPrivacyLevelFamily: Boolean
        get() = privacyLevel == PRIVACY_LEVEL_FAMILY || privacyLevel == PRIVACY_LEVEL_FRIENDS_FAMILY

    val isPrivacyLevelFriends: Boolean
        get() = privacyLevel == PRIVACY_LEVEL_FRIENDS || privacyLevel == PRIVACY_LEVEL_FRIENDS_FAMILY

    /**
     * The callback interfaces below all report failures with a numeric status. Failures detected
     * locally, rather than by an HTTP status, use -1.
     */
    interface OAuthAuthorizationListener {
        fun onReceivedAuthorizationURL(authorizationURL: String)
        fun onReceiveAuthrorizationURLFailed(statusCode: Int, errorInfo: String)
    }

    interface OAuthAccessTokenListener {
        fun onReceivedAccessToken()
        fun onReceivedAccessTokenFailed(statusCode: Int, errorInfo: String)
    }

    interface GetOriginalListener {
        fun onGetOriginalSuccess(originalURL: String?)
        fun onGetOriginalFailure(statusCode: Int, errorInfo: String?)
    }

    interface CreateFolderListener {
        fun onCreateFolderSuccess(folderId: String)
        fun onCreateFolderFailure(statusCode: Int, statusText: String)
    }

    interface LoadDirectoryListener {
        fun onLoadDirectorySuccess(files: ArrayList<FlickrFile>)
        fun onLoadDirectoryFailure(statusCode: Int, errorInfo: String)
    }

    interface AddPhotoListener {
        fun onAddPhotoSuccess()
        fun onAddPhotoFailure(statusCode: Int, statusText: String)
    }

    interface UserIDListener {
        fun onSuccess(obj: UserResult)
        fun onFailure(statusCode: Int, statusText: String)
    }

    interface CompleteAuthenticationListener {
        fun onCompleteAuthenticationSuccess()
        fun onCompleteAuthenticationFailure(statusCode: Int, statusText: String?)
    }

    interface GetPhotosListener {
        fun onSuccess(obj: GetPhotosResult)
        fun onFailure(statusCode: Int, statusText: String)
    }

    interface VideoSetLocationListener {
        fun onSuccess()
        fun onFailure(statusCode: Int, statusText: String)
    }

    interface VideoSetDateListener {
        fun onSuccess()
        fun onFailure(statusCode: Int, statusText: String)
    }

    interface PhotosetInfoListener {
        fun onPhotosetInfoSuccess(photosetInfo: PhotosetInfo?)
        fun onPhotosetInfoFailure(statusCode: Int, statusText: String)
    }

    interface UploadStatusListener {
        fun onUploadStatusSuccess(uploadstatus: FlickrUploadStatus)
        fun onUploadStatusFailure(statusCode: Int, statusText: String?)
    }

    /**
     * Leaves serviceConfiguration and textEncryptor unset. getInstance(null) takes this path, and
     * a later getInstance with settings completes the setup.
     */
    constructor() : super() {
    }

    /**
     * Clears the cancel flag so that the next upload reports its failures again.
     */
    override fun reset() {
        _cancel = false
    }

    /**
     * May be called again on the shared instance with new settings. The configuration is replaced
     * each time, but the encryptor is created only once.
     */
    protected fun initWithSettings(settings: ServiceConfiguration) {
        serviceConfiguration = settings

        if (textEncryptor == null) {
            textEncryptor = BasicTextEncryptor()
            textEncryptor!!.setPassword("FlickrAPI")
        }
    }

    constructor(settings: ServiceConfiguration) : super(settings) {
        initWithSettings(settings)
    }

    /**
     * Runs on a new thread because fetching the request token is a network round trip. It rebuilds
     * the service, keeps the request token for getAccessToken, and appends perms=delete so the
     * granted token also permits flickr.photos.delete. The listener is called on that background
     * thread.
     */
    fun getAuthorizationUrl(listener: OAuthAuthorizationListener?) {
        Thread {
            try {
                _oauthService = ServiceBuilder().apiKey(apiKey).apiSecret(apiSecret).callback("photosync://flickr_auth").build(FlickrApi.instance())
                if (_oauthService != null) {
                    requestToken = _oauthService!!.requestToken
                    listener?.onReceivedAuthorizationURL(_oauthService!!.getAuthorizationUrl(requestToken) + "&perms=delete")
                }
            } catch (e: Exception) {
                // Exceptions without a message still give the listener a readable error text.
                var errorInfo = e.message
                if (errorInfo == null) {
                    errorInfo = "Cannot create authorization URL"
                }
                Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + errorInfo)
                listener?.onReceiveAuthrorizationURLFailed(-1, errorInfo)
            }
        }.start()
    }

    /**
     * Blocking version of getAuthorizationUrl that runs on the caller's thread. It has the same
     * side effects on _oauthService and requestToken, and returns null if any step throws.
     */
    val authorizationUrl: String?
        get() {
            var url: String? = null
            try {
                _oauthService = ServiceBuilder().apiKey(apiKey).apiSecret(apiSecret).callback("photosync://flickr_auth").build(FlickrApi.instance())
                if (_oauthService != null) {
                    requestToken = _oauthService!!.requestToken
                    url = _oauthService!!.getAuthorizationUrl(requestToken) + "&perms=delete"
                }
            } catch (e: Exception) {
                // Nothing to do in this case.
            }
            return url
        }

    /**
     * Works on a new thread. It exchanges the verifier for an access token using the request token
     * and service from an earlier authorization-URL call, saves the token, secret, raw response
     * and user name, marks the configuration as configured, and then chains getUserId. The chained
     * call's listener completes the flow, which is why a successful run returns before the failure
     * report at the end.
     */
    fun getAccessToken(verifyer: String?, listener: OAuthAccessTokenListener?) {
        Thread {
            var errorInfoo = "Cannot receive access token"

            try {
                if (verifyer == null) {
                    listener?.onReceivedAccessTokenFailed(-1, "Cannot receive access token")
                    return@Thread
                }

                val accessToken = _oauthService!!.getAccessToken(requestToken, verifyer)

                if (accessToken == null) {
                    listener?.onReceivedAccessTokenFailed(-1, "Cannot receive access token")
                    return@Thread
                }

                // Clears the cached token so the accessToken getter rebuilds it from the
                // preferences written below, which getUserId then uses for signing.
                _accessToken = null
                setPreference(PROPERTY_ACCESS_TOKEN, accessToken.token)
                setPreference(PROPERTY_ACCESS_SECRET, accessToken.tokenSecret)
                setPreference(PROPERTY_ACCESS_RAW, accessToken.rawResponse)

                // The raw response is form-encoded. For example, "oauth_token=a&username=J%20D"
                // yields username "J D". A piece that does not split into exactly two parts, such
                // as "x=1=2", is skipped.
                var parameters = accessToken.rawResponse.split("&".toRegex()).toTypedArray()
                val keyValues = HashMap<String, String>()
                for (p in parameters) {
                    val kv = p.split("=".toRegex()).toTypedArray()
                    if (2 == kv.size) {
                        keyValues[kv[0]] = URLDecoder.decode(kv[1], "UTF-8")
                    }
                }

                val displayname = keyValues["username"]
                setPreference(PROPERTY_DISPLAY_NAME, displayname ?: "")

                serviceConfiguration!!.isConfigured = true

                // If the response had no username, the !! throws inside the try. Control then
                // reaches the catch below and the listener's failure callback.
                getUserId(displayname!!, userIdListener(listener,  this@FlickrRESTClient))
                return@Thread

            } catch (e: Exception) {
                // Uses the exception text when one exists and otherwise keeps the default message.
                errorInfoo = if (e.message != null) e.message!! else errorInfoo
            }
            Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + errorInfoo)
            listener?.onReceivedAccessTokenFailed(-1, errorInfoo)
        }.start()


    }

    /**
     * Looks up the account with flickr.people.findByUsername. The reply is handled by
     * GetUserIdCallback, which receives both the listener and this client.
     */
    fun getUserId(username: String, listener: UserIDListener) {
        val request = OAuthRequest(Verb.POST, PROTECTED_RESOURCE_URL, _oauthService)
        request.addQuerystringParameter("format", "json")
        request.addQuerystringParameter("nojsoncallback", "1")
        request.addQuerystringParameter("username", username)
        request.addQuerystringParameter("method", "flickr.people.findByUsername")
        oAuthService?.signRequest(accessToken, request)

        val client = newClient()
        // The signed OAuthRequest is used only to produce the final URL with its query parameters
        // and the Authorization header. The request is actually sent by OkHttp, with an empty
        // body.
        var body: RequestBody = "".toRequestBody("application/json".toMediaType())
        // signRequest places the OAuth signature in the Authorization header that is copied here,
        // so the POST authenticates without a body.
        var httprequest = Request.Builder().url(request.completeUrl.toHttpUrl()).post(body).header("Authorization", request.headers["Authorization"]!!).build()
        client.newCall(httprequest).enqueue(GetUserIdCallback(listener, this));
    }

    /**
     * Requests a single photo (per_page 1) because the root listing needs only the stream's total
     * count and one photo to use as its cover thumbnail.
     */
    fun getPhotoStreamInfo(listener: GetPhotosListener) {
        val request = OAuthRequest(Verb.POST, PROTECTED_RESOURCE_URL, _oauthService)
        request.addQuerystringParameter("format", "json")
        request.addQuerystringParameter("nojsoncallback", "1")
        request.addQuerystringParameter("user_id", userId)
        request.addQuerystringParameter("extras", "date_upload, date_taken, owner_name, geo, tags, media")
        request.addQuerystringParameter("per_page", "1")
        request.addQuerystringParameter("method", "flickr.people.getPhotos")
        oAuthService?.signRequest(accessToken, request)

        val client = newClient()
        val body: RequestBody = byteArrayOf().toRequestBody("application/json".toMediaType())
        val httprequest = Request.Builder().url(request.completeUrl.toHttpUrl()).post(body).header("Authorization", request.headers["Authorization"]!!).build()
        client.newCall(httprequest).enqueue(GetPhotoStreamInfoCallback(listener, this));
    }

    protected fun setLocationForVideo(photo_id: String, lat: Double, lon: Double, listener: VideoSetLocationListener?) {
        val request = OAuthRequest(Verb.POST, PROTECTED_RESOURCE_URL, _oauthService)
        request.addQuerystringParameter("format", "json")
        request.addQuerystringParameter("nojsoncallback", "1")
        // Called after a video upload whose coordinates are non-zero. The upload callback waits on
        // a latch until this request's listener fires.
        request.addQuerystringParameter("lat", java.lang.String.format("", lat))
        request.addQuerystringParameter("lon", java.lang.String.format("", lon))
        request.addQuerystringParameter("photo_id", photo_id)
        request.addQuerystringParameter("method", "flickr.photos.geo.setLocation")
        oAuthService!!.signRequest(accessToken, request)

        val client = newClient()
        val body: RequestBody = byteArrayOf().toRequestBody("application/json".toMediaType())
        val httprequest = Request.Builder().url(request.completeUrl.toHttpUrl()).post(body).header("Authorization", request.headers["Authorization"]!!).build()
        client.newCall(httprequest).enqueue(SetLocationForVideoCallback(listener, this));
    }

    /**
     * Formats the date in Locale.US with the device's default time zone. For example, 3 March 2021
     * at 14:05:09 local time is sent as "2021-03-03 14:05:09".
     */
    protected fun setDateForVideo(photo_id: String, taken: Date, listener: VideoSetDateListener?) {
        val request = OAuthRequest(Verb.POST, PROTECTED_RESOURCE_URL, _oauthService)
        request.addQuerystringParameter("format", "json")
        request.addQuerystringParameter("nojsoncallback", "1")
        request.addQuerystringParameter("date_taken", SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(taken))
        request.addQuerystringParameter("photo_id", photo_id)
        request.addQuerystringParameter("method", "flickr.photos.setDates")
        oAuthService!!.signRequest(accessToken, request)

        val client = newClient()
        val body: RequestBody = byteArrayOf().toRequestBody("application/json".toMediaType())
        val httprequest = Request.Builder().url(request.completeUrl.toHttpUrl()).post(body).header("Authorization", request.headers["Authorization"]!!).build()
        client.newCall(httprequest).enqueue(SetDateForVideoCallback(listener, this));
    }

    /**
     * The ids "0", "-1" and "-99", and an empty id, are pseudo-folders in this client ("0" is the
     * set not created yet and "-1" is the photostream). They succeed immediately with null and no
     * network call.
     */
    fun photosetInfo(photoset_id: String, listener: PhotosetInfoListener?) {
        if (photoset_id == "0" || photoset_id == "-1" || photoset_id == "-99" || photoset_id.count() == 0)  {
            listener?.onPhotosetInfoSuccess(null)
            return
        }

        val request = OAuthRequest(Verb.POST, PROTECTED_RESOURCE_URL, _oauthService)
        request.addQuerystringParameter("format", "json")
        request.addQuerystringParameter("nojsoncallback", "1")
        request.addQuerystringParameter("user_id", userId)
        request.addQuerystringParameter("photoset_id", photoset_id)
        request.addQuerystringParameter("method", "flickr.photosets.getInfo")
        oAuthService!!.signRequest(accessToken, request)

        val client = newClient()
        val body: RequestBody = byteArrayOf().toRequestBody("application/json".toMediaType())
        val httprequest = Request.Builder().url(request.completeUrl.toHttpUrl()).post(body).header("Authorization", request.headers["Authorization"]!!).build()
        client.newCall(httprequest).enqueue(PhotosetInfoCallback(listener, this));
    }

    /**
     * Flickr requires a primary photo to create a set, which is why the upload flow calls this
     * only after it has a new photo id.
     */
    fun createPhotoset(title: String, primary_photo_id: String, listener: CreateFolderListener?) {
        val request = OAuthRequest(Verb.POST, PROTECTED_RESOURCE_URL, _oauthService)
        request.addQuerystringParameter("format", "json")
        request.addQuerystringParameter("nojsoncallback", "1")
        request.addQuerystringParameter("title", title)
        request.addQuerystringParameter("primary_photo_id", primary_photo_id)
        request.addQuerystringParameter("method", "flickr.photosets.create")
        oAuthService!!.signRequest(accessToken, request)

        val client = newClient()
        val body: RequestBody = byteArrayOf().toRequestBody("application/json".toMediaType())
        val httprequest = Request.Builder().url(request.completeUrl.toHttpUrl()).post(body).header("Authorization", request.headers["Authorization"]!!).build()
        client.newCall(httprequest).enqueue(createPhotosetCallback(listener, this));
    }

    /**
     * Reads the photo id from file.fullpath and asks flickr.photos.getSizes for the available
     * renditions. GetOriginalCallback also receives the file.
     */
    fun getOriginal(file: RemoteFile, listener: GetOriginalListener?) {
        val request = OAuthRequest(Verb.POST, PROTECTED_RESOURCE_URL, _oauthService)
        request.addQuerystringParameter("format", "json")
        request.addQuerystringParameter("nojsoncallback", "1")
        request.addQuerystringParameter("photo_id", file.fullpath)
        request.addQuerystringParameter("method", "flickr.photos.getSizes")
        oAuthService!!.signRequest(accessToken, request)

        val client = newClient()
        val body: RequestBody = byteArrayOf().toRequestBody("application/json".toMediaType())
        val httprequest = Request.Builder().url(request.completeUrl.toHttpUrl()).post(body).header("Authorization", request.headers["Authorization"]!!).build()
        client.newCall(httprequest).enqueue(GetOriginalCallback(listener, this, file));
    }

    /**
     * Called after an upload into an existing set, with the new photo id and the set id taken from
     * the upload path.
     */
    fun addPhotoToPhotoset(photo_id: String, photoset_id: String, listener: AddPhotoListener?) {
        val request = OAuthRequest(Verb.POST, PROTECTED_RESOURCE_URL, _oauthService)
        request.addQuerystringParameter("format", "json")
        request.addQuerystringParameter("nojsoncallback", "1")
        request.addQuerystringParameter("photo_id", photo_id)
        request.addQuerystringParameter("photoset_id", photoset_id)
        request.addQuerystringParameter("method", "flickr.photosets.addPhoto")
        oAuthService!!.signRequest(accessToken, request)

        val client = newClient()
        val body: RequestBody = byteArrayOf().toRequestBody("application/json".toMediaType())
        val httprequest = Request.Builder().url(request.completeUrl.toHttpUrl()).post(body).header("Authorization", request.headers["Authorization"]!!).build()
        client.newCall(httprequest).enqueue(addPhotoToPhotosetCallback(listener, this));
    }

    protected fun photoSourceURLFromPhoto(photo: Photo, size_modifier: String): String {
        val farm = photo.farm
        val server = photo.server
        val id = photo.id
        val secret = photo.secret
        return "https://farm" + farm + ".static.flickr.com/" + server + "/" + id + "_" + secret + "_" + size_modifier + ".jpg"
    }

    /**
     * Lists one page of at most 500 entries and blocks the calling thread until the network
     * callback releases its latch. "-1" lists the photostream's photos, an empty id or "/" lists
     * the root (photostream entry, pending target set and all photosets), and any other id lists
     * that set's photos. Each branch also replaces the shared
     * RemoteFileHelper.currentFolderContent with the result.
     */
    @Throws(RemoteDirectoryLoadException::class)
    internal fun loadDirectoryForPage(photoset_id: String?, page: Int, parentname: String): ArrayList<FlickrFile> {
        var files = ArrayList<FlickrFile>()
        if (photoset_id == "-1") {
            val request = OAuthRequest(Verb.POST, PROTECTED_RESOURCE_URL, _oauthService)
            request.addQuerystringParameter("format", "json")
            request.addQuerystringParameter("nojsoncallback", "1")
            request.addQuerystringParameter("user_id", userId)
            // Only the requested page is fetched. The loadDirectory methods always pass page 1, so
            // they see at most the first 500 entries.
            request.addQuerystringParameter("per_page", "500")
            request.addQuerystringParameter("page", page.toString())
            request.addQuerystringParameter("extras", "url_q,url_n,url_o,last_update,date_upload, date_taken, owner_name, geo, tags, media")
            request.addQuerystringParameter("method", "flickr.people.getPhotos")
            oAuthService!!.signRequest(accessToken, request)

            val client = newClient()
            val body: RequestBody = byteArrayOf().toRequestBody("application/json".toMediaType())
            val httprequest = Request.Builder().url(request.completeUrl.toHttpUrl()).post(body).header("Authorization", request.headers["Authorization"]!!).build()
            // The files list is handed to the callback, which adds the page's entries to it. If
            // the wait is interrupted, whatever has been added so far is returned.
            val done = CountDownLatch(1)
            client.newCall(httprequest).enqueue(LoadDirectoryPhotosCallback(done, this, page, files, photoset_id, parentname));
            try {
                done.await()
            } catch (ignored: InterruptedException) {
            }
            // Replaces the shared current-folder list so that other code sees this listing.
            RemoteFileHelper.currentFolderContent.clear()
            RemoteFileHelper.currentFolderContent.addAll(files)
            return files
        } else if (photoset_id != "" && photoset_id != "/") {
            val request = OAuthRequest(Verb.POST, PROTECTED_RESOURCE_URL, _oauthService)
            request.addQuerystringParameter("format", "json")
            request.addQuerystringParameter("nojsoncallback", "1")
            request.addQuerystringParameter("photoset_id", photoset_id)
            request.addQuerystringParameter("per_page", "500")
            request.addQuerystringParameter("page", page.toString())
            request.addQuerystringParameter("extras", "url_q,url_n,url_o,last_update,date_upload, date_taken, owner_name, geo, tags, media")
            request.addQuerystringParameter("method", "flickr.photosets.getPhotos")
            oAuthService!!.signRequest(accessToken, request)

            val client = newClient()
            val body: RequestBody = byteArrayOf().toRequestBody("application/json".toMediaType())
            val httprequest = Request.Builder().url(request.completeUrl.toHttpUrl()).post(body).header("Authorization", request.headers["Authorization"]!!).build()
            val done = CountDownLatch(1)
            client.newCall(httprequest).enqueue(LoadDirectoryPhotosetPhotosCallback(done, this, page, files, photoset_id, parentname));
            try {
                done.await()
            } catch (ignored: InterruptedException) {
            }
            RemoteFileHelper.currentFolderContent.clear()
            RemoteFileHelper.currentFolderContent.addAll(files)
            return files

        } else {
            // Start with the photostream
            var done = CountDownLatch(1)
            var photoStreamInfo: GetPhotosResult? = null
            // Waits for the stream info so the photostream entry can show the total count and the
            // cover thumbnail before the sets are appended.
            getPhotoStreamInfo(getPhotosCallback(done) { response ->
                kotlin.run {
                    photoStreamInfo = response
                }
                return@getPhotosCallback
            })
            try {
                done.await()
            } catch (ignored: InterruptedException) {
            }
            // A null result here, when the callback left no value, simply omits the photostream
            // entry and does not fail the load.
            if (photoStreamInfo != null) {
                if (photoStreamInfo!!.stat == "fail") {
                    // An API-level failure becomes a RemoteDirectoryLoadException. The code
                    // defaults to 400 and the message to a fixed text when the reply lacks them.
                    throw RemoteDirectoryLoadException((photoStreamInfo!!.code ?: 400).toString(), photoStreamInfo!!.message ?: "getPhotostreamInfo error")
                } else {
                    photoStreamInfo!!.photos?.photo?.firstOrNull()?.let { photo ->
                        val photoStreamFile = FlickrPhotoset("-1", photoStreamInfo!!.photos!!.total, 0, resourceTranslation(R.string.flickr_photostream),
                            photoSourceURLFromPhoto(photo, OFFlickrThumbnailSize),
                            photo.dateupload?.toLong() ?: 0L
                        )
                        files.add(photoStreamFile)
                    }
                }
            }


            val serviceConfiguration = serviceConfiguration
            // A set still waiting to be created ("0") is shown as an empty entry named after the
            // stored title and dated now, in seconds (for example, 1700000000123 ms becomes
            // 1700000000).
            if (serviceConfiguration!!.targetFolder == "0") {
                val targetFolderFile = FlickrPhotoset("0", 0, 0, targetFolderName!!, "", (Date().time / 1000))
                files.add(targetFolderFile)
            }

            val request = OAuthRequest(Verb.POST, PROTECTED_RESOURCE_URL, _oauthService)
            request.addQuerystringParameter("format", "json")
            request.addQuerystringParameter("nojsoncallback", "1")
            request.addQuerystringParameter("per_page", "500")
            request.addQuerystringParameter("page", page.toString())
            // Asks for each set's primary photo thumbnail URL and last update, so set entries can
            // show a cover.
            request.addQuerystringParameter("primary_photo_extras", "url_q,last_update")
            request.addQuerystringParameter("method", "flickr.photosets.getList")
            oAuthService!!.signRequest(accessToken, request)

            val client = newClient()
            val body: RequestBody = byteArrayOf().toRequestBody("application/json".toMediaType())
            val httprequest = Request.Builder().url(request.completeUrl.toHttpUrl()).post(body).header("Authorization", request.headers["Authorization"]!!).build()
            done = CountDownLatch(1)
            client.newCall(httprequest).enqueue(LoadDirectoryPhotosetCallback(done, this, page, files, photoset_id, parentname));
            try {
                done.await()
            } catch (ignored: InterruptedException) {
            }
            RemoteFileHelper.currentFolderContent.clear()
            RemoteFileHelper.currentFolderContent.addAll(files)
            return files
        }
    }

    /**
     * Runs synchronously on the caller's thread even though it reports through a listener. A null
     * path means the photostream ("-1").
     */
    fun loadDirectory(localpath: String?, listener: LoadDirectoryListener?, parent: String) {
        val fp = if (localpath != null ) localpath else "-1"
        try {
            val files = loadDirectoryForPage(fp, 1, parent)
            RemoteFileHelper.currentFolderContent.clear()
            RemoteFileHelper.currentFolderContent.addAll(files)

            listener?.onLoadDirectorySuccess(files)
        } catch (e: Exception) {
            var errorInfo = e.message
            if (errorInfo == null) {
                errorInfo = "Cannot load directory"
            }
            // Only an exception of exactly RemoteDirectoryLoadException type passes its code,
            // parsed as an Int. Any other exception, including subclasses, reports -1.
            if (e.javaClass == RemoteDirectoryLoadException::class.java) {
                listener?.onLoadDirectoryFailure((e as RemoteDirectoryLoadException).code.toInt(), errorInfo)
            } else {
                listener?.onLoadDirectoryFailure(-1, errorInfo)
            }
        }
    }

    @Throws(RemoteDirectoryLoadException::class)
    fun loadDirectory(localpath: String?, parent: String): ArrayList<RemoteFile> {

        val files = ArrayList<RemoteFile>()
        val fp = if (localpath != null ) localpath else "-1"
        val flickrfiles =  loadDirectoryForPage(fp, 1, parent)
        files.addAll(flickrfiles);
        RemoteFileHelper.currentFolderContent.clear()
        RemoteFileHelper.currentFolderContent.addAll(files)
        return files;
    }

    /**
     * Resolves the URL with getSizes and blocks until the callback releases the latch. Only the
     * lambda updates the local variable, so if the callback never supplies a URL the result stays
     * the initial value and callers treat it as "no URL".
     */
    fun downloadUrlForRemoteFile(file: RemoteFile): String {
        var downloadurl = ""
        val done = CountDownLatch(1)
        getOriginal(file, downloadUrlCallback(downloadurl, this, done){response ->
            kotlin.run {
                downloadurl = response
            }
        });
        try {
            done.await()
        } catch (ignored: InterruptedException) {
        }
        return downloadurl!!
    }


    /**
     * Builds headers for callers that fetch the file themselves: an Authorization value formatted
     * from the access token object and the app's User-Agent.
     */
    fun downloadHeadersForRemoteFile(file: RemoteFile): Map<String, String> {
        val headers = HashMap<String, String>()
        val authorization = String.format("Bearer %1\$s", accessToken)
        headers["Authorization"] = authorization
        headers["User-Agent"] = PhotoSyncApp.appUserAgentString
        return headers
    }

    /**
     * Shared by full and ranged downloads. It first checks for cancellation, then resolves the
     * download URL synchronously, and finally enqueues a GET whose callback writes into tempFile
     * and notifies the listener. The call is passed to the callback so that it can be cancelled.
     */
    private fun downloadFlickrFileToTempfile(remoteFile: RemoteFile, tempFile: File, listener: AbstractPhotoSyncTransferClient.DownloadFileListener?, task: CoroutinesAsyncTask<*, *, *>?, offset: Long = 0, length: Long = 0) {
        // If the task was already cancelled, just return.
        if (task != null) {
            if (task.isCancelled()) {
                listener?.onFileDownloadFailure(remoteFile, -1, "Canceled")
                return
            }
        }

        // Get the download URL
        val url = downloadUrlForRemoteFile(remoteFile)
        if (url.isEmpty()) {
            listener?.onFileDownloadFailure(remoteFile, -1, "Cannot download file: no download URL")
            return
        }

        var client = newClient()

        // Create GET request
        var httpRequest = if (length > 0) {
            Request.Builder().url(url).header("User-Agent", PhotoSyncApp.appUserAgentString).addHeader("range", "bytes=" + offset + "-" + (offset + length - 1)).get().build()
        } else {
            Request.Builder().url(url).header("User-Agent", PhotoSyncApp.appUserAgentString).get().build()
        }
        val call = client.newCall(httpRequest)
        call.enqueue(downloadFlickrFileCallback(tempFile, listener, remoteFile, task, call));
    }

    override fun downloadRemoteFileToTempfile(remoteFile: RemoteFile, tempFile: File, listener: AbstractPhotoSyncTransferClient.DownloadFileListener?, task: CoroutinesAsyncTask<*, *, *>?) {
        // A full download: offset and length zero mean no Range header.
        downloadFlickrFileToTempfile(remoteFile, tempFile, listener, task, 0, 0)
    }

    @Throws(IOException::class)
    override fun readChunk(file: RemoteFile, b: ByteArray, position: Long, off: Int, len: Int): Int {
        val tempFile = TemporaryDataManager.getTemporaryFile(".tmp")!!
        // Wait for the ranged download to finish.
        val done = CountDownLatch(1)
        downloadFlickrFileToTempfile(file, tempFile, ReadChunkDownloadListener(done), null, position, len.toLong())

        try {
            done.await()
        } catch (ignored: InterruptedException) {
        }
        val filebytes = tempFile.readBytes()

        if (filebytes.size <= b.size - off) System.arraycopy(filebytes, 0, b, off, filebytes.size)
        tempFile.delete()

        return if (filebytes.size <= b.size - off) filebytes.size else 0
    }

    /**
     * Fetches the stored thumbnail URL into a temporary .jpg and waits for it. A missing temporary
     * file or a zero-length download returns null.
     */
    override fun asThumbnailInputStream(file: RemoteFile, size: Size): InputStream? {
        val done = CountDownLatch(1)
        val thumbnailFile = TemporaryDataManager.getTemporaryFile(".jpg")
        if (thumbnailFile != null) {
            thumbnailForFile(file, thumbnailFile, ReadExifThumbnailListener(done), null)
            try {
                done.await()
            } catch (ignored: InterruptedException) {}
            return if (thumbnailFile.length() > 0) TemporaryFileInputStream(thumbnailFile) else null
        }
        return null
    }

    /**
     * Runs synchronously even though it reports through a listener. It casts to FlickrFile, which
     * throws ClassCastException for other RemoteFile types. The thumbnail URL comes from the
     * listing, and the download is a blocking execute copied in 4 KB blocks. Success is decided at
     * the end only by whether the file exists.
     */
    private fun thumbnailForFile(remoteFile: RemoteFile, thumbnailFile: File?, listener: AbstractPhotoSyncTransferClient.ThumbnailFileListener?, task: CoroutinesAsyncTask<*, *, *>?) {
        // If the task was already cancelled, just return.
        if (task != null) {
            if (task.isCancelled()) {
                listener?.onThumbnailFailure(-1, "Canceled")
                return
            }
        }

        val thumbUrl = (remoteFile as FlickrFile).thumbnail
        if (thumbUrl == null || thumbUrl.count() == 0) {
            // Marks the file as having no thumbnail (state 3, the same value readExifThumbnail
            // uses when no file exists) before reporting failure.
            remoteFile.thumbnailCreationState = 0x03
            listener?.onThumbnailFailure(-1, "Canceled")
            return
        }

        var response: Response? = null
        try {
            val client = newClient()

            val httpRequest = Request.Builder().url(thumbUrl).header("User-Agent", PhotoSyncApp.appUserAgentString).get().build()
            val call = client.newCall(httpRequest)

            // This will block until the file has been downloaded.
            response = call.execute()

            if (!response.isSuccessful) {
                var errorMessage = "Cannot download thumbnail for file"
                if (response != null) {
                    errorMessage = "Cannot download file: " + response.message
                }
                Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + errorMessage)
            }

            val inputStream = response.body!!.byteStream()
            val fileOutputStream = FileOutputStream(thumbnailFile)
            val data = ByteArray(4096)

            var count = 0
            while (inputStream.read(data).also { count = it } != -1) {
                fileOutputStream.write(data, 0, count)

                if (task != null) {
                    // On cancellation the partial file is closed and deleted and the call is
                    // cancelled, so the existence check at the end reports failure.
                    if (task.isCancelled() && call != null) {
                        fileOutputStream.close()
                        call.cancel()

                        thumbnailFile?.delete()
                    }
                }
            }

            response.close()
            fileOutputStream.close()
        } catch (e: IOException) {
            var errorMessage = "Cannot download thumbnail for file"
            if (response != null) {
                errorMessage = "Cannot download thumbnail for file: " + response.message
            }
            Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + errorMessage)

            // Ensure no partial thumbnail file remains.
            thumbnailFile?.delete()
        }  catch(e: IllegalArgumentException) {
            var errorMessage = "Cannot download thumbnail for file"
            if (response != null) {
                errorMessage = "Cannot download thumbnail for file: " + response.message
            }
            Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + errorMessage)

            // Ensure no partial thumbnail file remains.
            thumbnailFile?.delete()
        }

        // Every failure path above deletes the file, so existence alone separates success from
        // failure.
        if (thumbnailFile != null && thumbnailFile.exists()) {
            listener?.onThumbnailSuccess(thumbnailFile)
        } else {
            listener?.onThumbnailFailure(-1, "File does not exist")
        }
    }

    /**
     * Downloads the listing thumbnail into a temporary file and decodes it into a Bitmap. Returns
     * null when cancelled, when no file was produced (thumbnailCreationState 3), or when decoding
     * throws (thumbnailCreationState 2).
     */
    override fun readExifThumbnail(file: RemoteFile, task: CoroutinesAsyncTask<*, *, *>?): Bitmap? {
        if (task != null) {
            if (task.isCancelled()) {
                return null
            }
        }
        var bitmap: Bitmap? = null
        val tempFile = TemporaryDataManager.getTemporaryFile(".tmp")
        val done = CountDownLatch(1)
        thumbnailForFile(file, tempFile, ReadExifThumbnailListener(done), task)
        try {
            done.await()
        } catch (ignored: InterruptedException) {
        }

        if (tempFile != null) {
            if (tempFile.exists()) {
                try {
                    // The temporary file is deleted only after a successful decode.
                    bitmap = BitmapUtil.decodeFile(tempFile, 500, false)
                    // Remove the temporary thumbnail file
                    tempFile.delete()
                } catch (e: Exception) {
                    file.thumbnailCreationState = 2
                }
            } else {
                file.thumbnailCreationState = 3
            }
        } else {
            file.thumbnailCreationState = 3
        }

        return bitmap
    }

    override fun progressiveImageDownload(file: RemoteFile, loadLimit: Long, task: CoroutinesAsyncTask<*, *, *>?, listener: AbstractPhotoSyncTransferClient.ProgressiveImageDownloadListener) {
    }

    /**
     * Returns the lowercased text after the last dot. For example, "IMG.JPG" gives "jpg".
     * ".hidden" gives "" because a dot at index 0 does not count, and "a." also gives "".
     */
    fun getFileExtension(filename: String?): String {
        if (filename == null) {
            return ""
        }
        var filenameExtension = if (filename.lastIndexOf('.') > 0) filename.substring(filename.lastIndexOf('.') + 1) else ""
        filenameExtension = filenameExtension.lowercase(Locale.ROOT)
        return filenameExtension
    }

    /**
     * Uploads to the upload endpoint. Each API parameter is added twice: to the query string,
     * which scribejava includes in the OAuth signature, and to the parameters map, which becomes
     * multipart form fields. After a successful upload the callback sets location and date for
     * videos, then files the photo according to localpath.
     */
    fun uploadFileToFolder(
        mediaFile: MediaFile,
        fn: String,
        localpath: String,
        folders: ArrayList<String>?,
        creationDate: Date?,
        caption: String?,
        listener: AbstractPhotoSyncTransferClient.UploadFileListener?,
        changeListener: ProgressRequestEntity.UploadListener?,
        sendListener: SendListener?
    ) {
        val request = OAuthRequest(Verb.POST, PROTECTED_UPLOAD_URL, _oauthService)

        val parameters = HashMap<String, String>()

        parameters["format"] = "json"
        request.addQuerystringParameter("format", "json")
        parameters["nojsoncallback"] = "1"
        request.addQuerystringParameter("nojsoncallback", "1")
        if (caption != null) {
            // The caption goes into the description or the title, depending on the preference
            // (default "title"). Any other preference value drops the caption.
            val captionTarget = PhotoSyncPrefs.getStringPreference(serviceConfiguration, PREFERENCE_CAPTION_TARGET, "title")
            if (captionTarget == "caption") {
                parameters["description"] = caption
                request.addQuerystringParameter("description", caption)
            } else if (captionTarget == "title") {
                parameters["title"] = caption
                request.addQuerystringParameter("title", caption)
            }
        }
        // content_type is "3" for videos and "1" for everything else.
        if (mediaFile.isVideo()) {
            parameters["content_type"] = "3"
            request.addQuerystringParameter("content_type", "3")
        } else {
            parameters["content_type"] = "1"
            request.addQuerystringParameter("content_type", "1")
        }
        // For example, privacy_everyone sends only is_public=1, while privacy_friends_family sends
        // is_public=0, is_family=1 and is_friends=1.
        parameters["is_public"] = if (isPrivacyLevelPublic) "1" else "0"
        request.addQuerystringParameter("is_public", if (isPrivacyLevelPublic) "1" else "0")
        if (!isPrivacyLevelPublic) {
            parameters["is_family"] = if (isPrivacyLevelFamily) "1" else "0"
            request.addQuerystringParameter("is_family", if (isPrivacyLevelFamily) "1" else "0")
            parameters["is_friends"] = if (isPrivacyLevelFriends) "1" else "0"
            request.addQuerystringParameter("is_friends", if (isPrivacyLevelFriends) "1" else "0")
        }
        oAuthService!!.signRequest(accessToken, request)

        // Adds ".jpg" when the name has no extension (for example, "IMG_1" becomes "IMG_1.jpg").
        // This name is only reported to the listener on success; the multipart part uses
        // mediaFile.displayName.
        var uploadfilename = if (getFileExtension(fn).length == 0) "$fn.jpg" else fn
        val contentLength = mediaFile.calculateLength()
        val uploadFilename = uploadfilename
        var client = newClient()

        // Streams the media directly from its input stream with a precomputed length, so the body
        // size is known for progress reporting.
        var body = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("photo", mediaFile.displayName, mediaFile.asInputStream!!.asRequestBody(mediaFile.mimetype.toMediaType(), contentLength))
        parameters.forEach { (k, v) -> body.addFormDataPart(k, v)}
        val requestBody = body.build()
        // Reports progress as a fraction of the whole multipart body, whose contentLength
        // parameter shadows the file length above. For example, 512 of 2048 bytes gives 0.25.
        val countingtransferBody = TransferProgressRequestBody(requestBody) { bytesWritten, contentLength ->
            if (changeListener != null) {
                changeListener.onChange(bytesWritten.toDouble() / contentLength.toDouble())
            }
        }
        val httpRequest = Request.Builder().url(request.completeUrl.toHttpUrl()).post(countingtransferBody).header("Authorization", request.headers["Authorization"]!!).build()
        // Kept in the field so that cancel() can abort this upload.
        uploadCall = client.newCall(httpRequest)
        uploadCall?.enqueue(object : Callback {
            // Called on an OkHttp thread. The failure is always logged, but the listener hears of
            // it only if the upload was not cancelled.
            override fun onFailure(call: Call, e: IOException) {
                Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(e, "Upload error: "))
                if (!_cancel) {
                    listener?.onFileUploadFailure(mediaFile, -1, PhotoSyncApp.getExceptionMessage(e, "Upload error: "))
                }
            }

            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    response.body?.also { responseBody ->
                        val responseString = responseBody.string()
                        // Starts empty so that a parse IOException falls through to the "No upload
                        // photo ID" failure.
                        var uploadPhotoId: String? = ""
                        try {
                            uploadPhotoId = FlickrXMLParser.parseUploadResponse(responseString)
                        } catch (e: IOException) {
                            // Nothing to do in this case.
                        }
                        response.close()
                        if (uploadPhotoId!!.isEmpty()) {
                            listener?.onFileUploadFailure(mediaFile, -1, "No upload photo ID")
                        } else {
                            // Sets the location only for videos whose lat and lon sum to a
                            // non-zero value. It blocks this callback thread on a latch until the
                            // location request's listener answers.
                            if (mediaFile.isVideo() && (mediaFile.lat + mediaFile.lon) != 0.0) {
                                sendListener?.onShowAdditionalInformation(PhotoSyncApp.appContext.resources.getString(R.string.flickr_set_location_for_video))
                                val done = CountDownLatch(1)
                                setLocationForVideo(uploadPhotoId!!, mediaFile.lat, mediaFile.lon, UploadSetLocationListener(done))
                                try {
                                    done.await()
                                } catch (ignored: InterruptedException) {
                                }
                            }

                            // Every uploaded video also gets its taken date set, again waiting on
                            // a latch before the photo is filed.
                            if (mediaFile.isVideo()) {
                                sendListener?.onShowAdditionalInformation(PhotoSyncApp.appContext.resources.getString(R.string.flickr_set_date_for_video))
                                val done = CountDownLatch(1)
                                setDateForVideo(uploadPhotoId!!, mediaFile.taken, UploadSetDateListener(done))
                                try {
                                    done.await()
                                } catch (ignored: InterruptedException) {
                                }
                            }

                            // The upload path is a numeric set id. Empty or negative (for example,
                            // the photostream's "-1") means done. "0" creates the pending set
                            // named targetFolderName with this photo as its primary photo. A
                            // positive id adds the photo to that existing set. In the two set
                            // cases, success is reported by the set listeners instead.
                            if (localpath.length > 0) {
                                val folderId: Long = localpath.toLong()
                                if (folderId == 0L) {
                                    sendListener?.onShowAdditionalInformation(PhotoSyncApp.appContext.resources.getString(R.string.flickr_add_to_photoset))
                                    this@FlickrRESTClient.createPhotoset(targetFolderName!!, uploadPhotoId!!, UploadCreateFolderListener(this@FlickrRESTClient, listener, uploadFilename))
                                } else if (folderId > 0) {
                                    sendListener?.onShowAdditionalInformation(PhotoSyncApp.appContext.resources.getString(R.string.flickr_add_to_photoset))
                                    this@FlickrRESTClient.addPhotoToPhotoset(uploadPhotoId!!, localpath, UploadAddPhotoListener(listener, uploadFilename))
                                } else {
                                    listener?.onFileUploadSuccess(uploadFilename, 0, "success")
                                }
                            } else {
                                listener?.onFileUploadSuccess(uploadFilename, 0, "success")
                            }
                        }
                    }
                } else {
                    // Status code and message remain readable after close, so the failure still
                    // reports the HTTP status.
                    response.close()
                    listener?.onFileUploadFailure(mediaFile, response.code, response.message)
                }
            }
        })
    }

    /**
     * Deletes by the photo id held in fullpath. This needs the delete permission requested through
     * perms=delete in the authorization URL.
     */
    override fun deleteRemoteFile(file: RemoteFile, listener: AbstractPhotoSyncTransferClient.DeleteFileListener?) {
        val request = OAuthRequest(Verb.POST, PROTECTED_RESOURCE_URL, _oauthService)
        request.addQuerystringParameter("format", "json")
        request.addQuerystringParameter("nojsoncallback", "1")
        request.addQuerystringParameter("photo_id", file.fullpath)
        request.addQuerystringParameter("method", "flickr.photos.delete")
        oAuthService!!.signRequest(accessToken, request)

        val client = newClient()
        val body: RequestBody = byteArrayOf().toRequestBody("application/json".toMediaType())
        val httprequest = Request.Builder().url(request.completeUrl.toHttpUrl()).post(body).header("Authorization", request.headers["Authorization"]!!).build()
        client.newCall(httprequest).enqueue(deleteRemoteFileCallback(listener, this));
    }

    /**
     * Uses a separate thread because resolving the download URL blocks. If no temporary file can
     * be created, nothing happens and the listener is never called.
     */
    override fun createFullScreenPreview(file: RemoteFile, listener: AbstractPhotoSyncTransferClient.CreateFullScreenPreviewListener?, task: CoroutinesAsyncTask<*, *, *>?) {
        val fullscreenFile = TemporaryDataManager.getTemporaryFile(".tmp")
        if (fullscreenFile != null) {
            Thread {
                downloadRemoteFileToTempfile(file, fullscreenFile, downloadListener(this, file, fullscreenFile, listener), task)
            }.start()
        }
    }

    /**
     * Sets the flag before cancelling, so that the failure callback the cancellation triggers is
     * suppressed.
     */
    override fun cancel() {
        _cancel = true
        uploadCall?.cancel()
    }

    override fun disconnect() {
    }

    /**
     * Shared constants: endpoints, preference keys, privacy level values, size suffixes and the
     * shared instance.
     */
    companion object {
        private const val PROTECTED_RESOURCE_URL = "https://api.flickr.com/services/rest/"
        private const val PROTECTED_UPLOAD_URL = "https://up.flickr.com/services/upload/"

        const val PROPERTY_ACCESS_TOKEN = "access_token"
        const val PROPERTY_ACCESS_SECRET = "access_secret"
        const val PROPERTY_ACCESS_RAW = "access_raw"
        const val PROPERTY_DISPLAY_NAME = "display_name"
        const val PROPERTY_DISPLAY_USERID = "user_id"
        const val PROPERTY_PRIVACY_LEVEL = "privacy_level"
        const val PROPERTY_TARGETFOLDER_NAME = "targetfolder_name"

        const val PRIVACY_LEVEL_EVERYONE = "privacy_everyone"
        const val PRIVACY_LEVEL_FAMILY = "privacy_family"
        const val PRIVACY_LEVEL_FRIENDS_FAMILY = "privacy_friends_family"
        const val PRIVACY_LEVEL_FRIENDS = "privacy_friends"
        const val PRIVACY_LEVEL_YOURSELF = "privacy_yourself"

        const val FLICKR_EXCEPTION_UNAUTHORIZED = 98

        val TAG: String = "FlickrRESTClient"

        /**
         * The one instance returned by getInstance.
         */
        private var _client: FlickrRESTClient? = null


        /**
         * Suffixes passed to photoSourceURLFromPhoto as size_modifier. The thumbnail suffix "t" is
         * used for the photostream cover.
         */
        const val OFFlickrSmallSquareSize = "s"
        const val OFFlickrMediumSize = ""
        const val OFFlickrSmallSize = "m"
        const val OFFlickrLargeSize = "b"
        const val OFFlickrThumbnailSize = "t"

        const val PREFERENCE_CAPTION_TARGET = "pref-caption-target"

        
        /**
         * The first call creates the shared instance. Later calls with settings re-initialize that
         * same instance, replacing its configuration for every holder, while calls with null
         * return it unchanged.
         */
        @JvmStatic fun getInstance(settings: ServiceConfiguration?): FlickrRESTClient {
            if (_client == null) {
                _client = if (settings != null) FlickrRESTClient(settings) else FlickrRESTClient()
            } else if (settings != null) {
                _client?.initWithSettings(settings)
            }
            return _client!!
        }
    }

    /**
     * A new mapper is built on every access. It ignores unknown properties, so extra fields in
     * Flickr's JSON do not fail deserialization.
     */
    val kotlinJSONMapper: ObjectMapper
        get() {
            val mapper = ObjectMapper().registerKotlinModule()
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            return mapper
        }

    /**
     * Deserializes into the erased class T::class.java. A generic target such as List<Photo>
     * therefore gets its elements as Jackson's default maps, not as Photo objects.
     */
    @Throws(JsonProcessingException::class)
    internal inline fun <reified T> parseAs(json: String): T =
        kotlinJSONMapper.readValue(json, T::class.java)

}
