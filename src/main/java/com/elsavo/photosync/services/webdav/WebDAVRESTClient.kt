/*
 * WebDAV client built on OkHttp and dav4jvm that lists, creates, deletes, uploads and downloads
 * remote files. Each operation builds a URL from BASE_URL and an encoded, slash-collapsed path,
 * with or without the configured directory. It also builds a fresh HTTP client carrying
 * credentials, timeouts and an optional client certificate. Most operations run on networkScope
 * and answer through listener callbacks, while readChunk, the folder-creation helpers, the
 * thumbnail readers and the path-only loadDirectory block the caller. Listings can be cached per
 * path and are copied into RemoteFileHelper.currentFolderContent, and the companion hands out one
 * shared instance that can be re-initialised.
 */
package com.elsavo.photosync.services.webdav

import com.elsavo.photosync.security.InsecureHostnameVerifier
import com.elsavo.photosync.security.InsecureTrustManager
import java.security.SecureRandom
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient
import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.util.Size
import at.bitfire.dav4jvm.BasicDigestAuthHandler
import at.bitfire.dav4jvm.Dav4jvm
import at.bitfire.dav4jvm.DavResource
import at.bitfire.dav4jvm.exception.HttpException
import at.bitfire.dav4jvm.property.AddMember
import at.bitfire.dav4jvm.property.CreationDate
import at.bitfire.dav4jvm.property.CurrentUserPrincipal
import at.bitfire.dav4jvm.property.CurrentUserPrivilegeSet
import at.bitfire.dav4jvm.property.DisplayName
import at.bitfire.dav4jvm.property.GetContentLength
import at.bitfire.dav4jvm.property.GetContentType
import at.bitfire.dav4jvm.property.GetETag
import at.bitfire.dav4jvm.property.GetLastModified
import at.bitfire.dav4jvm.property.GroupMembership
import at.bitfire.dav4jvm.property.Owner
import at.bitfire.dav4jvm.property.QuotaAvailableBytes
import at.bitfire.dav4jvm.property.QuotaUsedBytes
import at.bitfire.dav4jvm.property.ResourceType
import at.bitfire.dav4jvm.property.SupportedReportSet
import at.bitfire.dav4jvm.property.SyncToken
import com.google.api.client.util.Base64
import com.elsavo.background.CoroutinesAsyncTask
import com.elsavo.extensions.base64Encode
import com.elsavo.extensions.stringByAddingPathComponent
import com.elsavo.httptools.asChunkedRequestBody
import com.elsavo.httptools.asRequestBody
import com.elsavo.photosync.BitmapUtil
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.ProgressiveThumbnailRemoteListener
import com.elsavo.photosync.R
import com.elsavo.photosync.administration.TemporaryDataManager
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.security.KeystoreUtils
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.services.ProgressRequestEntity
import com.elsavo.photosync.services.RemoteDirectoryLoadException
import com.elsavo.photosync.services.RemoteFileHelper
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.toInputStream
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException
import java.util.Date
import java.util.HashMap
import java.util.concurrent.CountDownLatch
import javax.net.ssl.KeyManager
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import javax.security.auth.callback.PasswordCallback
import javax.security.auth.callback.UnsupportedCallbackException
import kotlin.math.min
import kotlinx.coroutines.launch
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.internal.http.StatusLine
import okio.Buffer
import okio.BufferedSource
import okio.buffer
import okio.source
import org.apache.log4j.Logger
import org.json.JSONObject

fun OkHttpClient.Builder.ignoreAllSSLErrors(): OkHttpClient.Builder {
    val insecure = InsecureTrustManager()
    val insecureTrustManager = insecure as X509TrustManager
    val sslContext: SSLContext = SSLContext.getInstance("TLSv1.2")
    sslContext.init(null, arrayOf<TrustManager>(insecureTrustManager), SecureRandom())
    sslSocketFactory(sslContext.socketFactory, insecureTrustManager)
    hostnameVerifier(InsecureHostnameVerifier())
    return this
}


/**
 * Connection settings live in mutable fields that each request reads when it starts.
 * Re-initialising the shared instance therefore changes the target of every later call, while
 * calls already running keep the URL and client they built.
 */
open class WebDAVRESTClient : AbstractPhotoSyncTransferClient {
    /**
     * Cleared at the start of most operations and set by cancel().
     */
    protected var _cancel = false
    /**
     * Off by default. When on, loadDirectory answers from and fills _folderCache, and
     * addFileToFolderCache patches it after uploads.
     */
    protected var _useCache = false
    protected var _useSSL = false
    /**
     * Holds the client of the most recent upload so that cancel() can abort its calls. Other
     * operations build their own clients, which cancel() does not reach.
     */
    protected var uploadClient: OkHttpClient?=null
    /**
     * Holds only the scheme, server and port. It stays empty with the default constructor, so URLs
     * built then have no host, toHttpUrl rejects them, and the listener methods report a 400
     * failure.
     */
    var BASE_URL : String = ""
    protected var _username : String = ""
    protected var _password : String = ""
    protected var _server : String = ""
    protected var _keyfile : String = ""
    protected var _passPhrase : String = ""
    protected var _port : Int = 80
    protected var _directory : String = ""
    var encoding : String = "UTF-8"
    /**
     * Keyed by the localpath string given to loadDirectory, not by the built URL path. Access is
     * synchronized on the map itself, and loadDirectory copies lists in and out.
     */
    protected val _folderCache = HashMap<String, ArrayList<WebDAVFile>>()
    val openedFiles = HashMap<RemoteFile, InputStream>()

    constructor() : super()

    constructor(settings: ServiceConfiguration) : super(settings) {
        // A password that fails to decrypt becomes empty, which sends getHttpClient down the
        // branch without credentials.
        var decryptedPwd = ""
        try {
            decryptedPwd = PhotoSyncApp.decrypt(settings.password)
        } catch (e: Exception) {
        }
        initWithSettings(
            settings.server,
            settings.port,
            settings.username,
            decryptedPwd,
            settings.usessl,
            settings.directory,
            settings.keyFile,
            PhotoSyncApp.decrypt(PhotoSyncPrefs.getStringPreference(settings, "Passphrase", ""))
        )
    }

    constructor(server: String, port: Int, username: String, password: String, useSSL : Boolean, directory: String, keyfile: String, passPhrase: String) : super() {
        initWithSettings(server, port, username, password, useSSL, directory, keyfile, passPhrase)
    }

    fun setUseCache(value : Boolean) {
        _useCache = value
    }

    /**
     * Unlike the settings constructor, this also stores the configuration. The preference lookups
     * for chunk size, overwrite mode and date method read it, and getInstance uses this overload
     * to retarget the shared client.
     */
    protected fun initWithSettings(settings: ServiceConfiguration) {
        var decryptedPwd = ""
        try {
            decryptedPwd = PhotoSyncApp.decrypt(settings.password)
        } catch (e: Exception) {
        }
        serviceConfiguration = settings
        initWithSettings(
            settings.server,
            settings.port,
            settings.username,
            decryptedPwd,
            settings.usessl,
            settings.directory,
            settings.keyFile,
            PhotoSyncApp.decrypt(PhotoSyncPrefs.getStringPreference(settings, "Passphrase", ""))
        )
    }

    protected fun initWithSettings(server: String, port: Int, username: String, password: String, useSSL : Boolean, directory: String, keyfile: String, passPhrase: String)
    {
        // Clearing _cancel lets a client reused after cancel() start fresh.
        _cancel = false
        _useSSL = useSSL
        _server = server
        _port = port
        _username = username
        _password = password
        _directory = directory
        _keyfile = keyfile
        _passPhrase = passPhrase
        // The port is always written, so SSL on with port 5006 gives the https scheme, the server
        // name and ":5006". Nothing follows the port, and buildLocalPath supplies the leading
        // slash of every path.
        BASE_URL = String.format("http%1\$s://%2\$s:%3\$d", if (_useSSL) "s" else "", server, port)
    }

    fun getBaseUrl(): String {
        return BASE_URL
    }

    /**
     * Hook for subclasses, and the base returns no headers. Returned headers are set only by
     * clients built with isUpload and a media file, and each replaces a same-named header.
     */
    open fun additionalUploadHeaders(mediaFile: MediaFile) : Map<String,String> {
        return HashMap<String,String>()
    }

    /**
     * The factory is initialised with a null key store, which selects the platform's default trust
     * store. first() throws NoSuchElementException if no X509 manager is offered.
     */
    private fun defaultTrustManager(): X509TrustManager {
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        factory.init(null as KeyStore?)
        return factory.trustManagers.filterIsInstance<X509TrustManager>().first()
    }

    // Server certificates are validated by the platform; the client certificate from the key file is offered when present.
    private fun getHttpClient(isUpload: Boolean = false, mediaFile : MediaFile? = null) : OkHttpClient
    {
        // Both username and password must be non-empty. With either one empty, the branch below
        // builds a client that sends no credentials.
        if ((_username.length > 0) && (_password.length > 0))
        {
            // Answers server authentication challenges in addition to the preemptive header that
            // AuthorizationInterceptor adds to every request.
            val auth = BasicDigestAuthHandler(null, _username, _password);
            // Timeouts are 60 s to connect, 120 s per write and 900 s per read, and the branch
            // without credentials uses the same values.
            var clientBuilder : OkHttpClient.Builder = OkHttpClient.Builder()
                .connectTimeout(60, java.util.concurrent.TimeUnit.SECONDS)
                .writeTimeout(120, java.util.concurrent.TimeUnit.SECONDS)
                .readTimeout(900, java.util.concurrent.TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .addInterceptor(AuthorizationInterceptor(_username, _password))
                .addInterceptor(object : Interceptor {
                    // The flag and media file are captured when the client is built, so they
                    // decide for every request this client sends whether upload headers are added.
                    override fun intercept(chain: Interceptor.Chain): Response {
                        val requestBuilder = chain.request().newBuilder()
                        if (isUpload && mediaFile != null) {
                            for ((name, value) in additionalUploadHeaders(mediaFile)) {
                                requestBuilder.header(name, value)
                            }
                        }
                        return chain.proceed(requestBuilder.build())
                    }
                })
                .followRedirects(false)
                .authenticator(auth)

            // A key store that fails to load leaves OkHttp's default socket factory in place, so
            // requests proceed without a client certificate instead of failing.
            if (_useSSL)
            {
                val myKeyStore : KeyStore? = getKeyStore()

                if (myKeyStore != null)
                {
                    val keyManagers: MutableList<KeyManager> = mutableListOf()
                    // The key manager asks for the key password through callbacks. Only
                    // PasswordCallback is answered, with the same passphrase that unlocked the
                    // store, and any other callback type aborts with UnsupportedCallbackException.
                    keyManagers.add(KeystoreUtils.createKeyManager(myKeyStore, { callbacks ->
                        for (callback in callbacks) {
                            when (callback) {
                                is PasswordCallback -> {
                                    callback.password = _passPhrase.toCharArray()
                                }
                                else ->
                                    throw UnsupportedCallbackException(callback)
                            }
                        }
                    }) )

                    val trustManager : X509TrustManager = defaultTrustManager()
                    val sslSocketFactory : SSLSocketFactory = KeystoreUtils.createSslSocketFactory(KeystoreUtils.keyManagerArray(keyManagers), trustManager)

                    clientBuilder.sslSocketFactory(sslSocketFactory, trustManager)
                }
            }

            return clientBuilder.build()

        } else
        {
            // Same builder as above but without the Authorization interceptor and the
            // authenticator.
            var clientBuilder : OkHttpClient.Builder = OkHttpClient.Builder()
                .connectTimeout(60, java.util.concurrent.TimeUnit.SECONDS)
                .writeTimeout(120, java.util.concurrent.TimeUnit.SECONDS)
                .readTimeout(900, java.util.concurrent.TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .addInterceptor(object : Interceptor {
                    override fun intercept(chain: Interceptor.Chain): Response {
                        val requestBuilder = chain.request().newBuilder()
                        if (isUpload && mediaFile != null) {
                            for ((name, value) in additionalUploadHeaders(mediaFile)) {
                                requestBuilder.header(name, value)
                            }
                        }
                        return chain.proceed(requestBuilder.build())
                    }
                })
                .followRedirects(false)

            if (_useSSL)
            {
                val myKeyStore : KeyStore? = getKeyStore()

                if (myKeyStore != null)
                {
                    val keyManagers: MutableList<KeyManager> = mutableListOf()
                    keyManagers.add(KeystoreUtils.createKeyManager(myKeyStore, { callbacks ->
                        for (callback in callbacks) {
                            when (callback) {
                                is PasswordCallback -> {
                                    callback.password = _passPhrase.toCharArray()
                                }
                                else ->
                                    throw UnsupportedCallbackException(callback)
                            }
                        }
                    }) )

                    val trustManager : X509TrustManager = defaultTrustManager()
                    val sslSocketFactory : SSLSocketFactory = KeystoreUtils.createSslSocketFactory(KeystoreUtils.keyManagerArray(keyManagers), trustManager)

                    clientBuilder.sslSocketFactory(sslSocketFactory, trustManager)
                }
            }

            return clientBuilder.build()
        }
    }

    // Loads the base64 encoded PKCS12 client certificate, unlocked with the passphrase.
    private fun getKeyStore() : KeyStore?
    {
        var ks : KeyStore? = null

        // Any of the four load errors, such as a wrong passphrase or undecodable data, yields null
        // instead of throwing, and getHttpClient then skips the client certificate.
        try {
            ks = KeyStore.getInstance("PKCS12")
            val certificateStream : InputStream = ByteArrayInputStream(Base64.decodeBase64(_keyfile))
            val passPhraseChars = _passPhrase.toCharArray()
            ks.load(certificateStream, passPhraseChars)
        } catch (e: KeyStoreException) { ks = null }
        catch (e: CertificateException) { ks = null }
        catch (e: NoSuchAlgorithmException) { ks = null }
        catch (e: IOException) { ks = null }

        return ks
    }

    /**
     * Only calls dispatched through uploadClient are cancelled, so listings and downloads keep
     * running. The dispatcher is cancelled on a new thread, and the caller returns at once.
     */
    override fun cancel() {
        _cancel = true
        val mythread = Thread {
            run {
                uploadClient?.dispatcher?.cancelAll()
            }
        }
        mythread.start()
    }

    /**
     * Prefixes the configured directory, joins the parts with slashes and adds a trailing slash
     * for folders. With _directory "Photos/", localpath "Album" and isDir true, the format gives
     * "/Photos//Album/", which the collapse below turns into "/Photos/Album/".
     */
    protected fun buildLocalPath(localpath: String, isDir : Boolean) : String {
        var pathBuilder: String = String.format("%1\$s%2\$s%3\$s",
            if (_directory.length > 0) "/" + _directory else "/",
            if (localpath.length > 0) "/" + localpath else "",
            if (isDir) "/" else "");

        // Any run of slashes becomes a single one, so callers may join parts with redundant
        // slashes.
        val regex = Regex("[\\/]+")
        pathBuilder = pathBuilder.replace(regex, "/")
        // Files lose the trailing slash. With an empty directory and an empty localpath, "/"
        // becomes the empty string, so the URL is just BASE_URL.
        if ((!isDir) && (pathBuilder.endsWith("/"))) {
            pathBuilder = pathBuilder.substring(0, pathBuilder.length -1)
        }
        return pathBuilder
    }

    /**
     * Same rules as buildLocalPath but without the configured directory, for paths taken from a
     * RemoteFile's fullpath.
     */
    protected fun buildLocalPathWithoutDirectory(localpath: String, isDir : Boolean) : String {
        var pathBuilder: String = String.format("%1\$s%2\$s%3\$s",
            "/",
            if (localpath.length > 0) "/" + localpath else "",
            if (isDir) "/" else "");

        val regex = Regex("[\\/]+")
        pathBuilder = pathBuilder.replace(regex, "/")
        if ((!isDir) && (pathBuilder.endsWith("/"))) {
            pathBuilder = pathBuilder.substring(0, pathBuilder.length -1)
        }
        return pathBuilder
    }


    /**
     * Deletes localpath/file on networkScope. A malformed URL makes toHttpUrl throw
     * IllegalArgumentException, which is reported as 400. An HttpException passes its server
     * status to the failure callback, and any other error also becomes 400. The other
     * listener-based methods below map errors the same way.
     */
    fun deleteFile(localpath : String, file : String, listener : DeleteFileListener?) {
        _cancel = false
        networkScope.launch {
            try {
                val otherPath = buildLocalPath(localpath + "/" + file, false)
                val uri = BASE_URL + urlEncode(otherPath)
                val httpClient = getHttpClient()
                val davResource = DavResource(httpClient, uri.toHttpUrl())
                davResource.delete(null, null) { response ->
                    listener?.onDeleteFileSuccess(response.code, "success")
                }
            } catch (e: IllegalArgumentException) {
                listener?.onDeleteFileFailure(400, e.localizedMessage ?: e.toString())
            } catch (e: Exception) {
                listener?.onDeleteFileFailure(if (e is HttpException) e.code else 400, e.localizedMessage ?: e.toString())
            }
        }
    }

    /**
     * Defaults to true both when the preference is unset and when no configuration is set.
     */
    fun getTransferToTemporaryFile(): Boolean {
        serviceConfiguration?.let {
            return PhotoSyncPrefs.getBooleanPreference(
                it,
                "pref_key_transfer_to_tempfile",
                true
            )
        }
        return true
    }

    /**
     * Defaults to "." both when the preference is unset and when no configuration is set.
     */
    fun getTemporaryFilePrefix(): String {
        serviceConfiguration?.let {
            return PhotoSyncPrefs.getStringPreference(
                it,
                "pref_key_tempfile_prefix",
                "."
            )
        }
        return "."
    }

    /**
     * Creates each level of a slash-separated folder path in turn, blocking the caller. For folder
     * "A/ /B" under localpath "x", it sends MKCOL for x/A and then x/A/B, skipping the blank
     * segment. With continueOnFailure set, failed levels are ignored and true is returned.
     * Otherwise the first failure stops the loop and returns false.
     */
    fun createFolderRecursive(localpath : String, folder : String, continueOnFailure: Boolean) : Boolean {
        var returnValue = false
        _cancel = false
        try {
            if (folder.contains("/")) {
                val parts: List<String> = folder.split("/")
                var subFolder = ""
                var allSucceeded = true
                for (name in parts) {
                    val trimmedname = name.trim()
                    if (trimmedname.isNotEmpty()) {
                        // subFolder accumulates the prefix, so each MKCOL targets the level
                        // created in the previous step plus one segment.
                        subFolder += "/$trimmedname"
                        val otherPath = buildLocalPath(localpath + subFolder, true)
                        val uri = BASE_URL + urlEncode(otherPath)
                        val httpClient = getHttpClient()
                        val davResource = DavResource(httpClient, uri.toHttpUrl())
                        var success = true
                        try {
                            davResource.mkCol(null) { response ->
                                if ((response.code != 201) && (!continueOnFailure)) {
                                    success = false
                                }
                            }
                        } catch (ee: Exception) {
                            if (!continueOnFailure) {
                                success = false
                                // Errors are only logged when they stop the loop.
                                val errorMessage = PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(
                                    ee,
                                    "Error creating folder: "
                                )
                                Logger.getLogger(TAG).error(errorMessage)
                            }
                        }
                        if (!success) {
                            allSucceeded = false
                            break
                        }
                    }
                }
                returnValue = allSucceeded
            } else {
                // A single segment goes through createFolder, which ignores continueOnFailure and
                // reports whether the MKCOL callback ran.
                returnValue = createFolder(localpath, folder)
            }
        } catch (e: IllegalArgumentException) {
        } catch (e: IOException) {
        }

        // URL or client errors are raised outside the per-level try and leave returnValue false.
        return returnValue
    }

    /**
     * Blocking variant. success turns true only when the MKCOL callback is invoked, and every
     * exception is swallowed, so the caller gets false with no reason.
     */
    fun createFolder(localpath : String, folder : String) : Boolean {
        _cancel = false
        var success = false
        try {
            val otherPath = buildLocalPath(localpath + "/" + folder, true)
            val uri = BASE_URL + urlEncode(otherPath)
            val httpClient = getHttpClient()
            val davResource = DavResource(httpClient, uri.toHttpUrl())

            try {
                davResource.mkCol(null) { response ->
                    success = true
                }
            } catch (e: Exception) {
            }
        } catch (e: Exception) {
        }
        return success
    }

    /**
     * Asynchronous variant that reports through CreateFolderListener, with the status mapping
     * described at deleteFile.
     */
    fun createFolder(localpath : String, folder : String, listener : CreateFolderListener?) {
        _cancel = false
        networkScope.launch {
            try {
                val otherPath = buildLocalPath(localpath + "/" + folder, true)
                val uri = BASE_URL + urlEncode(otherPath)
                val httpClient = getHttpClient()
                val davResource = DavResource(httpClient, uri.toHttpUrl())
                davResource.mkCol(null) { response ->
                    listener?.onCreateFolderSuccess(response.code, "success")
                }
            } catch (e: IllegalArgumentException) {
                listener?.onCreateFolderFailure(400, e.localizedMessage ?: e.toString())
            } catch (e: Exception) {
                listener?.onCreateFolderFailure(if (e is HttpException) e.code else 400, e.localizedMessage ?: e.toString())
            }
        }
    }

    /**
     * Sets the remote last-modified property with a PROPPATCH to uriStr, which must already be
     * encoded. The preference picks the unit: "set_modification_date_s", the default, sends
     * seconds, and other values send milliseconds. A time 5,250 ms after the epoch is sent as 5 or
     * as 5250.
     */
    fun setModificationDate(uriStr: String, modificationDate : Date, listener : ModifyDateListener?) {
        var defaultSetDateMethod = "set_modification_date_s"
        var setDateMethod = PhotoSyncPrefs.getStringPreference(serviceConfiguration, "pref_key_modification_date_method", defaultSetDateMethod)

        // Once the preference is "set_modification_date_none", the listener gets status 200 at
        // once and no request is sent, so uploads still complete.
        if (setDateMethod == "set_modification_date_none") {
            listener?.onDateModificationSuccess(200, "")
            return
        }

        _cancel = false
        networkScope.launch {
            try {
                val httpClient = getHttpClient()
                val davResource = ExtendedDavResource(httpClient, uriStr.toHttpUrl(), Dav4jvm.log)
                var finalModificationDateAsString = ""
                if (setDateMethod == "set_modification_date_s") {
                    var finalModificationDate = modificationDate.time / 1000
                    finalModificationDateAsString = finalModificationDate.toString()
                } else {
                    var finalModificationDate = modificationDate.time
                    finalModificationDateAsString = finalModificationDate.toString()
                }

                // The property holds the number as plain text. trimIndent removes the indentation
                // shared by the raw string's lines.
                var xmlBuilder = """
            <?xml version='1.0' encoding='UTF-8' ?>
            <propertyupdate xmlns="DAV:">
                <set>
                    <prop>
                        <getlastmodified>${finalModificationDateAsString}</getlastmodified>
                    </prop>
                </set>
            </propertyupdate>
        """.trimIndent()

                davResource.proppatch(xmlBuilder) { response, hrefRelation ->
                    if (response.isSuccess()) {
                        listener?.onDateModificationSuccess(200, "success")
                        return@proppatch
                    } else {
                        // The server rejected the property update, so later uploads skip setting the date.
                        PhotoSyncPrefs.setPreference(
                            serviceConfiguration,
                            "pref_key_modification_date_method",
                            "set_modification_date_none"
                        )
                        listener?.onDateModificationFailure(
                            400,
                            "Setting file date with property update is not supported"
                        )
                        return@proppatch
                    }
                };
            } catch (e: IllegalArgumentException) {
                PhotoSyncPrefs.setPreference(serviceConfiguration, "pref_key_modification_date_method", "set_modification_date_none")
                listener?.onDateModificationFailure(400, "Setting file date with property update is not supported")
            } catch (e: NullPointerException) {
                PhotoSyncPrefs.setPreference(serviceConfiguration, "pref_key_modification_date_method", "set_modification_date_none")
                listener?.onDateModificationFailure(400, "Setting file date with property update is not supported")
            } catch (e: IOException) {
                // I/O failures are the only errors that leave the preference alone, so the next
                // upload tries the PROPPATCH again.
                listener?.onDateModificationFailure(400, e.localizedMessage ?: e.toString())
            } catch (e: Exception) {
                PhotoSyncPrefs.setPreference(serviceConfiguration, "pref_key_modification_date_method", "set_modification_date_none")
                listener?.onDateModificationFailure(400, "Setting file date with property update is not supported")
            }
        }
    }

    override fun reset() {
        _cancel = false
        super.reset()
    }

    /**
     * Drops every cached listing, so the next loadDirectory for any path asks the server even when
     * caching is on.
     */
    override fun clearCache() {
        synchronized(_folderCache) { _folderCache.clear() }
    }

    /**
     * Resolves through loadDirectory. With caching on, the answer can come from a cached listing
     * instead of a request.
     */
    fun fileExists(localpath: String, filename : String?, isDirectory : Boolean, filesize : Long, listener : FileExistsListener?) {
        networkScope.launch {
            loadDirectory(localpath, FileExistsDirectoryListener(filesize, listener, isDirectory, filename ?: ""))
        }
    }

    /**
     * Keeps a cached listing current after an upload without another PROPFIND. Nothing happens
     * unless caching is on and localpath already has a listing.
     */
    internal fun addFileToFolderCache(localpath : String, filename : String, size : Long) {
        synchronized(_folderCache) {
        if ((_useCache == true) && (_folderCache.containsKey(localpath)))
        {
            // An entry without size is recorded as a folder.
            if (size == 0L) {
                // Folder entries are appended without a duplicate check, so recording the same
                // folder twice lists it twice.
                var webDAVFile = WebDAVFile(filename)
                webDAVFile.length = size
                webDAVFile.isDirectory = true
                _folderCache[localpath]?.add(webDAVFile)
            } else {
                // An existing file entry with the same name, compared case-insensitively, is
                // replaced so its size stays current. A folder with that name is left in place.
                var fileFoundInFolderCache = _folderCache[localpath]?.find {
                    it.filename.equals(filename, ignoreCase = true) && !it.isDirectory
                }
                fileFoundInFolderCache?.let {
                    _folderCache[localpath]?.remove(it)
                }

                var webDAVFile = WebDAVFile(filename)
                webDAVFile.length = size
                webDAVFile.isDirectory = false
                _folderCache[localpath]?.add(webDAVFile)
            }
        }
        }
    }

    /**
     * Answered from the cached listing when possible, and the file is matched by name alone.
     */
    override fun fileInfo(fileName: String, path: String, listener: FileInfoListener) {
        networkScope.launch {
            loadDirectory(path, FileInfoDirectoryListener(fileName, listener))
        }
    }

    /**
     * Uploads one media file to localpath/folder/uploadFilename with PUT on the caller's thread,
     * then sets its modification date from mediaFile.taken. Success is only reported from the date
     * step. UploadFileModifyDateListener adds the file to the folder cache and reports success
     * whether or not the date could be set.
     */
    fun _uploadFileToFolder(config : ServiceConfiguration, mediaFile : MediaFile, uploadFilename: String, localpath: String, fileLen : Long, folder : String?, listener : UploadFileListener?, changeListener: ProgressRequestEntity.UploadListener?)
    {
        val folderPath = stringByAddingPathComponent(localpath, folder)
        var result = stringByAddingPathComponent(folderPath, uploadFilename)
        result = buildLocalPath(result, false)

        var uri: String = BASE_URL + urlEncode(result)
        var httpClient = getHttpClient(true, mediaFile)
        // Stored before the request so that cancel() can reach this upload's dispatcher.
        uploadClient = httpClient
        if (httpClient == null) {
            return
        }
        try {
            var davResource = DavResource(httpClient, uri.toHttpUrl())
            // A non-numeric preference makes parseInt throw NumberFormatException, which is an
            // IllegalArgumentException, so the first catch reports it as a 400 failure.
            var chunkSize = 1 * Integer.parseInt(PhotoSyncPrefs.getStringPreference(config, "pref_key_service_chunked_upload_size", "30"))
            // The chunk size preference is given in MB.
            var body : RequestBody = if (PhotoSyncPrefs.getBooleanPreference(config, "pref_key_service_chunked_upload", false) && (mediaFile.size >= chunkSize * 1024 * 1024)) {
                // Chunking needs the preference on and a file at least as large as the threshold.
                // With the default of 30, the threshold is 31,457,280 bytes, so a 40 MB file is
                // sent chunked and a 10 MB file as one body. Chunked progress is measured against
                // this fixed size.
                val fileSize = mediaFile.size
                mediaFile.asChunkedRequestBody(UploadProgressFixedLengthListener(changeListener, fileSize))
            } else {
                // A plain body reports progress against the content length passed to each
                // callback.
                mediaFile.asRequestBody(UploadProgressListener(changeListener))
            }
            // The PUT response is kept, so the final success reports its status code rather than
            // the date step's.
            davResource.put(body, null, null, false) { response ->
                setModificationDate(uri, mediaFile.taken, UploadFileModifyDateListener(listener, this@WebDAVRESTClient, folderPath, uploadFilename, fileLen, response))
            }
        } catch (e: IllegalArgumentException) {
            listener?.onFileUploadFailure(mediaFile, 400, e.localizedMessage ?: e.toString())
        } catch (e: Exception) {
            listener?.onFileUploadFailure(mediaFile, if (e is HttpException) e.code else 400, e.localizedMessage ?: e.toString())
        }
    }

    /**
     * Runs the whole upload on networkScope. It creates the folder chain, measures the file, and
     * then either uploads directly when overwriting is allowed or first asks the server for a safe
     * name. Without a service configuration the coroutine returns and the listener is not called.
     */
    fun uploadFileToFolder(mediaFile: MediaFile, fn: String, localpath : String, folder : String?, listener : UploadFileListener?, changeListener: ProgressRequestEntity.UploadListener?) {
        try {
            networkScope.launch {
                val config = serviceConfiguration
                if (config == null) {
                    return@launch
                }

                if (!folder.isNullOrEmpty()) {
                    // continueOnFailure is true, so folders that cannot be created do not stop the
                    // upload.
                    createFolderRecursive(localpath, folder ?: "", true)
                }

                var fileLen = mediaFile.calculateLength()

                if (!PhotoSyncPrefs.getFileOverwrite(config))
                {
                    // The JSON listener either reports an identical existing file as uploaded or
                    // calls _uploadFileToFolder with the name the server returned.
                    getSafeFilenameIfFileWithDifferentSizeAndNameExists(config, stringByAddingPathComponent(localpath, folder), fn, fileLen, 1, UploadFolderJsonResponseListener(listener, this@WebDAVRESTClient, config, mediaFile, localpath, fileLen, folder ?: "", changeListener))
                }
                else
                {
                    _uploadFileToFolder(config, mediaFile, fn, localpath, fileLen, folder, listener, changeListener)
                }
            }
        } catch (e: NullPointerException) {
            listener?.onFileUploadFailure(mediaFile, 400, PhotoSyncApp.getString(R.string.unknown_error))
        }
    }

    /**
     * Returns the first entry whose name matches case-insensitively, or null. Unlike
     * FileExistsDirectoryListener, it ignores type and size.
     */
    private fun fileExists(f : String, filelist : ArrayList<RemoteFile>): RemoteFile? {
        var file: RemoteFile? = filelist.find {
            it.filename.equals(f, ignoreCase = true)
        }

        return file?.let {
            it
        } ?: null
    }

    // Encodes a path for use in a URL, keeping the slashes and using %20 for spaces.
    fun urlEncode(s: String?): String {
        try {
            // URLEncoder applies form encoding, so "/My Photos/a+b.jpg" becomes
            // "%2FMy+Photos%2Fa%2Bb.jpg". The replacements then give "/My%20Photos/a%2Bb.jpg", and
            // the literal plus stays encoded.
            val a: String = URLEncoder.encode(s, "UTF-8")
            return a.replace("%2F", "/").replace("+", "%20")
        } catch (e: UnsupportedEncodingException) {
            return ""
        }

    }


    /**
     * Sends a depth-1 PROPFIND for resource types on localpath as a folder. Each response with
     * status 302 marks an error and keeps its status line. Every other response overwrites
     * location with its encoded href path, so the last one processed wins, and a member's path can
     * replace the folder's own.
     */
    fun propFind(localpath : String, listener : PropFindListener?) {
        networkScope.launch {
            try {
                val otherPath = buildLocalPath(localpath, true)
                val uri = BASE_URL + urlEncode(otherPath)

                val davResource = DavResource(getHttpClient(), uri.toHttpUrl())
                var location = ""
                var errorOccured = false
                var errorCode : StatusLine? = null
                davResource.propfind(1, ResourceType.NAME) { response, hrefRelation ->

                    if (response.status?.code == 302) {
                        errorOccured = true

                        errorCode = response.status
                    } else
                    {
                        location = response.href.encodedPath
                    }
                }
                // A single 302 makes the call fail even if other responses succeeded. The kept
                // status code and message are passed on, or 400 "propfind error" if none was kept.
                if (errorOccured) {
                    errorCode?.let {
                        listener?.onPropFindFailure(it.code, it.message)
                    } ?: listener?.onPropFindFailure(400, "propfind error")
                } else {
                    // redirectLocation is always empty here, and location is an encoded path, not
                    // a full URL.
                    listener?.onPropFindSuccess(location, "")
                }
            } catch (e: IllegalArgumentException) {
                listener?.onPropFindFailure(400, e.localizedMessage ?: e.toString())
            } catch (e: Exception) {
                listener?.onPropFindFailure(if (e is HttpException) e.code else 400, e.localizedMessage ?: e.toString())
            }
        }
    }

    /**
     * Lists the members of localpath. A usable cached listing is answered at once on the calling
     * thread without a request. Otherwise a depth-1 PROPFIND runs on networkScope.
     */
    fun loadDirectory(localpath: String, listener: LoadDirectoryListener?) {
        // The cached list is copied inside the lock, so the caller's list cannot change under a
        // concurrent addFileToFolderCache.
        val cachedContent = synchronized(_folderCache) { _folderCache[localpath]?.let { ArrayList<WebDAVFile>(it) } }
        // _useCache is checked after the lookup, so a listing cached earlier is ignored once
        // caching is switched off.
        if ((cachedContent != null) && (_useCache == true)) {
            // The shared current-folder list is replaced on both the cache path and the network
            // path, so it holds whichever listing was loaded last, by any caller.
            RemoteFileHelper.currentFolderContent.clear()
            RemoteFileHelper.currentFolderContent.addAll(cachedContent)
            listener?.onLoadDirectorySuccess(cachedContent)
            return
        }
        _cancel = false
        networkScope.launch {
            try {
                val otherPath = buildLocalPath(localpath, true)
                val uri = BASE_URL + urlEncode(otherPath)

                val davResource = DavResource(getHttpClient(), uri.toHttpUrl())
                var aFolderContent = ArrayList<WebDAVFile>()
                // Only MEMBER responses become entries. The folder's own SELF response and OTHER
                // hrefs are dropped, as are entries that WebDAVFile reports as hidden.
                davResource.propfind(1, ResourceType.NAME, ResourceType.COLLECTION, ResourceType.PRINCIPAL, CreationDate.NAME, GetLastModified.NAME, GetContentType.NAME, GetContentLength.NAME, AddMember.NAME, CurrentUserPrincipal.NAME, CurrentUserPrivilegeSet.NAME, DisplayName.NAME, GetETag.NAME, GroupMembership.NAME, Owner.NAME, QuotaAvailableBytes.NAME, QuotaUsedBytes.NAME, SupportedReportSet.NAME, SyncToken.NAME) { response, hrefRelation ->

                    if (hrefRelation == at.bitfire.dav4jvm.Response.HrefRelation.MEMBER) {
                        var webDavFile = WebDAVFile(response, BASE_URL)
                        if (!webDavFile.isHidden())
                        {
                            aFolderContent.add(webDavFile)
                        }
                    }
                }

                // The cache gets its own copy, so changes the listener makes to the list it
                // receives do not alter the cached listing.
                if (_useCache == true)
                {
                    synchronized(_folderCache) { _folderCache.put(localpath, ArrayList<WebDAVFile>(aFolderContent)) }
                }
                RemoteFileHelper.currentFolderContent.clear()
                RemoteFileHelper.currentFolderContent.addAll(aFolderContent)
                listener?.onLoadDirectorySuccess(aFolderContent)

            } catch (e: IllegalArgumentException) {
                listener?.onLoadDirectoryFailure(400, e.localizedMessage ?: e.toString())
            } catch (e: Exception) {
                listener?.onLoadDirectoryFailure(if (e is HttpException) e.code else 400, e.localizedMessage ?: e.toString())
            }
        }
    }

    /**
     * Blocking variant that always asks the server and never reads or fills the cache, but it
     * still replaces the shared current-folder list. Errors become RemoteDirectoryLoadException,
     * carrying the HTTP status as a string or "400".
     */
    @Throws(RemoteDirectoryLoadException::class)
    fun loadDirectory(localpath: String): ArrayList<RemoteFile> {
        try {
            val otherPath = buildLocalPath(localpath, true)
            val uri = BASE_URL + urlEncode(otherPath)

            val davResource = DavResource(getHttpClient(), uri.toHttpUrl())
            var aFolderContent = ArrayList<RemoteFile>()
            davResource.propfind(1, ResourceType.NAME, ResourceType.COLLECTION, ResourceType.PRINCIPAL, CreationDate.NAME, GetLastModified.NAME, GetContentType.NAME, GetContentLength.NAME, AddMember.NAME, CurrentUserPrincipal.NAME, CurrentUserPrivilegeSet.NAME, DisplayName.NAME, GetETag.NAME, GroupMembership.NAME, Owner.NAME, QuotaAvailableBytes.NAME, QuotaUsedBytes.NAME, SupportedReportSet.NAME, SyncToken.NAME) { response, hrefRelation ->

                if (hrefRelation == at.bitfire.dav4jvm.Response.HrefRelation.MEMBER) {
                    var webDavFile = WebDAVFile(response, BASE_URL)
                    if (!webDavFile.isHidden())
                    {
                        aFolderContent.add(webDavFile)
                    }
                }
            }
            RemoteFileHelper.currentFolderContent.clear()
            RemoteFileHelper.currentFolderContent.addAll(aFolderContent)
            return aFolderContent
        } catch (e: IllegalArgumentException) {
            throw RemoteDirectoryLoadException("400", e.localizedMessage ?: e.toString())
        } catch (e: Exception) {
            throw RemoteDirectoryLoadException((if (e is HttpException) e.code.toString() else "400"), e.localizedMessage ?: e.toString())
        }
    }

    // Reads up to len bytes from position into b at off; returns -1 when nothing was read.
    @Synchronized
    override fun readChunk(file: RemoteFile, b: ByteArray, position: Long, off: Int, len: Int): Int {
        // @Synchronized serialises calls on this client, so chunk reads queue behind each other,
        // each one with its own GET.
        var read = 0
        try {
            val otherPath = buildLocalPathWithoutDirectory(file.fullpath, false)
            val uri = BASE_URL + urlEncode(otherPath)

            val httpClient = getHttpClient()
            val davResource = DavResource(httpClient, uri.toHttpUrl())

            var toReadLen = len
            // Position 0 uses a plain GET and reads the first bytes of the body. Later positions
            // send a Range header.
            if ((position) <= 0L) {
                davResource.get("*/*") { response ->
                    response.body?.let { body ->
                        val stream: InputStream? = body.byteStream()
                        // The clamp keeps readFully from asking for more than the file holds. A
                        // 300,000-byte file read with len 1,048,576 reads 300,000 bytes.
                        if (len >= file.length) {
                            toReadLen = file.length.toInt()
                        }
                        val source: BufferedSource? = stream?.source()?.buffer()
                        var buffer = Buffer()
                        // okio's readFully throws EOFException when the body ends before toReadLen
                        // bytes. The catch below then leaves read at 0, so the method returns -1.
                        source?.readFully(buffer, toReadLen.toLong())
                        read = buffer.size.toInt()
                        buffer.readByteArray().copyInto(b, off, 0, read)
                        stream?.close()
                    }
                }
            } else {
                var range = HashMap<String, String>()
                // The range is inclusive. Position 2,097,152 with len 1,048,576 asks for bytes
                // 2097152-3145727, and for a 2,500,000-byte file the clamp below cuts toReadLen to
                // 402,848.
                range.put("Range", "bytes=${position}-${position + len - 1}")

                davResource.get("*/*", range) { response ->
                    response.body?.let { body ->
                        val stream: InputStream? = body.byteStream()
                        if (position + len >= file.length) {
                            toReadLen = (file.length - position).toInt()
                        }
                        val source: BufferedSource? = stream?.source()?.buffer()
                        var buffer = Buffer()
                        source?.readFully(buffer, toReadLen.toLong())
                        read = buffer.size.toInt()
                        buffer.readByteArray().copyInto(b, off, 0, read)
                        stream?.close()
                    }
                }
            }
        } catch (e: Exception) {
        }
        // A read of 0 bytes and an exception caught before read was set both end here as -1.
        if (read == 0) {
            return -1
        }
        return read
    }

    /**
     * Builds the URL for fetching a remote file with another HTTP stack, and no client is built
     * here. Pair it with downloadHeadersForRemoteFile.
     */
    fun downloadUrlForRemoteFile(file : RemoteFile) : String {
        val otherPath = buildLocalPathWithoutDirectory(file.fullpath, false)
        return BASE_URL + urlEncode(otherPath)
    }

    /**
     * "identity" asks the server not to compress the body. The Authorization value is the same
     * preemptive basic credential that AuthorizationInterceptor adds to this client's own
     * requests.
     */
    fun downloadHeadersForRemoteFile(file : RemoteFile) : Map<String, String> {
        var headers = HashMap<String,String>()
        headers["Accept"] = "*/*"
        headers["Accept-Encoding"] = "identity"
        headers["Authorization"] = "Basic " + base64Encode(_username + ":" + _password)
        headers["User-Agent"] = PhotoSyncApp.getAppUserAgentString()
        return headers
    }

    /**
     * Streams the whole remote file into tempfile in 8 KB blocks on networkScope. A task that is
     * already cancelled stops the method before any request is sent.
     */
    override fun downloadRemoteFileToTempfile(file: RemoteFile, tempfile: File, listener: DownloadFileListener?, task: CoroutinesAsyncTask<*, *, *>?) {
        if (task?.isCancelled == true) {
            return
        }
        networkScope.launch {
            try {
                val otherPath = buildLocalPathWithoutDirectory(file.fullpath, false)
                val uri = BASE_URL + urlEncode(otherPath)

                val httpClient = getHttpClient()
                val davResource = DavResource(httpClient, uri.toHttpUrl())
                var read = 0
                davResource.get("*/*") { response ->
                    response.body?.let { body ->

                        val stream: InputStream? = body.byteStream()
                        // FileOutputStream truncates an existing tempfile, so a retry starts from
                        // an empty file.
                        val output: OutputStream = FileOutputStream(tempfile)
                        try {
                        var totalRead: Long = 0
                        val buffer = ByteArray(8 * 1024)
                        var numRead = 0
                        // read returns -1 at the end of the body, which ends the loop. Each block
                        // is written and counted, and the running total is reported against
                        // file.length.
                        while (stream?.read(buffer).also { numRead = it!! } as Int > 0) {
                            read = numRead
                            if (task?.isCancelled == true) {
                                httpClient.dispatcher.cancelAll()
                                output.close()
                                stream?.close()

                                tempfile.delete()
                            }
                            output.write(buffer, 0, read)
                            totalRead += read
                            listener?.onFileDownloadProgress(file, totalRead, file.length)
                        }


                        } finally {
                            // finally releases the file handle even if a read or write throws,
                            // before the outer catch deletes tempfile.
                            output.close()
                        }
                        stream?.close()

                        if (task?.isCancelled == true) {
                            tempfile.delete()
                        }

                        listener?.onFileDownloadSuccess(file, response.code, "success")
                    }
                }
            } catch (e: IllegalArgumentException) {
                listener?.onFileDownloadFailure(file, 400, e.localizedMessage ?: e.toString())
            } catch (e: Exception) {
                // Only failures other than IllegalArgumentException delete tempfile. A malformed
                // URL fails before anything is written.
                tempfile.delete()
                listener?.onFileDownloadFailure(file, if (e is HttpException) e.code else 400, e.localizedMessage ?: e.toString())
            }
        }
    }

    /**
     * Downloads the file the same way into a fresh .tmp file, and processFileForFullScreenPreview
     * runs on it before success is reported. If no temporary file can be obtained, the method
     * returns without calling the listener.
     */
    override fun createFullScreenPreview(file: RemoteFile, listener: AbstractPhotoSyncTransferClient.CreateFullScreenPreviewListener?, task: CoroutinesAsyncTask<*, *, *>?) {
        if (task?.isCancelled == true) {
            return
        }
        val tempFile = TemporaryDataManager.getTemporaryFile(".tmp") ?: return
        networkScope.launch {
            try {
                val otherPath = buildLocalPathWithoutDirectory(file.fullpath, false)
                val uri = BASE_URL + urlEncode(otherPath)

                val httpClient = getHttpClient()
                val davResource = DavResource(httpClient, uri.toHttpUrl())
                var read = 0
                davResource.get("*/*") { response ->
                    response.body?.let { body ->

                        val stream: InputStream? = body.byteStream()
                        val output: OutputStream = FileOutputStream(tempFile)
                        var totalRead: Long = 0
                        val buffer = ByteArray(8 * 1024)
                        var numRead = 0
                        while (stream?.read(buffer).also { numRead = it!! } as Int > 0) {
                            read = numRead
                            if (task?.isCancelled == true) {
                                httpClient.dispatcher.cancelAll()
                                output.close()
                                stream?.close()

                                tempFile.delete()
                            }
                            output.write(buffer, 0, read)
                            totalRead += read
                            listener?.onFileDownloadProgress(file, totalRead, file.length)
                        }


                        output.close()
                        stream?.close()

                        if (task?.isCancelled == true) {
                            tempFile.delete()
                        }

                        processFileForFullScreenPreview(file, tempFile)
                        listener?.onFileDownloadSuccess(file, response.code, "success")
                    }
                }
            } catch (e: IllegalArgumentException) {
                listener?.onFileDownloadFailure(file, 400, e.localizedMessage ?: e.toString())
            } catch (e: Exception) {
                listener?.onFileDownloadFailure(file, if (e is HttpException) e.code else 400, e.localizedMessage ?: e.toString())
            }
        }
    }


    // Reads the file in 1 MB chunks (at most 15 MB) until a progressive thumbnail could be generated.
    override fun progressiveImageDownload(file: RemoteFile, loadLimit: Long, task: CoroutinesAsyncTask<*, *, *>?, listener: AbstractPhotoSyncTransferClient.ProgressiveImageDownloadListener) {
        // Failure codes are 3 without a service configuration, 2 when a video yields no thumbnail,
        // and 4 for read failures and for anything ProgressiveThumbnailForwarder relays.
        serviceConfiguration?.let {
            if (file.isVideo()) {
                var bitmap = retrieveVideoThumbnail(file, task)
                bitmap?.let {
                    listener.onSuccess(it)
                } ?: listener.onFailure(2, "no progressive image found")
            } else {
                var remoteFileBuffer = ByteArray(1024 * 1024)
                // The accumulation buffer is the file length capped at 15 MB, so a 3.5 MB file
                // gets 3,670,016 bytes.
                var fileBuffer = ByteArray(min(file.length, 15 * 1024 * 1024.toLong()).toInt())
                var read=0L
                var fileRead=0L
                var isProgressive = true
                while (isProgressive) {
                    // Reads are sequential at fileRead. For that 3.5 MB file, reads at 0, 1 MB and
                    // 2 MB return full chunks, and the read at 3 MB returns 524,288 bytes. If the
                    // generator still wants more, the next read starts at the end of the file,
                    // returns -1 and ends with "0 bytes read".
                    read = this.readChunk(file, remoteFileBuffer, fileRead, 0, 1024 * 1024).toLong()
                    if (read <= 0L) {
                        listener.onFailure(4, "0 bytes read")
                        return
                    }
                    remoteFileBuffer.copyInto(fileBuffer, fileRead.toInt(), 0, read.toInt());
                    fileRead += read;
                    // The generator gets a fresh copy of the bytes read so far and returns whether
                    // another chunk is wanted. Its results reach the listener through the
                    // forwarder, so the loop itself only reports read failures.
                    isProgressive = BitmapUtil.continueGeneratingProgressiveThumbnailForRemoteFile(file, fileBuffer.copyOfRange(0, fileRead.toInt()), 500, false, 15 * 1024 * 1024.toLong(), it, ProgressiveThumbnailForwarder(listener))
                }
            }
        } ?: listener.onFailure(3, "no service configuration found")
    }

    /**
     * Turns the callback API into a blocking call. The latch is released by either callback, and
     * the result is null on failure or interruption. When progressiveImageDownload calls back
     * before returning, await returns immediately.
     */
    override fun asThumbnailInputStream(file: RemoteFile, size: Size): InputStream? {
        var countDownLatch: CountDownLatch = CountDownLatch(1);
        var generatedThumbnail : Bitmap? = null
        progressiveImageDownload(file, 15 * 1024 * 1024, null, object: ProgressiveImageDownloadListener {
            override fun onSuccess(thumbnail: Bitmap) {
                generatedThumbnail = thumbnail
                countDownLatch.countDown()
            }

            override fun onFailure(errorCode: Int, errorMessage: String) {
                countDownLatch.countDown()
            }
        })
        try {
            countDownLatch.await()
        } catch (e: InterruptedException) { }
        return generatedThumbnail?.toInputStream()
    }

    // Loads only the first 128 KB of the image; a full thumbnail is generated on Wi-Fi when that fails.
    override fun readExifThumbnail(file: RemoteFile, task: CoroutinesAsyncTask<*, *, *>?) : Bitmap? {
        if (task?.isCancelled == true) {
            return null
        }
        // Videos skip both the partial download and the Wi-Fi fallback.
        if (file.isVideo()) {
            return retrieveVideoThumbnail(file, task)
        }
        var result: Bitmap? = null

        try {
            val otherPath = buildLocalPathWithoutDirectory(file.fullpath, false)
            val uri = BASE_URL + urlEncode(otherPath)

            val httpClient = getHttpClient()
            val davResource = DavResource(httpClient, uri.toHttpUrl())
            var read = 0
            // If no temp file is available the callback returns early and result stays null, which
            // still allows the Wi-Fi fallback below.
            davResource.get("*/*") { response ->
                response.body?.let { body ->
                    val tempFile = TemporaryDataManager.getTemporaryFile("jpg") ?: return@get

                    val stream: InputStream? = body.byteStream()
                    val output: OutputStream = FileOutputStream(tempFile)
                    var totalRead: Long = 0
                    val buffer = ByteArray(8 * 1024)
                    var numRead = 0
                    while (stream?.read(buffer).also { numRead = it!! } as Int > 0) {
                        // The limit is checked before each write, so writing goes on while fewer
                        // than 131,072 bytes are stored, and the file can end up to one 8 KB block
                        // past 128 KB.
                        if ((totalRead) >= (128 * 1024L)) {
                            break
                        }
                        read = numRead
                        if (task?.isCancelled == true) {
                            httpClient.dispatcher.cancelAll()
                            output.close()
                            stream?.close()

                            tempFile.delete()
                        }
                        output.write(buffer, 0, read)
                        totalRead += read
                    }

                    output.close()
                    stream?.close()

                    if (task?.isCancelled == true) {
                        tempFile.delete()
                    }

                    // A temp file under 128 KB means the whole image arrived, so it is decoded
                    // normally at 500. Otherwise the truncated prefix goes to progressiveImage.
                    if (tempFile.length() < 128 * 1024L) {
                        result = BitmapUtil.decodeFile(tempFile, 500, false)
                        tempFile.delete()
                    }
                    else
                    {
                        val fis = FileInputStream(tempFile)
                        result = fis.use { BitmapUtil.progressiveImage(it) }

                        tempFile.delete()
                    }
                }
            }
        } catch (e: Exception) {
            // An exception returns null straight away and skips the Wi-Fi fallback.
            return null
        }

        // The full download only runs on Wi-Fi.
        if ((result == null) && (PhotoSyncApp.isWifi())) {
            return generateThumbnail(file, task)
        }
        return result
    }

    /**
     * Downloads the entire file into a temporary jpg, decodes it at 500 and deletes it. Any
     * exception yields null.
     */
    private fun generateThumbnail(file: RemoteFile, task: CoroutinesAsyncTask<*, *, *>?) : Bitmap? {
        if (task?.isCancelled == true) {
            return null
        }
        var result: Bitmap? = null

        try {
            val otherPath = buildLocalPathWithoutDirectory(file.fullpath, false)
            val uri = BASE_URL + urlEncode(otherPath)

            val httpClient = getHttpClient()
            val davResource = DavResource(httpClient, uri.toHttpUrl())
            var read = 0
            davResource.get("*/*") { response ->
                response.body?.let { body ->
                    var tempFile = TemporaryDataManager.getTemporaryFile("jpg")

                    val stream: InputStream? = body.byteStream()
                    val output: OutputStream = FileOutputStream(tempFile)
                    val buffer = ByteArray(8 * 1024)
                    var numRead = 0
                    while (stream?.read(buffer).also { numRead = it!! } as Int > 0) {
                        read = numRead
                        if (task?.isCancelled == true) {
                            httpClient.dispatcher.cancelAll()
                            output.close()
                            stream?.close()

                            tempFile?.delete()
                        }
                        output.write(buffer, 0, read)
                    }

                    output.close()
                    stream?.close()

                    if (task?.isCancelled == true) {
                        tempFile?.delete()
                    }
                    tempFile?.let { tmp ->
                        result = BitmapUtil.decodeFile(tmp, 500, false)
                        tmp.delete()
                    }
                }
            }
        } catch (e: Exception) {
            return null
        }

        return result
    }

    /**
     * Same as deleteFile, but it addresses the file by its full path without the configured
     * directory and reports through the superclass's DeleteFileListener callbacks.
     */
    override fun deleteRemoteFile(file: RemoteFile, listener: AbstractPhotoSyncTransferClient.DeleteFileListener?) {
        networkScope.launch {
            try {
                val otherPath = buildLocalPathWithoutDirectory(file.fullpath, false)
                val uri = BASE_URL + urlEncode(otherPath)
                val httpClient = getHttpClient()
                val davResource = DavResource(httpClient, uri.toHttpUrl())
                davResource.delete(null, null) { response ->
                    listener?.onFileDeleteSuccess(response.code, "success")
                }
            } catch (e: IllegalArgumentException) {
                listener?.onFileDeleteFailure(400, e.localizedMessage ?: e.toString())
            } catch (e: Exception) {
                listener?.onFileDeleteFailure(if (e is HttpException) e.code else 400, e.localizedMessage ?: e.toString())
            }
        }
    }

    /**
     * Nothing to release here, because each operation builds its own OkHttpClient through
     * getHttpClient.
     */
    override fun disconnect() {

    }

    /**
     * Holds one instance for the whole process, shared by every caller of getInstance.
     */
    companion object {
        private var _client: WebDAVRESTClient? = null
        val TAG = "WebDAVRESTClient"

        /**
         * Creates the instance on first use. Later calls with settings re-initialise that same
         * instance, so every holder switches to the new server, and a null argument returns it
         * unchanged.
         */
        fun getInstance(settings: ServiceConfiguration?): WebDAVRESTClient {
            if (_client == null) {
                if (settings != null) {
                    _client = WebDAVRESTClient(settings)
                } else {
                    _client = WebDAVRESTClient()
                }
            } else if (settings != null) {
                _client?.initWithSettings(settings)
            }
            return _client!!
        }
    }

    open interface PropFindListener {
        open fun onPropFindSuccess(localPath: String?, redirectLocation : String?);
        open fun onPropFindFailure(statusCode : Int, statusText : String?);
    }

    /**
     * Callbacks run on the caller's thread for a cached listing and on a networkScope coroutine
     * otherwise.
     */
    interface LoadDirectoryListener {
        public fun onLoadDirectorySuccess(files: ArrayList<WebDAVFile>)
        public fun onLoadDirectoryFailure(statusCode: Int, statusText: String?)
    }

    /**
     * identical means that some matching entry has the expected byte size, as
     * FileExistsDirectoryListener decides.
     */
    interface FileExistsListener {
        public fun onFileExistsSuccess(exists: Boolean, identical : Boolean)
        public fun onFileExistsFailure(statusCode: Int, statusText: String?)
    }

    interface CreateFolderListener {
        public fun onCreateFolderSuccess(statusCode: Int, statusText: String?)
        public fun onCreateFolderFailure(statusCode: Int, statusText: String?)
    }

    interface ModifyDateListener {
        public fun onDateModificationSuccess(statusCode: Int, statusText: String?)
        public fun onDateModificationFailure(statusCode: Int, statusText: String?)
    }

    /**
     * Used by deleteFile. deleteRemoteFile reports through the superclass listener instead.
     */
    interface DeleteFileListener {
        public fun onDeleteFileSuccess(statusCode: Int, statusText: String)
        public fun onDeleteFileFailure(statusCode: Int, statusText: String)
    }

    // Sends the credentials preemptively as basic authentication on every request.
    internal class AuthorizationInterceptor(
        private val username: String,
        private val password: String
    ) : Interceptor {
        @Throws(IOException::class)
        override fun intercept(chain: Interceptor.Chain): Response {
            return chain.proceed(signedRequest(chain.request()))
        }

        /**
         * header() replaces any Authorization value already on the request, so this value wins
         * over one set earlier in the chain.
         */
        private fun signedRequest(request: Request): Request {
            val value = base64Encode("$username:$password")

            return request
                .newBuilder()
                .header("Authorization", "Basic $value")
                .build()
        }
    }
}
