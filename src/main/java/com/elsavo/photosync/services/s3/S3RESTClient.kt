/*
 * Talks to S3 or an S3-compatible store over plain HTTP. Each request signs its headers with
 * hand-built Signature Version 4: canonicalStringForVerb, then scopeForRegionAndService, then
 * signatureKey, ending in an Authorization header. Paths pass through buildFullPath, which adds
 * the configured directory, and then bucketAndPrefixFromPath, which splits off the bucket as the
 * first URL path segment. Credentials come from the s3_ fields, or from the _tmp fields while
 * checkLogin tests new ones. Uploads use one PUT, or a multipart sequence of start, parts, finish
 * and abort that shares chunkedUploadId, chunkedUploadUrl and uploadCall; listings, uploads and
 * HEADs are enqueued, while chunk reads, thumbnails and downloads block on execute.
 */
package com.elsavo.photosync.services.s3

import android.graphics.Bitmap
import android.util.Size
import com.google.common.hash.Hashing
import com.google.common.io.Files
import com.elsavo.background.CoroutinesAsyncTask
import com.elsavo.extensions.*
import com.elsavo.httptools.TransferProgressRequestBody
import com.elsavo.photosync.BitmapUtil
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.ProgressiveThumbnailRemoteListener
import com.elsavo.photosync.administration.TemporaryDataManager
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.services.ProgressRequestEntity.UploadListener
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.toInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.UnsupportedEncodingException
import java.net.MalformedURLException
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.TimeZone
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.buffer
import okio.sink

/**
 * getInstance in the companion keeps one shared instance in _client. Every credential change made
 * through initWithSettings, getInstance or checkLogin therefore applies to all later requests
 * signed by that instance, whoever started them.
 */
@Suppress("UNUSED_PARAMETER", "RedundantIf", "RedundantOpenModifier", "KotlinConstantConditions", "ControlFlowWithEmptyBody", "SimpleRedundantLet", "HasPlatformType")
class S3RESTClient : AbstractPhotoSyncTransferClient {

    /**
     * Holds the call of the latest upload-related request: the multipart start, a part, the
     * finish, the abort or a single PUT. Each of those overwrites it, so cancel can stop only the
     * one sent last.
     */
    private var uploadCall: Call? = null
    /**
     * Default 0x1e00000 = 31,457,280 bytes (30 × 1024 × 1024). uploadFileWithNameToFolder sets it
     * again for every multipart upload.
     */
    internal var uploadChunkSize: Long = 0x1e00000
    /**
     * Emptied at the start of every upload in uploadFileWithNameToFolder. cancel sends a multipart
     * abort only while this holds a non-empty id.
     */
    internal var chunkedUploadId: String = ""
    /**
     * Unencoded object path such as "/bucket/prefix/name", written by chunkedUpload before each
     * part is sent. abortLargeFileUpload builds its DELETE URL from it, so an abort targets the
     * object that received the most recent part.
     */
    private var chunkedUploadUrl: String = ""

    /**
     * Saved configuration. The getters below read these five fields unless checkingLogin is true.
     */
    private var s3_access_key_id: String = ""
    private var s3_secret_access_key: String = ""
    private var s3_optional_api_url: String = ""
    private var s3_region: String = ""
    private var s3_directory: String = ""

    /**
     * Values under test during checkLogin. Both of its result callbacks reset all five to empty
     * before notifying the listener, which switches the getters back to the s3_ fields.
     */
    private var _tmpRegion: String = ""
    private var _tmpAccessKeyId: String = ""
    private var _tmpSecretAccessKey: String = ""
    private var _tmpOptionalApiUrl: String = ""
    private var _tmpDirectory: String = ""

    /**
     * Leaves every credential empty. getInstance uses it when no settings are given and relies on
     * a later initWithSettings call to fill them in.
     */
    constructor() : super()

    /**
     * The configuration's username becomes the access key id, and its decrypted password becomes
     * the secret key.
     */
    constructor(settings: ServiceConfiguration) : super(settings) {
        var decryptedPassword: String = ""
        // If decryption throws, the secret stays empty and every request is signed with an empty
        // key instead of failing here.
        try {
            decryptedPassword = PhotoSyncApp.decrypt(settings.password)
        } catch (e: Exception) {
        }

        initWithSettings(
            settings.username,
            decryptedPassword,
            PhotoSyncPrefs.getStringPreference(settings, "region"),
            settings.directory,
            PhotoSyncPrefs.getStringPreference(settings, "optional_api_url")
        )
    }

    constructor(accessKeyId: String, secretAccessKey: String, region: String, directory: String, optionalApiUrl: String)
            : super() {
        initWithSettings(accessKeyId, secretAccessKey, region, directory, optionalApiUrl)
    }

    /**
     * Besides loading the five values, it assigns serviceConfiguration. storageClass, the sse
     * preference and the chunked-upload preferences are read from it.
     */
    protected fun initWithSettings(settings: ServiceConfiguration) {
        var decryptedPassword: String = ""
        try {
            decryptedPassword = PhotoSyncApp.decrypt(settings.password)
        } catch (e: Exception) {
        }

        serviceConfiguration = settings

        initWithSettings(
            settings.username,
            decryptedPassword,
            PhotoSyncPrefs.getStringPreference(settings, "region"),
            settings.directory,
            PhotoSyncPrefs.getStringPreference(settings, "optional_api_url")
        )
    }

    /**
     * Stores the values as given. Region and directory are normalised only when read, through
     * s3Region and s3Directory.
     */
    protected fun initWithSettings(accessKeyId: String, secretAccessKey: String, region: String, directory: String, optionalApiUrl: String) {
        s3_access_key_id = accessKeyId
        s3_secret_access_key = secretAccessKey
        s3_region = region
        s3_directory = directory
        s3_optional_api_url = optionalApiUrl
    }

    // While checkLogin runs, the credentials under test in the _tmp fields are the ones used.
    private val checkingLogin: Boolean
        get() = _tmpAccessKeyId.length > 0 || _tmpSecretAccessKey.length > 0 || _tmpRegion.length > 0 || _tmpOptionalApiUrl.length > 0 || _tmpDirectory.length > 0

    val s3Region: String
        get() {
            // Both an empty region and the literal "unknown" fall back to us-east-1, so the
            // signing scope never has an empty region. For example, "" and "unknown" both give
            // us-east-1, while "eu-west-1" is kept.
            val region = if (checkingLogin) _tmpRegion else s3_region
            return if (region.length > 0) {
                if (region == "unknown") "us-east-1" else region
            } else {
                "us-east-1"
            }
        }

    val accessKeyId: String
        get() = if (checkingLogin) _tmpAccessKeyId else s3_access_key_id

    val secretAccessKey: String
        get() = if (checkingLogin) _tmpSecretAccessKey else s3_secret_access_key

    val optionalApiUrl: String
        get() = if (checkingLogin) _tmpOptionalApiUrl else s3_optional_api_url

    val s3Directory: String
        get() {
            val directory = if (checkingLogin) _tmpDirectory else s3_directory
            // Removes only one trailing slash: "bucket/photos/" becomes "bucket/photos", and
            // "bucket/photos//" becomes "bucket/photos/".
            return if (directory.endsWith("/")) {
                directory.substring(0, directory.length - 1)
            } else {
                directory
            }
        }

    val storageClass: String
        get() {
            // Without a configuration the result is "none". Callers add x-amz-storage-class only
            // when the value differs from "none", so that header, and its place in the signature,
            // exist only when a class is chosen.
            return if (serviceConfiguration != null) {
                PhotoSyncPrefs.getStringPreference(serviceConfiguration!!, "PREF_KEY_S3_STORAGE_CLASS", "none")
            } else {
                "none"
            }
        }

    val baseUrl: String
        get() {
            // Any optional URL beginning with "http" replaces the regional endpoint and loses one
            // trailing slash. Otherwise the host is built from s3Region, so changing the region
            // also changes the endpoint. The bucket is always added later as a path segment, not
            // as a host prefix.
            return if (optionalApiUrl.startsWith("http")) {
                if (optionalApiUrl.endsWith("/")) optionalApiUrl.substring(0, optionalApiUrl.length - 1)
                else optionalApiUrl
            } else {
                String.format("https://s3.%s.amazonaws.com", s3Region)
            }
        }

    private val currentTimestamp: String
        get() {
            // Formats as eight date digits, "T", six time digits and "Z" in UTC. The signing code
            // relies on that exact shape, for example timeStamp.substring(0, 8) for the date.
            val dateFormatter = SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'")
            dateFormatter.timeZone = TimeZone.getTimeZone("UTC")
            val dateString = dateFormatter.format(Date())
            // Each read records the value on this thread, so the scope built next by
            // scopeForRegionAndService uses the same date as the x-amz-date header, even across
            // midnight UTC.
            lastTimestamp.set(dateString)
            return dateString
        }

    /**
     * Kept per thread so requests signed at the same time on different threads cannot take each
     * other's date. Only currentTimestamp writes it, and it is never cleared.
     */
    private val lastTimestamp = ThreadLocal<String>()

    /**
     * The date is taken from the timestamp last read on this thread, or else formatted in UTC, so
     * both match the credential scope the server expects.
     */
    private fun scopeForRegionAndService(region: String, service: String): String {
        val dateFormatter = SimpleDateFormat("yyyyMMdd")
        dateFormatter.timeZone = TimeZone.getTimeZone("UTC")
        val dateString = lastTimestamp.get()?.substring(0, 8) ?: dateFormatter.format(Date())
        // Gives "date/region/service/aws4_request". This must equal the Credential scope that each
        // caller writes into the Authorization header from the same timestamp and region.
        return String.format("%s/%s/%s/%s", dateString, region, service, "aws4_request")
    }

    /**
     * Builds the canonical request from the verb, the encoded path, the query string, the headers,
     * the signed-header list and the payload hash. Its hash is what the signature covers, so any
     * difference from what is actually sent makes the server reject the request.
     */
    private fun canonicalStringForVerb(verb: String, url: String, queryString: String, canonical: HashMap<String, String>, payloadHash: String): String {
        var headersStr = ""
        var signedHeaders = ""
        if (canonical.size > 0) {
            // Headers are sorted by String order. Every caller here uses lowercase ASCII names, so
            // this order and the lowercase signed-header list agree, and callers rebuild
            // SignedHeaders with the same sort.
            val sortedKeys = canonical.toSortedMap().keys
            sortedKeys.forEach {
                var key = it.trim()
                val value = canonical[it]?.trim()
                headersStr += key
                headersStr += ":"
                headersStr += value
                headersStr += "\n"
                var signedHeader = it.trim().lowercase()
                signedHeaders += signedHeader
                signedHeaders += ";"
            }
            // The last newline is removed here because the format string adds "\n\n" after
            // headersStr, which restores it and adds the blank line. For host,
            // x-amz-content-sha256 and x-amz-date the headers end with "x-amz-date:d", and the
            // signed list is "host;x-amz-content-sha256;x-amz-date".
            headersStr = if (headersStr.length > 0) headersStr.substring(0, headersStr.length - 1) else headersStr
            signedHeaders = if (signedHeaders.length > 0) signedHeaders.substring(0, signedHeaders.length - 1) else signedHeaders
        }
        // Order of the fields: verb, path, query, header lines, blank line, signed headers,
        // payload hash. An empty query still keeps its own empty line.
        val canonicalString = String.format("%s\n%s\n%s\n%s\n\n%s\n%s", verb, url, queryString, headersStr, signedHeaders, payloadHash)

        return canonicalString
    }

    /**
     * Tests credentials without saving them. It puts them in the _tmp fields, so every getter and
     * signature uses them, and makes one request. With a directory it lists that directory;
     * without one it lists buckets. Any other request sent by this shared instance before the
     * response arrives is also signed with the values under test.
     */
    fun checkLogin(accessKeyId: String, secretAccessKey: String, region: String, directory: String, optionalApiUrl: String, l: ICheckLoginListener?) {
        _tmpRegion = region
        _tmpAccessKeyId = accessKeyId
        _tmpSecretAccessKey = secretAccessKey
        _tmpOptionalApiUrl = optionalApiUrl
        _tmpDirectory = directory
        // A configured directory starts with its bucket, so listing "" through buildFullPath lists
        // that directory itself. A failure there reports the login as failed.
        if (directory.length > 0) {
            listRequestForPath("", object : IListFolderListener {
                override fun onListFolderSuccess(folders: List<S3File>, files: List<S3File>) {
                    _tmpRegion = ""
                    _tmpAccessKeyId = ""
                    _tmpSecretAccessKey = ""
                    _tmpOptionalApiUrl = ""
                    _tmpDirectory = ""
                    l?.onLoginSuccess()
                }

                override fun onListFolderFailure(e: Exception) {
                    _tmpRegion = ""
                    _tmpAccessKeyId = ""
                    _tmpSecretAccessKey = ""
                    _tmpOptionalApiUrl = ""
                    _tmpDirectory = ""
                    l?.onLoginFailure(e)
                }
            })
        } else {
            // With no directory, the only check is whether the account can list its buckets at the
            // endpoint root.
            listBuckets(object : IListBucketsListener {
                override fun onListBucketsSuccess(buckets: List<Bucket>) {
                    _tmpRegion = ""
                    _tmpAccessKeyId = ""
                    _tmpSecretAccessKey = ""
                    _tmpOptionalApiUrl = ""
                    _tmpDirectory = ""
                    l?.onLoginSuccess()
                }

                override fun onListBucketsFailure(e: Exception) {
                    _tmpRegion = ""
                    _tmpAccessKeyId = ""
                    _tmpSecretAccessKey = ""
                    _tmpOptionalApiUrl = ""
                    _tmpDirectory = ""
                    l?.onLoginFailure(e)
                }
            })
        }
    }

    interface IListBucketsListener {
        /**
         * Both methods default to doing nothing, so implementations override only the outcome they
         * care about.
         */
        fun onListBucketsSuccess(buckets: List<Bucket>) {}
        fun onListBucketsFailure(e: Exception) {}
    }

    interface ICheckLoginListener {
        fun onLoginSuccess() {}
        fun onLoginFailure(e: Exception) {}
    }

    fun listBuckets(l: IListBucketsListener?) {
        val queryParams = HashMap<String, String>()
        // The canonical query below is the literal "list-type=2", so it must stay equal to this
        // map's single entry or the signature breaks.
        queryParams.set("list-type", "2")
        val url = URL(baseUrl)

        val canonicalRequest: String

        val headers = HashMap<String, String>()

        // URL.host excludes any port, so a custom endpoint with a port is signed with the bare
        // host name.
        headers.set("host", url.host)
        val timeStamp = currentTimestamp
        headers.set("x-amz-date", timeStamp)
        var signedHeaders = ""
        val payload = ""
        // The empty body's hash is sent in x-amz-content-sha256 and also used as the canonical
        // payload hash. Both must describe the body that is actually sent.
        val payloadHash = sha256HashForString(payload)
        headers.set("x-amz-content-sha256", payloadHash)
        canonicalRequest = canonicalStringForVerb("GET", "/", "list-type=2", headers, payloadHash)
        val stringToSign = String.format("AWS4-HMAC-SHA256\n%s\n%s\n%s", timeStamp, scopeForRegionAndService(s3Region, "s3"), sha256HashForString(canonicalRequest))
        // The key is derived from the first 8 characters of the timestamp, which are its yyyyMMdd
        // date, so the key, the scope and x-amz-date all share one date.
        val signatureStr = signatureKey(secretAccessKey, timeStamp.substring(0, 8), s3Region, "s3", stringToSign)
        // Rebuilds the same semicolon-separated list that canonicalStringForVerb produced, from
        // the same map and sort order. A header added after this point would be sent unsigned and
        // missing from SignedHeaders.
        for (header in headers.toSortedMap().keys) {
            signedHeaders += header.lowercase()
            signedHeaders += ";"
        }
        signedHeaders = if (signedHeaders.length > 0) signedHeaders.substring(0, signedHeaders.length - 1) else signedHeaders
        // The Credential repeats the scope pieces: access key id, 8-digit date, region, "s3" and
        // aws4_request. SignedHeaders and the hex signature follow, separated by commas.
        val authString = String.format("AWS4-HMAC-SHA256 Credential=%s/%s/%s/%s/aws4_request,SignedHeaders=%s,Signature=%s", accessKeyId, timeStamp.substring(0, 8), s3Region, "s3", signedHeaders, signatureStr)

        val authHeaders = HashMap<String, String>()
        authHeaders.set("Authorization", authString)
        // Authorization is added to a separate map, so it is never among the signed headers
        // itself.
        authHeaders.putAll(headers)

        // toHttpUrlOrNull()!! throws if baseUrl is not a valid http or https URL, for example a
        // malformed optional API URL.
        var request = baseUrl.toHttpUrlOrNull()!!.newBuilder()
        queryParams.forEach {
            request.addQueryParameter(it.key, it.value)
        }
        val builder = Request.Builder().url(request.build())
        authHeaders.forEach {
            builder.addHeader(it.key, it.value)
        }
        val rq = builder.build()
        val client = OkHttpClient()
        val call = client.newCall(rq)
        // enqueue returns at once. ListBucketsCallback, given l, runs later on an OkHttp
        // dispatcher thread, not on the caller's thread.
        call.enqueue(ListBucketsCallback(l))
    }

    private fun bucketAndPrefixFromPath(path: String): Pair<String, String> {
        // The bucket is the first segment left after trimming slashes. Every later segment is
        // appended with a trailing "/", so segments ["bucket", "a", "b"] give the pair ("bucket",
        // "a/b/"), and a bare bucket gives an empty prefix.
        val bits = path.removeTrailingSlashes().removeLeadingSlashes().componentsSeparatedByString("/")
        val bucket = bits.first()
        var pathPrefix = ""
        bits.forEachIndexed { index, s ->
            if (index > 0) {
                pathPrefix += s
                pathPrefix += "/"
            }
        }
        return Pair(bucket, pathPrefix)
    }

    /**
     * Copies the entries that have a non-null value. queryStringFromParams sorts its input again,
     * so the canonical query is ordered either way.
     */
    private fun sortParams(params: HashMap<String, String>): HashMap<String, String> {
        val sortedParams = HashMap<String, String>()
        for (key in params.toSortedMap().keys) {
            var param = params[key]
            if (param != null) {
                sortedParams[key] = param
            }

        }
        return sortedParams
    }

    /**
     * Builds the canonical query: keys in sorted order, key and value each encoded with
     * PhotoSyncApp.URLEncode, pairs joined by "&". For example, {uploadId: u, partNumber: 3} gives
     * "partNumber=3&uploadId=u". OkHttp must encode the same parameters on the URL identically, or
     * the server computes a different signature.
     */
    private fun queryStringFromParams(params: HashMap<String, String>): String {
        var queryString = ""
        for ((index, key) in params.toSortedMap().keys.withIndex()) {
            queryString += PhotoSyncApp.URLEncode(key)
            val value = params[key]
            // When the encoded value is empty, only the key is written, without "=".
            if (value != null && PhotoSyncApp.URLEncode(value).length > 0) {
                queryString += "="
                queryString += PhotoSyncApp.URLEncode(value)
            }
            // index counts the sorted keys, so comparing it with params.size puts "&" between
            // pairs and never after the last one.
            if (index < params.size - 1) {
                queryString += "&"
            }
        }
        return queryString
    }

    /**
     * Without a configured directory, the path is placed under "/", and a null path gives "/"
     * itself. With a directory, the path is appended to that directory. A listed entry's fullpath
     * already holds the directory, so its downloads take it from "/" as it is.
     */
    private fun buildFullPath(path: String?): String {
        return if (s3Directory.length == 0) {
            if (path != null) "/".stringByAddingPathComponent(path)
            else "/"
        } else {
            s3Directory.stringByAddingPathComponent(path)
        }
    }

    /**
     * Starts a listing with empty folder and file lists and no continuation token.
     */
    fun listRequestForPath(path: String?, l: IListFolderListener?) {
        val fullPath = buildFullPath(path)
        val folders = ArrayList<S3File>()
        val files = ArrayList<S3File>()
        segmentedlistRequestForPath(fullPath, folders, files, null, l)
    }

    /**
     * Lists one level of a path. An empty, null or "/" path means the account root, so buckets are
     * listed instead. Otherwise it makes a signed GET on the bucket with list-type=2, a "/"
     * delimiter, the folder prefix and any continuation token.
     */
    internal fun segmentedlistRequestForPath(path: String?, folders: MutableList<S3File>, files: MutableList<S3File>, continuationToken: String?, l: IListFolderListener?) {
        val canonicalRequest: String
        var signedHeaders = ""
        if (path == null || path.equals("") || path.equals("/")) {
            listBuckets(object : IListBucketsListener {
                override fun onListBucketsSuccess(buckets: List<Bucket>) {
                    // These new lists shadow the parameters, so the result holds only bucket
                    // entries, each a folder with parent "/", and files is always empty.
                    val folders = ArrayList<S3File>()
                    val files = ArrayList<S3File>()
                    buckets.forEach {
                        folders.add(S3File(it, "/"))
                    }
                    l?.onListFolderSuccess(folders, files)
                }

                override fun onListBucketsFailure(e: Exception) {
                    l?.onListFolderFailure(e)
                }
            })
            return
        } else {
            val cleanPath = "/".stringByAddingPathComponent(path)
            val bucketAndPathPrefix = bucketAndPrefixFromPath(cleanPath)
            val queryParams = HashMap<String, String>()
            queryParams.set("list-type", "2")
            // Included only when continuing a listing. Like every other query parameter, it is
            // part of the signed query string.
            if (continuationToken != null) queryParams.set("continuation-token", continuationToken)
            // With a "/" delimiter the server returns deeper keys as common prefixes, so only one
            // level is listed per request.
            queryParams.set("delimiter", "/")
            // Omitted at the top of a bucket, where bucketAndPrefixFromPath returns an empty
            // prefix.
            if (bucketAndPathPrefix.second.length > 0) {
                queryParams.set("prefix", bucketAndPathPrefix.second)
            }

            val sortedParams = sortParams(queryParams)
            val bucket = bucketAndPathPrefix.first
            val url = URL(baseUrl + "/$bucket".urlPathEncode())
            val headers = HashMap<String, String>()

            headers.set("host", url.host)
            val timeStamp = currentTimestamp
            headers.set("x-amz-date", timeStamp)
            val payload = ""
            val payloadHash = sha256HashForString(payload)
            headers.set("x-amz-content-sha256", payloadHash)
            canonicalRequest = canonicalStringForVerb("GET", "/$bucket".urlPathEncode(), queryStringFromParams(sortedParams), headers, payloadHash)
            val stringToSign = String.format("AWS4-HMAC-SHA256\n%s\n%s\n%s", timeStamp, scopeForRegionAndService(s3Region, "s3"), sha256HashForString(canonicalRequest))
            val signatureStr = signatureKey(secretAccessKey, timeStamp.substring(0, 8), s3Region, "s3", stringToSign)
            for (header in headers.toSortedMap().keys) {
                signedHeaders += header.lowercase()
                signedHeaders += ";"
            }
            signedHeaders = if (signedHeaders.length > 0) signedHeaders.substring(0, signedHeaders.length - 1) else signedHeaders
            val authString = String.format("AWS4-HMAC-SHA256 Credential=%s/%s/%s/%s/aws4_request,SignedHeaders=%s,Signature=%s", accessKeyId, timeStamp.substring(0, 8), s3Region, "s3", signedHeaders, signatureStr)

            val authHeaders = HashMap<String, String>()
            authHeaders.set("Authorization", authString)
            authHeaders.putAll(headers)

            var request = url.toHttpUrlOrNull()!!.newBuilder()
            queryParams.forEach {
                request.addQueryParameter(it.key, it.value)
            }
            val builder = Request.Builder().url(request.build())
            authHeaders.forEach {
                builder.addHeader(it.key, it.value)
            }
            val rq = builder.build()
            val client = OkHttpClient()
            val call = client.newCall(rq)
            // The callback receives the two accumulating lists, the bucket and prefix pair,
            // cleanPath wrapped in a Ref.ObjectRef, this client and the original path.
            call.enqueue(SegmentedListObjectsCallback(l, files, folders, bucketAndPathPrefix, Ref.ObjectRef<String>().also { it.element = cleanPath }, this, path))
        }

    }

    interface IListFolderListener {
        fun onListFolderSuccess(folders: List<S3File>, files: List<S3File>) {}
        fun onListFolderFailure(e: Exception) {}
    }

    /**
     * Creates a folder as a zero-length object whose key ends in "/". In a folder whose prefix is
     * "a/", the name "b" gives key "a/b/" in that bucket. A null foldername becomes the text
     * "null" in the key, through string concatenation.
     */
    fun createFolderInPath(path: String?, foldername: String?, l: ICreateFolderListener?) {
        val fullPath = buildFullPath(path)
        val bucketAndPathPrefix = bucketAndPrefixFromPath(fullPath)
        val folderKey = bucketAndPathPrefix.second + foldername + "/"
        val queryParams = HashMap<String, String>()
        val sortedParams = sortParams(queryParams)
        val bucket = bucketAndPathPrefix.first
        val urlPath = "/$bucket/$folderKey"
        // The path keeps the folder's trailing slash, and its encoded form is used for both the
        // URL and the canonical path.
        val url = URL(baseUrl + urlPath.urlPathEncode())
        val headers = HashMap<String, String>()

        headers.set("host", url.host)
        val timeStamp = currentTimestamp
        headers.set("x-amz-date", timeStamp)
        var signedHeaders = ""
        val payload = ""
        val payloadHash = sha256HashForString(payload)
        headers.set("x-amz-content-sha256", payloadHash)

        // The chosen storage class is signed with the folder object, just as with uploaded files.
        if (!storageClass.equals("none")) {
            headers.set("x-amz-storage-class", storageClass)
        }

        val canonicalRequest: String

        // queryParams is empty, so the canonical query line is empty too.
        canonicalRequest = canonicalStringForVerb("PUT", urlPath.urlPathEncode(), queryStringFromParams(sortedParams), headers, payloadHash)
        val stringToSign = String.format("AWS4-HMAC-SHA256\n%s\n%s\n%s", timeStamp, scopeForRegionAndService(s3Region, "s3"), sha256HashForString(canonicalRequest))
        val signatureStr = signatureKey(secretAccessKey, timeStamp.substring(0, 8), s3Region, "s3", stringToSign)
        for (header in headers.toSortedMap().keys) {
            signedHeaders += header.lowercase()
            signedHeaders += ";"
        }
        signedHeaders = if (signedHeaders.length > 0) signedHeaders.substring(0, signedHeaders.length - 1) else signedHeaders
        val authString = String.format("AWS4-HMAC-SHA256 Credential=%s/%s/%s/%s/aws4_request,SignedHeaders=%s,Signature=%s", accessKeyId, timeStamp.substring(0, 8), s3Region, "s3", signedHeaders, signatureStr)

        val authHeaders = HashMap<String, String>()
        authHeaders.set("Authorization", authString)
        authHeaders.putAll(headers)

        var request = url.toHttpUrlOrNull()!!.newBuilder()
        queryParams.forEach {
            request.addQueryParameter(it.key, it.value)
        }
        val builder = Request.Builder().url(request.build())
        authHeaders.forEach {
            builder.addHeader(it.key, it.value)
        }

        // A FormBody with no fields has zero length, which matches the empty-payload hash signed
        // above. Content-Type is not among the signed headers.
        val body = FormBody.Builder()
        builder.put(body.build())

        val rq = builder.build()
        val client = OkHttpClient()
        val call = client.newCall(rq)

        call.enqueue(CreateFolderInPathCallback(l))
    }

    /**
     * Entry point for an upload. If overwriting is off, it first asks
     * getSafeFilenameIfFileWithDifferentSizeAndNameExists for a usable name in localpath/folder,
     * and UploadFileToFolderResponseCallback continues from there. Otherwise it uploads directly
     * under fn. Without a serviceConfiguration nothing happens and no listener is called.
     */
    fun uploadFileToFolder(mediaFile: MediaFile, fn: String, localpath: String, folder: String, creationDate: Date, listener: UploadFileListener?, changeListener: UploadListener?) {
        val filelength = mediaFile.calculateLength()
        val settings = serviceConfiguration
        if (settings != null) {
            if (PhotoSyncPrefs.getFileOverwrite(settings) == false) {
                getSafeFilenameIfFileWithDifferentSizeAndNameExists(settings, localpath.stringByAddingPathComponent(folder), fn, filelength, 1, UploadFileToFolderResponseCallback(listener, mediaFile, fn, this, localpath, folder, creationDate, filelength, changeListener))
            } else {
                uploadFileWithNameToFolder(mediaFile, fn, localpath, folder, creationDate, filelength, listener, changeListener)
            }
        }
    }

    internal fun uploadFileWithNameToFolder(mediaFile: MediaFile, fn: String, localpath: String, folder: String, creationDate: Date, fileLen: Long, listener: UploadFileListener?, changeListener: UploadListener?) {
        // Cleared so that cancel sends no multipart abort until a new upload id is stored.
        chunkedUploadId = ""
        val settings = serviceConfiguration
        val forceChunkedUpload = PhotoSyncPrefs.getBooleanPreference(settings, "pref_key_service_chunked_upload", false)
        // Threshold in MiB, stored as text with default "30". toInt throws NumberFormatException
        // if the stored value is not a whole number.
        val maxUploadSizeStr = PhotoSyncPrefs.getStringPreference(settings, "pref_key_service_chunked_upload_size", "30")
        var maxUploadSize = maxUploadSizeStr.toInt()
        val currentUploadSize = mediaFile.size
        // Multipart is used only when the preference is on and the size reaches the threshold.
        // With 30, a file of 31,457,280 bytes qualifies and one of 31,457,279 bytes goes as a
        // single PUT.
        if (forceChunkedUpload && currentUploadSize >= maxUploadSize * 1024 * 1024) {
            // Reset to 31,457,280 bytes for each multipart upload, then doubled to 62,914,560
            // (0x3c00000) for files over 31,457,280,000 bytes, which is 1,000 parts of the smaller
            // size. A 40,000,000,000-byte file thus needs 636 parts instead of 1,272.
            uploadChunkSize = 0x1e00000
            if (mediaFile.size > 31457280000L) {
                uploadChunkSize = 0x3c00000
            }
            // UploadFileWithNameToFolderListener receives every upload argument and this client,
            // and handles the response to the multipart start.
            startLargeFileUpload(mediaFile, fn, localpath, folder, UploadFileWithNameToFolderListener(listener, mediaFile, this, fn, localpath, folder, creationDate, fileLen, changeListener))
        } else {
            _uploadFileToFolder(mediaFile, fn, localpath, folder, creationDate, fileLen, listener, changeListener)
        }
    }

    /**
     * Starts a multipart upload with a signed POST to the object key and the query "uploads". The
     * storage class and optional server-side encryption headers are signed here, and the part and
     * completion requests sign them again. The result goes to StartLargeFileUploadCallback.
     */
    private fun startLargeFileUpload(mediaFile: MediaFile, fn: String, localpath: String, folder: String, l: IInitiateMultipartUploadListener) {
        val fullPath = buildFullPath(localpath.stringByAddingPathComponent(folder))
        val components = bucketAndPrefixFromPath(fullPath)
        val bucket = components.first
        val prefix = components.second
        val queryParams = HashMap<String, String>()
        // The value "1" is sent and signed along with the key, so the canonical query is
        // "uploads=1".
        queryParams.set("uploads", "1")
        val sortedParams = sortParams(queryParams)
        val urlPath = "/".stringByAddingPathComponent(bucket).stringByAddingPathComponent(prefix).stringByAddingPathComponent(fn)
        val url = URL(baseUrl + urlPath.urlPathEncode())
        val headers = HashMap<String, String>()

        headers.set("host", url.host)
        val timestamp = currentTimestamp
        headers.set("x-amz-date", timestamp)

        if (!storageClass.equals("none")) {
            headers.set("x-amz-storage-class", storageClass)
        }

        val payload = ""
        val payloadHash = sha256HashForString(payload)
        headers.set("x-amz-content-sha256", payloadHash)

        // The sse preference adds AES256 server-side encryption. The header is signed, so it
        // cannot be changed after this point.
        if (PhotoSyncPrefs.getBooleanPreference(serviceConfiguration, "sse", false) == true) {
            headers.set("x-amz-server-side-encryption", "AES256")
        }

        val canonicalRequest: String

        canonicalRequest = canonicalStringForVerb("POST", urlPath.urlPathEncode(), queryStringFromParams(sortedParams), headers, payloadHash)
        val stringToSign = String.format("AWS4-HMAC-SHA256\n%s\n%s\n%s", timestamp, scopeForRegionAndService(s3Region, "s3"), sha256HashForString(canonicalRequest))
        val signatureStr = signatureKey(secretAccessKey, timestamp.substring(0, 8), s3Region, "s3", stringToSign)
        var signedHeaders = ""
        for (header in headers.toSortedMap().keys) {
            signedHeaders += header.lowercase()
            signedHeaders += ";"
        }
        signedHeaders = if (signedHeaders.length > 0) signedHeaders.substring(0, signedHeaders.length - 1) else signedHeaders
        val authString = String.format("AWS4-HMAC-SHA256 Credential=%s/%s/%s/%s/aws4_request,SignedHeaders=%s,Signature=%s", accessKeyId, timestamp.substring(0, 8), s3Region, "s3", signedHeaders, signatureStr)

        val authHeaders = HashMap<String, String>()
        authHeaders.set("Authorization", authString)
        authHeaders.putAll(headers)

        var request = url.toHttpUrlOrNull()!!.newBuilder()
        queryParams.forEach {
            request.addQueryParameter(it.key, it.value)
        }
        val builder = Request.Builder().url(request.build())
        authHeaders.forEach {
            builder.addHeader(it.key, it.value)
        }

        // An empty body wrapped with a progress callback that does nothing. Its zero length
        // matches the empty-payload hash signed above.
        val body = TransferProgressRequestBody("".toRequestBody("binary/octet-stream".toMediaType())) { _, _ -> }
        body.contentLength()
        body.contentType()
        builder.post(body)

        val rq = builder.build()
        val client = OkHttpClient()
        // Stored so that cancel can stop the multipart start as well.
        uploadCall = client.newCall(rq)

        uploadCall!!.enqueue(StartLargeFileUploadCallback(l))

    }

    /**
     * Completes a multipart upload. It POSTs an XML list of parts to the object with the query
     * uploadId=..., signed over the exact XML text. Every entry of etags becomes one Part, with
     * its key as PartNumber and its value as ETag. The result goes to
     * FinishLargeFileUploadCallback.
     */
    @Throws(UnsupportedEncodingException::class, MalformedURLException::class)
    internal fun finishLargeFileUpload(mediaFile: MediaFile, fn: String, localpath: String, folder: String, uploadId: String, etags: HashMap<Int, String>, l: ICompleteMultipartUploadListener) {
        val fullPath = buildFullPath(localpath.stringByAddingPathComponent(folder))

        val components = bucketAndPrefixFromPath(fullPath)
        val bucket = components.first
        val prefix = components.second
        val queryParams = HashMap<String, String>()
        queryParams.set("uploadId", uploadId)
        val sortedParams = sortParams(queryParams)
        val urlPath = "/".stringByAddingPathComponent(bucket).stringByAddingPathComponent(prefix).stringByAddingPathComponent(fn)
        val url = URL(baseUrl + urlPath.urlPathEncode())
        val headers = HashMap<String, String>()

        headers.set("host", url.host)
        val timestamp = currentTimestamp
        headers.set("x-amz-date", timestamp)

        if (!storageClass.equals("none")) {
            headers.set("x-amz-storage-class", storageClass)
        }

        var payload = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<CompleteMultipartUpload xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\">\n"
        etags.forEach {
            payload += "<Part>"
            // Values go in without escaping. For example, etags {1: x} gives
            // <Part><ETag>x</ETag><PartNumber>1</PartNumber></Part> between the opening and
            // closing CompleteMultipartUpload tags.
            payload += "<ETag>${it.value}</ETag>"
            payload += "<PartNumber>${it.key}</PartNumber>"
            payload += "</Part>"
        }
        payload += "</CompleteMultipartUpload>\n"

        // The hash is taken only once the XML is complete. Both toByteArray here and toRequestBody
        // below encode as UTF-8, so the body sent matches the signed hash.
        val payloadHash = sha256HashForString(payload)
        headers.set("x-amz-content-sha256", payloadHash)

        if (PhotoSyncPrefs.getBooleanPreference(serviceConfiguration, "sse", false) == true) {
            headers.set("x-amz-server-side-encryption", "AES256")
        }

        val canonicalRequest: String

        canonicalRequest = canonicalStringForVerb("POST", urlPath.urlPathEncode(), queryStringFromParams(sortedParams), headers, payloadHash)
        val stringToSign = String.format("AWS4-HMAC-SHA256\n%s\n%s\n%s", timestamp, scopeForRegionAndService(s3Region, "s3"), sha256HashForString(canonicalRequest))
        val signatureStr = signatureKey(secretAccessKey, timestamp.substring(0, 8), s3Region, "s3", stringToSign)
        var signedHeaders = ""
        for (header in headers.toSortedMap().keys) {
            signedHeaders += header.lowercase()
            signedHeaders += ";"
        }
        signedHeaders = if (signedHeaders.length > 0) signedHeaders.substring(0, signedHeaders.length - 1) else signedHeaders
        val authString = String.format("AWS4-HMAC-SHA256 Credential=%s/%s/%s/%s/aws4_request,SignedHeaders=%s,Signature=%s", accessKeyId, timestamp.substring(0, 8), s3Region, "s3", signedHeaders, signatureStr)

        val authHeaders = HashMap<String, String>()
        authHeaders.set("Authorization", authString)
        authHeaders.putAll(headers)

        var request = url.toHttpUrlOrNull()!!.newBuilder()
        queryParams.forEach {
            request.addQueryParameter(it.key, it.value)
        }
        val builder = Request.Builder().url(request.build())
        authHeaders.forEach {
            builder.addHeader(it.key, it.value)
        }

        val body = TransferProgressRequestBody(payload.toRequestBody("text/xml".toMediaType())) { _, _ -> }
        builder.post(body)

        val rq = builder.build()
        val client = OkHttpClient()
        uploadCall = client.newCall(rq)
        uploadCall!!.enqueue(FinishLargeFileUploadCallback(l))
    }

    /**
     * Cancels a multipart upload with a signed DELETE carrying the query uploadId=.... The object
     * path comes from chunkedUploadUrl, not from arguments, so chunkedUpload must have run for
     * this upload first. The id also goes to AbortLargeFileUploadCallback.
     */
    private fun abortLargeFileUpload(uploadId: String, l: IAbortMultipartUploadListener) {
        val queryParams = HashMap<String, String>()
        queryParams.set("uploadId", uploadId)
        val sortedParams = sortParams(queryParams)
        val urlPath = chunkedUploadUrl
        val url = URL(baseUrl + urlPath.urlPathEncode())
        val headers = HashMap<String, String>()

        headers.set("host", url.host)
        val timestamp = currentTimestamp
        headers.set("x-amz-date", timestamp)

        if (!storageClass.equals("none")) {
            headers.set("x-amz-storage-class", storageClass)
        }

        val payload = ""
        val payloadHash = sha256HashForString(payload)
        headers.set("x-amz-content-sha256", payloadHash)

        if (PhotoSyncPrefs.getBooleanPreference(serviceConfiguration, "sse", false) == true) {
            headers.set("x-amz-server-side-encryption", "AES256")
        }

        val canonicalRequest: String

        canonicalRequest = canonicalStringForVerb("DELETE", urlPath.urlPathEncode(), queryStringFromParams(sortedParams), headers, payloadHash)
        val stringToSign = String.format("AWS4-HMAC-SHA256\n%s\n%s\n%s", timestamp, scopeForRegionAndService(s3Region, "s3"), sha256HashForString(canonicalRequest))
        val signatureStr = signatureKey(secretAccessKey, timestamp.substring(0, 8), s3Region, "s3", stringToSign)
        var signedHeaders = ""
        for (header in headers.toSortedMap().keys) {
            signedHeaders += header.lowercase()
            signedHeaders += ";"
        }
        signedHeaders = if (signedHeaders.length > 0) signedHeaders.substring(0, signedHeaders.length - 1) else signedHeaders
        val authString = String.format("AWS4-HMAC-SHA256 Credential=%s/%s/%s/%s/aws4_request,SignedHeaders=%s,Signature=%s", accessKeyId, timestamp.substring(0, 8), s3Region, "s3", signedHeaders, signatureStr)

        val authHeaders = HashMap<String, String>()
        authHeaders.set("Authorization", authString)
        authHeaders.putAll(headers)

        var request = url.toHttpUrlOrNull()!!.newBuilder()
        queryParams.forEach {
            request.addQueryParameter(it.key, it.value)
        }
        val builder = Request.Builder().url(request.build())
        authHeaders.forEach {
            builder.addHeader(it.key, it.value)
        }

        // An empty body whose hash equals the empty-payload hash signed above.
        val body = TransferProgressRequestBody("".toRequestBody("text/xml".toMediaType())) { _, _ -> }
        builder.delete(body)

        val rq = builder.build()
        val client = OkHttpClient()
        uploadCall = client.newCall(rq)
        uploadCall!!.enqueue(AbortLargeFileUploadCallback(l, uploadId))
    }

    /**
     * Uploads part chunkIndex of a multipart upload; parts are numbered from 1. It reads the
     * part's bytes from mediaFile into memory, signs their SHA-256 and PUTs them with partNumber
     * and uploadId. ChunkedUploadCallback receives checksums, this client, partSize and every
     * upload argument.
     */
    @Throws(IOException::class)
    internal fun chunkedUpload(mediaFile: MediaFile, fn: String, localpath: String, folder: String, creationDate: Date, filesize: Long, uploadId: String, chunkIndex: Int, chunkSize: Long, checksums: HashMap<Int, String>, listener: IChunkedUploadListener?, changeListener: UploadListener?) {

        val fullPath = buildFullPath(localpath.stringByAddingPathComponent(folder))
        val components = bucketAndPrefixFromPath(fullPath)
        val bucket = components.first
        val prefix = components.second

        val queryParams = HashMap<String, String>()
        // partNumber and uploadId are both signed. The canonical query sorts them as
        // "partNumber=...&uploadId=...".
        queryParams.set("partNumber", chunkIndex.toString())
        queryParams.set("uploadId", uploadId)
        val sortedParams = sortParams(queryParams)

        val urlPath = "/".stringByAddingPathComponent(bucket).stringByAddingPathComponent(prefix).stringByAddingPathComponent(fn)
        // Recorded before the request is built, so a later abort reaches this object even if this
        // part fails.
        chunkedUploadUrl = urlPath
        val url = URL(baseUrl + urlPath.urlPathEncode())

        // Example with filesize 70,000,000 and chunkSize 31,457,280: parts 1 and 2 are full. For
        // part 3, 3 × 31,457,280 = 94,371,840 exceeds the size, so partSize = 70,000,000 −
        // 62,914,560 = 7,085,440 bytes, read from offset 62,914,560.
        var partSize = chunkSize
        if ((chunkIndex) * chunkSize > filesize) { // the last chunk only covers the remaining bytes
            partSize = filesize - (chunkIndex - 1) * chunkSize
        }
        // The whole part is held in memory, up to 62,914,560 bytes at the larger chunk size. If
        // asPartialData returns null, the !! throws a NullPointerException before any request is
        // made.
        val bytes = mediaFile.asPartialData((chunkIndex - 1) * chunkSize, partSize)!!
        val headers = HashMap<String, String>()

        headers.set("host", url.host)
        val timestamp = currentTimestamp
        headers.set("x-amz-date", timestamp)

        if (!storageClass.equals("none")) {
            headers.set("x-amz-storage-class", storageClass)
        }

        // The hash comes from the same byte array that becomes the body, so what is signed and
        // what is sent cannot differ.
        val payloadHash = sha256HashForByteArray(bytes)
        headers.set("x-amz-content-sha256", payloadHash)

        if (PhotoSyncPrefs.getBooleanPreference(serviceConfiguration, "sse", false) == true) {
            headers.set("x-amz-server-side-encryption", "AES256")
        }

        val canonicalRequest: String

        canonicalRequest = canonicalStringForVerb("PUT", urlPath.urlPathEncode(), queryStringFromParams(sortedParams), headers, payloadHash)
        val stringToSign = String.format("AWS4-HMAC-SHA256\n%s\n%s\n%s", timestamp, scopeForRegionAndService(s3Region, "s3"), sha256HashForString(canonicalRequest))
        val signatureStr = signatureKey(secretAccessKey, timestamp.substring(0, 8), s3Region, "s3", stringToSign)
        var signedHeaders = ""
        for (header in headers.toSortedMap().keys) {
            signedHeaders += header.lowercase()
            signedHeaders += ";"
        }
        signedHeaders = if (signedHeaders.length > 0) signedHeaders.substring(0, signedHeaders.length - 1) else signedHeaders
        val authString = String.format("AWS4-HMAC-SHA256 Credential=%s/%s/%s/%s/aws4_request,SignedHeaders=%s,Signature=%s", accessKeyId, timestamp.substring(0, 8), s3Region, "s3", signedHeaders, signatureStr)

        val authHeaders = HashMap<String, String>()
        authHeaders.set("Authorization", authString)
        authHeaders.putAll(headers)

        var request = url.toHttpUrlOrNull()!!.newBuilder()
        queryParams.forEach {
            request.addQueryParameter(it.key, it.value)
        }
        val builder = Request.Builder().url(request.build())
        authHeaders.forEach {
            builder.addHeader(it.key, it.value)
        }

        // ChunkedUploadProgressListener receives the part index, chunk size and file size, so
        // progress can be reported relative to the whole file.
        val body = TransferProgressRequestBody(bytes.toRequestBody(mediaFile.mimetype.toMediaType()), ChunkedUploadProgressListener(changeListener, chunkIndex, chunkSize, filesize))
        builder.put(body)

        val rq = builder.build()
        val client = OkHttpClient()
        uploadCall = client.newCall(rq)
        uploadCall!!.enqueue(ChunkedUploadCallback(listener, checksums, chunkIndex, chunkSize, Ref.LongRef().also { it.element = partSize }, filesize, this, mediaFile, fn, localpath, folder, creationDate, uploadId, changeListener))
    }

    /**
     * Uploads in one request. It hashes the local file in a first pass, then streams the same file
     * as the PUT body in a second pass, so the file must not change between the two reads.
     * Progress goes to UploadFileProgressListener and the result to UploadFileCallback.
     */
    private fun _uploadFileToFolder(mediaFile: MediaFile, fn: String, localpath: String, folder: String, creationDate: Date, filesize: Long, listener: UploadFileListener?, changeListener: UploadListener?) {
        val fullPath = buildFullPath(localpath.stringByAddingPathComponent(folder))
        val components = bucketAndPrefixFromPath(fullPath)
        val bucket = components.first
        val prefix = components.second
        val queryParams = HashMap<String, String>()
        val sortedParams = sortParams(queryParams)
        val urlPath = "/".stringByAddingPathComponent(bucket).stringByAddingPathComponent(prefix).stringByAddingPathComponent(fn)
        val url = URL(baseUrl + urlPath.urlPathEncode())
        val headers = HashMap<String, String>()

        headers.set("host", url.host)
        val timestamp = currentTimestamp
        headers.set("x-amz-date", timestamp)

        if (!storageClass.equals("none")) {
            headers.set("x-amz-storage-class", storageClass)
        }

        val canonicalRequest: String

        // If asFile is null, no request is sent and the failure is reported.
        val __bytes = mediaFile.getAsFile()

        if (__bytes != null) {

            // Reads the whole file on the calling thread before anything is sent, so large files
            // delay the request.
            val payloadHash = this.sha256HashForFile(__bytes)
            headers.set("x-amz-content-sha256", payloadHash)

            if (PhotoSyncPrefs.getBooleanPreference(serviceConfiguration, "sse", false) == true) {
                headers.set("x-amz-server-side-encryption", "AES256")
            }

            // The payload hash is the file's real SHA-256, not an unsigned marker, so the server
            // checks the body it receives against it.
            canonicalRequest = canonicalStringForVerb("PUT", urlPath.urlPathEncode(), queryStringFromParams(sortedParams), headers, payloadHash)
            val stringToSign = String.format("AWS4-HMAC-SHA256\n%s\n%s\n%s", timestamp, scopeForRegionAndService(s3Region, "s3"), sha256HashForString(canonicalRequest))
            val signatureStr = signatureKey(secretAccessKey, timestamp.substring(0, 8), s3Region, "s3", stringToSign)
            var signedHeaders = ""
            for (header in headers.toSortedMap().keys) {
                signedHeaders += header.lowercase()
                signedHeaders += ";"
            }
            signedHeaders = if (signedHeaders.length > 0) signedHeaders.substring(0, signedHeaders.length - 1) else signedHeaders
            val authString = String.format("AWS4-HMAC-SHA256 Credential=%s/%s/%s/%s/aws4_request,SignedHeaders=%s,Signature=%s", accessKeyId, timestamp.substring(0, 8), s3Region, "s3", signedHeaders, signatureStr)

            val authHeaders = HashMap<String, String>()
            authHeaders.set("Authorization", authString)
            authHeaders.putAll(headers)

            var request = url.toHttpUrlOrNull()!!.newBuilder()
            queryParams.forEach {
                request.addQueryParameter(it.key, it.value)
            }
            val builder = Request.Builder().url(request.build())
            authHeaders.forEach {
                builder.addHeader(it.key, it.value)
            }

            val body = TransferProgressRequestBody(__bytes.asRequestBody(mediaFile.mimetype.toMediaType()), UploadFileProgressListener(changeListener))
            builder.put(body)

            val rq = builder.build()
            val client = OkHttpClient()
            uploadCall = client.newCall(rq)
            // Stored in uploadCall, so cancel can stop a single-PUT upload too.
            uploadCall!!.enqueue(UploadFileCallback(listener, mediaFile, fn))
        } else {
            listener?.onFileUploadFailure(mediaFile, 400, "Local file not available")
        }
    }

    /**
     * Returns at once. The HEAD request is built inside networkScope coroutines, and
     * FileInfoHeadListener turns its result into calls on listener.
     */
    override fun fileInfo(fileName: String, path: String, listener: FileInfoListener) {
        networkScope.launch {
            headRequestForKeyInPath(fileName, path, FileInfoHeadListener(listener))
        }
    }

    /**
     * FileExistsHeadListener receives the expected size along with l. The HEAD request is launched
     * in networkScope, so this returns at once.
     */
    fun fileExists(filename: String, path: String, size: Long, isDirectory: Boolean, l: IFileExistsListener?) {
        headRequestForKeyInPath(filename, path, FileExistsHeadListener(size, l))
    }

    /**
     * Sends a signed HEAD for one object, built and enqueued inside a networkScope coroutine. HEAD
     * returns only metadata, so the empty-payload hash is the right one to sign.
     * HeadObjectRequestCallback reports the result to l.
     */
    fun headRequestForKeyInPath(fileName: String, path: String?, l: IHeadObjectListener?) {
        networkScope.launch {
            val canonicalRequest: String
            val fullPath = buildFullPath(path)
            val bucketAndPathPrefix = bucketAndPrefixFromPath(fullPath)
            val bucket = bucketAndPathPrefix.first
            val prefix = bucketAndPathPrefix.second

            val queryParams = HashMap<String, String>()
            val sortedParams = sortParams(queryParams)
            // Only fileName's last path component is used. Any folders inside fileName are
            // dropped, and path alone decides where the object is looked for.
            val urlPath = "/".stringByAddingPathComponent(bucket).stringByAddingPathComponent(prefix).stringByAddingPathComponent(fileName.lastPathComponent())
            val url = URL(baseUrl + urlPath.urlPathEncode())
            val headers = HashMap<String, String>()

            headers.set("host", url.host)
            val timestamp = currentTimestamp
            headers.set("x-amz-date", timestamp)

            val payload = ""
            val payloadHash = sha256HashForString(payload)
            headers.set("x-amz-content-sha256", payloadHash)

            canonicalRequest = canonicalStringForVerb("HEAD", urlPath.urlPathEncode(), queryStringFromParams(sortedParams), headers, payloadHash)
            val stringToSign = String.format("AWS4-HMAC-SHA256\n%s\n%s\n%s", timestamp, scopeForRegionAndService(s3Region, "s3"), sha256HashForString(canonicalRequest))
            val signatureStr = signatureKey(secretAccessKey, timestamp.substring(0, 8), s3Region, "s3", stringToSign)
            var signedHeaders = ""
            for (header in headers.toSortedMap().keys) {
                signedHeaders += header.lowercase()
                signedHeaders += ";"
            }
            signedHeaders = if (signedHeaders.length > 0) signedHeaders.substring(0, signedHeaders.length - 1) else signedHeaders
            val authString = String.format("AWS4-HMAC-SHA256 Credential=%s/%s/%s/%s/aws4_request,SignedHeaders=%s,Signature=%s", accessKeyId, timestamp.substring(0, 8), s3Region, "s3", signedHeaders, signatureStr)

            val authHeaders = HashMap<String, String>()
            authHeaders.set("Authorization", authString)
            authHeaders.putAll(headers)

            var request = url.toHttpUrlOrNull()!!.newBuilder()
            queryParams.forEach {
                request.addQueryParameter(it.key, it.value)
            }
            val builder = Request.Builder().url(request.build())
            authHeaders.forEach {
                builder.addHeader(it.key, it.value)
            }

            builder.head()

            val rq = builder.build()
            val client = OkHttpClient()
            val call = client.newCall(rq)

            call.enqueue(HeadObjectRequestCallback(l))
        }
    }

    /**
     * Creates bucket bucketname with the canned ACL private. The request goes to the endpoint root
     * "/", and the bucket is named only through the signed host header. Outside us-east-1 the body
     * is a CreateBucketConfiguration naming s3Region; in us-east-1 the body is empty.
     */
    fun createBucket(bucketname: String?, l: ICreateFolderListener?) {
        val canonicalRequest: String
        val bucketAndPathPrefix = bucketAndPrefixFromPath("/")
        val bucket = bucketAndPathPrefix.second
        val queryParams = HashMap<String, String>()
        val sortedParams = sortParams(queryParams)
        val url = URL(baseUrl + "/".urlPathEncode())
        val urlPath = "/"
        val noConfigData = s3Region.equals("us-east-1")

        // The region is inserted without escaping. The body text is hashed below and sent
        // unchanged.
        val configData =
            if (noConfigData) ""
            else "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<CreateBucketConfiguration xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\">\n   <LocationConstraint>" + s3Region + "</LocationConstraint>\n</CreateBucketConfiguration>"


        val headers = HashMap<String, String>()

        // A null bucketname gives the host the literal prefix "null.".
        headers.set("host", "${bucketname}.${url.host}")
        val timestamp = currentTimestamp
        headers.set("x-amz-acl", "private")
        headers.set("x-amz-date", timestamp)

        if (!storageClass.equals("none")) {
            headers.set("x-amz-storage-class", storageClass)
        }

        val payload = configData
        val payloadHash = sha256HashForString(payload)
        headers.set("x-amz-content-sha256", payloadHash)

        canonicalRequest = canonicalStringForVerb("PUT", urlPath.urlPathEncode(), queryStringFromParams(sortedParams), headers, payloadHash)
        val stringToSign = String.format("AWS4-HMAC-SHA256\n%s\n%s\n%s", timestamp, scopeForRegionAndService(s3Region, "s3"), sha256HashForString(canonicalRequest))
        val signatureStr = signatureKey(secretAccessKey, timestamp.substring(0, 8), s3Region, "s3", stringToSign)
        var signedHeaders = ""
        for (header in headers.toSortedMap().keys) {
            signedHeaders += header.lowercase()
            signedHeaders += ";"
        }
        signedHeaders = if (signedHeaders.length > 0) signedHeaders.substring(0, signedHeaders.length - 1) else signedHeaders
        val authString = String.format("AWS4-HMAC-SHA256 Credential=%s/%s/%s/%s/aws4_request,SignedHeaders=%s,Signature=%s", accessKeyId, timestamp.substring(0, 8), s3Region, "s3", signedHeaders, signatureStr)

        val authHeaders = HashMap<String, String>()
        authHeaders.set("Authorization", authString)
        authHeaders.putAll(headers)

        var request = url.toHttpUrlOrNull()!!.newBuilder()
        queryParams.forEach {
            request.addQueryParameter(it.key, it.value)
        }
        val builder = Request.Builder().url(request.build())
        authHeaders.forEach {
            builder.addHeader(it.key, it.value)
        }

        // The body is exactly configData, the string hashed for x-amz-content-sha256.
        builder.put(configData.toRequestBody("text/xml".toMediaTypeOrNull()))

        val rq = builder.build()
        val client = OkHttpClient()
        val call = client.newCall(rq)

        call.enqueue(CreateBucketCallback(l))
    }

    /**
     * Downloads the whole object into a temporary ".tmp" file, then calls
     * processFileForFullScreenPreview before reporting 200 and "Done". If no temporary file can be
     * created, no listener method is called.
     */
    override fun createFullScreenPreview(file: RemoteFile, listener: CreateFullScreenPreviewListener?, task: CoroutinesAsyncTask<*, *, *>?) {
        val tempfile = TemporaryDataManager.getTemporaryFile(".tmp")
        if (tempfile != null) {
            downloadRemoteFileToTempfile(file, tempfile, object : DownloadFileListener {
                override fun onFileDownloadSuccess(f: RemoteFile, statusCode: Int, statusText: String) {
                    // Runs on whatever thread the download reports success from, before the
                    // listener learns of it.
                    processFileForFullScreenPreview(file, tempfile)
                    listener?.onFileDownloadSuccess(file, 200, "Done")
                }

                override fun onFileDownloadProgress(f: RemoteFile, downloaded: Long, total: Long) {
                    listener?.onFileDownloadProgress(file, downloaded, total)
                }

                override fun onFileDownloadFailure(f: RemoteFile, statusCode: Int, statusText: String) {
                    listener?.onFileDownloadFailure(file, statusCode, statusText)
                }
            }, task)
        }
    }

    /**
     * Builds a preview image step by step. Videos go through retrieveVideoThumbnail. Images are
     * read in 1 MiB ranges with readChunk, and after each range all bytes read so far go to
     * BitmapUtil, whose return value decides whether to read more. Failures report code 2 for a
     * video without a thumbnail, 3 without configuration and 4 for read or decode problems.
     */
    override fun progressiveImageDownload(file: RemoteFile, loadLimit: Long, task: CoroutinesAsyncTask<*, *, *>?, listener: ProgressiveImageDownloadListener) {
        val settings = serviceConfiguration
        if (settings != null) {
            if (file.isVideo()) {
                val bitmap = retrieveVideoThumbnail(file, task)
                if (bitmap != null) {
                    listener.onSuccess(bitmap)
                } else {
                    listener.onFailure(2, "no progressive image found")
                }
                return
            }
            val buffer = ByteArray(1024 * 1024)
            // Sized to the object length capped at 15,728,640 bytes (15 × 1024 × 1024). A
            // 4,000,000-byte photo gets an array of exactly that size.
            var totalBytes: ByteArray = ByteArray(Math.min(file.length, 15728640L).toInt())
            var currentLength: Long = 0
            var continueGeneratingThumbnail: Boolean = true
            while (continueGeneratingThumbnail) {
                // readChunk blocks on the network, so this method must not run on Android's main
                // thread.
                val bytesRead = readChunk(file, buffer, currentLength, 0, buffer.size).toLong()
                // A result of 0 or −1 from readChunk, meaning no data or a non-2xx response,
                // reports code 4 and stops the loop.
                if (bytesRead <= 0L) {
                    listener.onFailure(4, "0 bytes read")
                    break
                }
                // The new bytes go in at currentLength, so totalBytes always holds an unbroken
                // prefix of the object.
                buffer.copyInto(totalBytes, currentLength.toInt(), 0, bytesRead.toInt())
                currentLength += bytesRead
                // Each round passes a copy of exactly the bytes read so far, so BitmapUtil always
                // sees a longer prefix. After three full reads it gets 3,145,728 bytes. The
                // listener may be called in several rounds.
                continueGeneratingThumbnail = BitmapUtil.continueGeneratingProgressiveThumbnailForRemoteFile(file, totalBytes.copyOfRange(0, currentLength.toInt()), 500, false, 15728640L, settings, object : ProgressiveThumbnailRemoteListener {
                    override fun onSuccess(progressiveImage: Bitmap?) {
                        listener.onSuccess(progressiveImage!!)
                    }

                    override fun onFailure(errMessage: String) {
                        listener.onFailure(4, errMessage)
                    }
                })
            }
        } else {
            listener.onFailure(3, "no service configuration found")
        }
    }

    /**
     * Blocks the caller until progressiveImageDownload reports, using a CountDownLatch of one. If
     * onSuccess arrives several times, each call overwrites progressiveBitmap, so the last image
     * wins, and extra countDown calls change nothing.
     */
    override fun asThumbnailInputStream(file: RemoteFile, size: Size): InputStream? {
        val lock = CountDownLatch(1)
        var progressiveBitmap: Bitmap? = null
        progressiveImageDownload(file, 15728640L, null, object : ProgressiveImageDownloadListener {
            override fun onSuccess(progressiveImage: Bitmap) {
                progressiveBitmap = progressiveImage
                lock.countDown()
            }

            override fun onFailure(errorCode: Int, errorMessage: String) {
                lock.countDown()
            }
        })
        // An interrupt ends the wait early and returns whatever bitmap was set by then, possibly
        // none.
        try {
            lock.await()
        } catch (e: InterruptedException) {
        }

        // Returns null if no image arrived; otherwise the bitmap is turned into a stream with
        // toInputStream.
        return progressiveBitmap?.toInputStream()
    }

    /**
     * Fetches one byte range synchronously on the calling thread. position 0 and len 1,048,576
     * give the range bytes=0-1048575. Near the end of the object the server sends fewer bytes, and
     * the returned count reflects that. IOException from execute reaches the caller.
     */
    override fun readChunk(file: RemoteFile, b: ByteArray, position: Long, off: Int, len: Int): Int {
        val canonicalRequest: String
        val fullPath = "/".stringByAddingPathComponent(file.fullpath)
        // Removing the file name lets the split yield the bucket and the folder prefix. The
        // request path itself stays fullPath, including the file name.
        val bucketAndPathPrefix = bucketAndPrefixFromPath(fullPath.removeLastPathComponent())
        val bucket = bucketAndPathPrefix.first
        val prefix = bucketAndPathPrefix.second
        val queryParams = HashMap<String, String>()
        // When the object is inside a folder, delimiter and prefix are signed and sent as query
        // parameters alongside the object GET.
        if (prefix.length > 0) {
            queryParams.set("delimiter", "/")
            queryParams.set("prefix", prefix)
        }
        val sortedParams = sortParams(queryParams)
        val urlPath = fullPath
        val url = URL(baseUrl + urlPath.urlPathEncode())
        val headers = HashMap<String, String>()

        headers.set("host", url.host)
        val timestamp = currentTimestamp
        headers.set("x-amz-date", timestamp)

        var signedHeaders = ""
        val payload = ""
        val payloadHash = sha256HashForString(payload)
        // The end of the range is inclusive, hence the −1: position 100 and len 50 give
        // bytes=100-149.
        var range = position + len
        range -= 1
        headers.set("range", "bytes=$position-$range")
        headers.set("x-amz-content-sha256", payloadHash)
        canonicalRequest = canonicalStringForVerb("GET", urlPath.urlPathEncode(), queryStringFromParams(sortedParams), headers, payloadHash)
        val stringToSign = String.format("AWS4-HMAC-SHA256\n%s\n%s\n%s", timestamp, scopeForRegionAndService(s3Region, "s3"), sha256HashForString(canonicalRequest))
        val signatureStr = signatureKey(secretAccessKey, timestamp.substring(0, 8), s3Region, "s3", stringToSign)
        for (header in headers.toSortedMap().keys) {
            signedHeaders += header.lowercase()
            signedHeaders += ";"
        }
        signedHeaders = if (signedHeaders.length > 0) signedHeaders.substring(0, signedHeaders.length - 1) else signedHeaders
        val authString = String.format("AWS4-HMAC-SHA256 Credential=%s/%s/%s/%s/aws4_request,SignedHeaders=%s,Signature=%s", accessKeyId, timestamp.substring(0, 8), s3Region, "s3", signedHeaders, signatureStr)

        val authHeaders = HashMap<String, String>()
        authHeaders.set("Authorization", authString)
        authHeaders.putAll(headers)

        var request = url.toHttpUrlOrNull()!!.newBuilder()
        queryParams.forEach {
            request.addQueryParameter(it.key, it.value)
        }
        val builder = Request.Builder().url(request.build())
        authHeaders.forEach {
            builder.addHeader(it.key, it.value)
        }
        val rq = builder.build()
        val client = OkHttpClient()
        val call = client.newCall(rq)
        // Stays −1 unless a 2xx response with a body is read.
        var result: Int = -1
        val response = call.execute()

        // Returns -1 when the response is not 2xx or has no body. Otherwise it returns the number
        // of bytes received and copies them to b starting at index off. copyInto throws if the body
        // does not fit in b from there.
        if (response.isSuccessful && response.code >= 200 && response.code <= 299) {
            val downloadedBytes = response.body
            if (downloadedBytes != null) {
                val bytes = downloadedBytes.bytes()
                result = bytes.size
                bytes.copyInto(b, off, 0, result)
            }
        }
        // bytes() has already read the whole body; closing releases the connection on every path.
        response.close()
        return result
    }

    /**
     * Returns a small bitmap for a remote file. If the format can hold an EXIF thumbnail, only the
     * start of the object is downloaded and decoded with BitmapUtil.progressiveImage. Otherwise
     * the whole file is downloaded and decoded with decodeFile at 500. Cancellation or an HTTP
     * failure returns null and deletes the temporary ".jpg" file.
     */
    override fun readExifThumbnail(file: RemoteFile, task: CoroutinesAsyncTask<*, *, *>?): Bitmap? {
        if (task?.isCancelled == true) {
            return null
        } else if (file.isVideo()) {
            return retrieveVideoThumbnail(file, task)
        } else {
            val tempfile = TemporaryDataManager.getTemporaryFile(".jpg")
            if (tempfile != null) {
                val canonicalRequest: String
                val fullPath = "/".stringByAddingPathComponent(file.fullpath)
                val bucketAndPathPrefix = bucketAndPrefixFromPath(fullPath.removeLastPathComponent())
                val bucket = bucketAndPathPrefix.first
                val prefix = bucketAndPathPrefix.second
                val queryParams = HashMap<String, String>()
                if (prefix.length > 0) {
                    queryParams.set("delimiter", "/")
                    queryParams.set("prefix", prefix)
                }
                val sortedParams = sortParams(queryParams)
                val urlPath = fullPath
                val url = URL(baseUrl + urlPath.urlPathEncode())
                val headers = HashMap<String, String>()

                headers.set("host", url.host)
                val timestamp = currentTimestamp
                headers.set("x-amz-date", timestamp)

                var signedHeaders = ""
                val payload = ""
                val payloadHash = sha256HashForString(payload)
                headers.set("x-amz-content-sha256", payloadHash)
                // The range is inclusive, so up to 131,073 bytes are fetched (131,072 is 128 ×
                // 1024). The header is set before signing, so it is covered by the signature.
                if (file.canHaveEXIFThumbnail()) {
                    headers.set("range", "bytes=0-131072")
                }
                canonicalRequest = canonicalStringForVerb("GET", urlPath.urlPathEncode(), queryStringFromParams(sortedParams), headers, payloadHash)
                val stringToSign = String.format("AWS4-HMAC-SHA256\n%s\n%s\n%s", timestamp, scopeForRegionAndService(s3Region, "s3"), sha256HashForString(canonicalRequest))
                val signatureStr = signatureKey(secretAccessKey, timestamp.substring(0, 8), s3Region, "s3", stringToSign)
                for (header in headers.toSortedMap().keys) {
                    signedHeaders += header.lowercase()
                    signedHeaders += ";"
                }
                signedHeaders = if (signedHeaders.length > 0) signedHeaders.substring(0, signedHeaders.length - 1) else signedHeaders
                val authString = String.format("AWS4-HMAC-SHA256 Credential=%s/%s/%s/%s/aws4_request,SignedHeaders=%s,Signature=%s", accessKeyId, timestamp.substring(0, 8), s3Region, "s3", signedHeaders, signatureStr)

                val authHeaders = HashMap<String, String>()
                authHeaders.set("Authorization", authString)
                authHeaders.putAll(headers)

                var request = url.toHttpUrlOrNull()!!.newBuilder()
                queryParams.forEach {
                    request.addQueryParameter(it.key, it.value)
                }
                val builder = Request.Builder().url(request.build())
                authHeaders.forEach {
                    builder.addHeader(it.key, it.value)
                }
                val rq = builder.build()
                val client = OkHttpClient()
                val call = client.newCall(rq)
                val response = call.execute()

                if (!response.isSuccessful) {
                    response.close()
                    tempfile.delete()
                    return null
                } else if (response.code >= 200 && response.code <= 299) {
                    val downloadedBytes = response.body
                    if (downloadedBytes != null) {
                        val source = downloadedBytes.source()
                        val sink = tempfile.sink().buffer()
                        while (true) {
                            // Moves up to 65,536 bytes per step into the sink's buffer. emit
                            // writes them out, and cancellation is checked between steps.
                            val read: Long = source.read(sink.buffer, 65536)
                            if (read == -1L) {
                                break
                            }
                            // On cancellation the call is cancelled and the sink and response
                            // closed before the partial file is deleted.
                            if (task?.isCancelled == true) {
                                call.cancel()
                                sink.close()
                                response.close()
                                tempfile.delete()
                                return null
                            }
                            sink.emit()
                        }
                        sink.close()
                        if (task?.isCancelled == true) {
                            response.close()
                            tempfile.delete()
                            return null
                        }
                        response.close()
                        // Files that can hold an EXIF thumbnail were downloaded only partially, so
                        // they are decoded from the stream rather than as a complete file.
                        if (file.canHaveEXIFThumbnail()) {
                            val stream = FileInputStream(tempfile)
                            val bitmap = BitmapUtil.progressiveImage(stream)
                            stream.close()
                            tempfile.delete()
                            return if (bitmap == null && PhotoSyncApp.isWifi()) {
                                null
                            } else {
                                bitmap
                            }
                        } else {
                            // The whole file was downloaded, so it is decoded in full at 500 and
                            // then removed.
                            val bitmap = BitmapUtil.decodeFile(tempfile, 500, false)
                            tempfile.delete()
                            return bitmap
                        }
                    }
                }
            }
        }
        return null
    }

    /**
     * Runs in networkScope. It cancels the call held in uploadCall and, while chunkedUploadId is
     * set, sends an abort for that id to chunkedUploadUrl. Listings, HEAD requests and downloads
     * are not affected.
     */
    override fun cancel() {
        networkScope.launch {
            if (uploadCall != null) {
                uploadCall!!.cancel()
            }
            if (chunkedUploadId.length > 0) {
                abortLargeFileUpload(chunkedUploadId, CancelAbortListener())
            }
        }
    }

    /**
     * Each request here creates its own OkHttpClient, and this client holds no session to close.
     */
    override fun disconnect() {
    }

    /**
     * Never contacts the server. When a listener is given, it always fails with 400 and a
     * localised message, so only the versioned overload below sends a DELETE.
     */
    override fun deleteRemoteFile(file: RemoteFile, listener: DeleteFileListener?) {
        if (listener != null) {
            val errMessage = PhotoSyncApp.getAppContext().resources.getString(com.elsavo.photosync.R.string.err_deleting_files_not_supported)
            listener.onFileDeleteFailure(400, errMessage)
        }
    }

    /**
     * Deletes one version of the object at file.fullpath with a signed DELETE carrying the query
     * versionId=.... file must not be null: the !! throws before any request. The result goes to
     * DeleteRemoteFileCallback.
     */
    @Throws(UnsupportedEncodingException::class, MalformedURLException::class)
    fun deleteRemoteFile(file: RemoteFile?, versionId: String, listener: DeleteFileListener?) {
        val canonicalRequest: String
        val fullPath = "/".stringByAddingPathComponent(file!!.fullpath)
        val bucketAndPathPrefix = bucketAndPrefixFromPath(fullPath.removeLastPathComponent())
        val bucket = bucketAndPathPrefix.first
        val prefix = bucketAndPathPrefix.second
        val queryParams = HashMap<String, String>()
        // versionId is part of the signed query, so it must be sent exactly as given.
        queryParams.set("versionId", versionId)
        val sortedParams = sortParams(queryParams)
        val urlPath = fullPath
        val url = URL(baseUrl + urlPath.urlPathEncode())
        val headers = HashMap<String, String>()

        // The signed host is the endpoint host, and the URL path begins with the bucket.
        headers.set("host", url.host)
        val timestamp = currentTimestamp
        // An x-amz-acl header of private is signed and sent with the delete as well.
        headers.set("x-amz-acl", "private")
        headers.set("x-amz-date", timestamp)

        var signedHeaders = ""
        val payload = ""
        val payloadHash = sha256HashForString(payload)
        headers.set("x-amz-content-sha256", payloadHash)
        canonicalRequest = canonicalStringForVerb("DELETE", urlPath.urlPathEncode(), queryStringFromParams(sortedParams), headers, payloadHash)
        val stringToSign = String.format("AWS4-HMAC-SHA256\n%s\n%s\n%s", timestamp, scopeForRegionAndService(s3Region, "s3"), sha256HashForString(canonicalRequest))
        val signatureStr = signatureKey(secretAccessKey, timestamp.substring(0, 8), s3Region, "s3", stringToSign)
        for (header in headers.toSortedMap().keys) {
            signedHeaders += header.lowercase()
            signedHeaders += ";"
        }
        signedHeaders = if (signedHeaders.length > 0) signedHeaders.substring(0, signedHeaders.length - 1) else signedHeaders
        val authString = String.format("AWS4-HMAC-SHA256 Credential=%s/%s/%s/%s/aws4_request,SignedHeaders=%s,Signature=%s", accessKeyId, timestamp.substring(0, 8), s3Region, "s3", signedHeaders, signatureStr)

        val authHeaders = HashMap<String, String>()
        authHeaders.set("Authorization", authString)
        authHeaders.putAll(headers)

        var request = url.toHttpUrlOrNull()!!.newBuilder()
        queryParams.forEach {
            request.addQueryParameter(it.key, it.value)
        }
        val builder = Request.Builder().url(request.build())

        // delete(null) sends no body, which matches the empty-payload hash signed above.
        builder.delete(null)

        authHeaders.forEach {
            builder.addHeader(it.key, it.value)
        }
        val rq = builder.build()
        val client = OkHttpClient()
        val call = client.newCall(rq)

        call.enqueue(DeleteRemoteFileCallback(listener))
    }

    /**
     * Returns only the object URL, including the prefix and delimiter query when the object is in
     * a folder. The signature computed here is not in the result. A request to this URL needs the
     * headers from downloadHeadersForRemoteFile, which signs the same verb, path and query.
     */
    fun downloadUrlForRemoteFile(file: RemoteFile): String {
        val canonicalRequest: String
        val fullPath = "/".stringByAddingPathComponent(file.fullpath)
        val bucketAndPathPrefix = bucketAndPrefixFromPath(fullPath.removeLastPathComponent())
        val bucket = bucketAndPathPrefix.first
        val prefix = bucketAndPathPrefix.second

        val queryParams = HashMap<String, String>()
        if (prefix.length > 0) {
            queryParams.set("delimiter", "/")
            queryParams.set("prefix", prefix)
        }
        val sortedParams = sortParams(queryParams)
        val urlPath = fullPath
        val url = URL(baseUrl + urlPath.urlPathEncode())
        val headers = HashMap<String, String>()
        headers.set("host", url.host)
        val timestamp = currentTimestamp
        headers.set("x-amz-date", timestamp)

        var signedHeaders = ""
        val payload = ""
        val payloadHash = sha256HashForString(payload)
        headers.set("x-amz-content-sha256", payloadHash)
        canonicalRequest = canonicalStringForVerb("GET", urlPath.urlPathEncode(), queryStringFromParams(sortedParams), headers, payloadHash)
        val stringToSign = String.format("AWS4-HMAC-SHA256\n%s\n%s\n%s", timestamp, scopeForRegionAndService(s3Region, "s3"), sha256HashForString(canonicalRequest))
        val signatureStr = signatureKey(secretAccessKey, timestamp.substring(0, 8), s3Region, "s3", stringToSign)
        for (header in headers.toSortedMap().keys) {
            signedHeaders += header.lowercase()
            signedHeaders += ";"
        }
        signedHeaders = if (signedHeaders.length > 0) signedHeaders.substring(0, signedHeaders.length - 1) else signedHeaders
        val authString = String.format("AWS4-HMAC-SHA256 Credential=%s/%s/%s/%s/aws4_request,SignedHeaders=%s,Signature=%s", accessKeyId, timestamp.substring(0, 8), s3Region, "s3", signedHeaders, signatureStr)

        val authHeaders = HashMap<String, String>()
        authHeaders.set("Authorization", authString)
        authHeaders.putAll(headers)
        var request = url.toHttpUrlOrNull()!!.newBuilder()
        queryParams.forEach {
            request.addQueryParameter(it.key, it.value)
        }
        val builder = Request.Builder().url(request.build())
        authHeaders.forEach {
            builder.addHeader(it.key, it.value)
        }
        // The URL comes from the query builder. The headers added to builder are not part of the
        // returned string.
        return request.build().toString()
    }

    /**
     * Returns Authorization, host, x-amz-date and x-amz-content-sha256 for a GET of the URL from
     * downloadUrlForRemoteFile. The signature includes the moment these headers are built, so they
     * should be used soon, with exactly that URL.
     */
    fun downloadHeadersForRemoteFile(file: RemoteFile): Map<String, String> {
        val canonicalRequest: String
        val fullPath = "/".stringByAddingPathComponent(file.fullpath)
        val bucketAndPathPrefix = bucketAndPrefixFromPath(fullPath.removeLastPathComponent())
        val bucket = bucketAndPathPrefix.first
        val prefix = bucketAndPathPrefix.second

        val queryParams = HashMap<String, String>()
        if (prefix.length > 0) {
            queryParams.set("delimiter", "/")
            queryParams.set("prefix", prefix)
        }
        val sortedParams = sortParams(queryParams)
        val urlPath = fullPath
        val url = URL(baseUrl + urlPath.urlPathEncode())
        val headers = HashMap<String, String>()

        headers.set("host", url.host)
        val timestamp = currentTimestamp
        headers.set("x-amz-date", timestamp)

        var signedHeaders = ""
        val payload = ""
        val payloadHash = sha256HashForString(payload)
        headers.set("x-amz-content-sha256", payloadHash)
        canonicalRequest = canonicalStringForVerb("GET", urlPath.urlPathEncode(), queryStringFromParams(sortedParams), headers, payloadHash)
        val stringToSign = String.format("AWS4-HMAC-SHA256\n%s\n%s\n%s", timestamp, scopeForRegionAndService(s3Region, "s3"), sha256HashForString(canonicalRequest))
        val signatureStr = signatureKey(secretAccessKey, timestamp.substring(0, 8), s3Region, "s3", stringToSign)
        for (header in headers.toSortedMap().keys) {
            signedHeaders += header.lowercase()
            signedHeaders += ";"
        }
        signedHeaders = if (signedHeaders.length > 0) signedHeaders.substring(0, signedHeaders.length - 1) else signedHeaders
        val authString = String.format("AWS4-HMAC-SHA256 Credential=%s/%s/%s/%s/aws4_request,SignedHeaders=%s,Signature=%s", accessKeyId, timestamp.substring(0, 8), s3Region, "s3", signedHeaders, signatureStr)

        val authHeaders = HashMap<String, String>()
        authHeaders.set("Authorization", authString)
        authHeaders.putAll(headers)
        return authHeaders
    }

    /**
     * Synchronous download into tempfile. from and range add a Range header: from 100 and range 50
     * give bytes=100-149, while range 0 fetches the whole object. Progress is reported after each
     * step against file.length. Failures delete the temporary file and report the HTTP code, −1
     * with "Canceled", or 400 with "no file data".
     */
    private fun s3DownloadRemoteFileToTempfile(file: RemoteFile, tempfile: File?, listener: DownloadFileListener?, task: CoroutinesAsyncTask<*, *, *>?, from: Long = 0, range: Long = 0) {
        // A task already cancelled returns before any request, without calling the listener or
        // deleting the file.
        if (task?.isCancelled == true) {
            return
        }

        val canonicalRequest: String
        val fullPath = "/".stringByAddingPathComponent(file.fullpath)
        val bucketAndPathPrefix = bucketAndPrefixFromPath(fullPath.removeLastPathComponent())
        val bucket = bucketAndPathPrefix.first
        val prefix = bucketAndPathPrefix.second
        val queryParams = HashMap<String, String>()
        if (prefix.length > 0) {
            queryParams.set("delimiter", "/")
            queryParams.set("prefix", prefix)
        }
        val sortedParams = sortParams(queryParams)
        val urlPath = fullPath
        val url = URL(baseUrl + urlPath.urlPathEncode())
        val headers = HashMap<String, String>()

        headers.set("host", url.host)
        val timestamp = currentTimestamp
        headers.set("x-amz-date", timestamp)

        var signedHeaders = ""
        val payload = ""
        val payloadHash = sha256HashForString(payload)

        if (range > 0) {
            headers.set("range", "bytes=" + from + "-" + (from + range - 1))
        }
        headers.set("x-amz-content-sha256", payloadHash)

        canonicalRequest = canonicalStringForVerb("GET", urlPath.urlPathEncode(), queryStringFromParams(sortedParams), headers, payloadHash)
        val stringToSign = String.format("AWS4-HMAC-SHA256\n%s\n%s\n%s", timestamp, scopeForRegionAndService(s3Region, "s3"), sha256HashForString(canonicalRequest))
        val signatureStr = signatureKey(secretAccessKey, timestamp.substring(0, 8), s3Region, "s3", stringToSign)
        for (header in headers.toSortedMap().keys) {
            signedHeaders += header.lowercase()
            signedHeaders += ";"
        }
        signedHeaders = if (signedHeaders.length > 0) signedHeaders.substring(0, signedHeaders.length - 1) else signedHeaders
        val authString = String.format("AWS4-HMAC-SHA256 Credential=%s/%s/%s/%s/aws4_request,SignedHeaders=%s,Signature=%s", accessKeyId, timestamp.substring(0, 8), s3Region, "s3", signedHeaders, signatureStr)

        val authHeaders = HashMap<String, String>()
        authHeaders.set("Authorization", authString)
        authHeaders.putAll(headers)

        var request = url.toHttpUrlOrNull()!!.newBuilder()
        queryParams.forEach {
            request.addQueryParameter(it.key, it.value)
        }
        val builder = Request.Builder().url(request.build())
        authHeaders.forEach {
            builder.addHeader(it.key, it.value)
        }

        val rq = builder.build()
        val client = OkHttpClient()
        val call = client.newCall(rq)

        val response = call.execute()

        // A non-2xx response is reported with its status code and a generic message, after the
        // temporary file is removed.
        if (!response.isSuccessful) {
            if (tempfile != null) tempfile.delete()
            listener?.onFileDownloadFailure(file, response.code, "Error downloading file")
            response.close()
            return
        } else if (response.code >= 200 && response.code <= 299) {
            val downloadedBytes = response.body
            if (downloadedBytes != null) {
                val source = downloadedBytes.source()
                // The !! throws if a body arrives and no temporary file was given.
                // downloadRemoteFileToTempfile always passes one.
                val sink = tempfile!!.sink().buffer()
                var totalBytesRead: Long = 0
                while (true) {
                    val read: Long = source.read(sink.buffer, 65536)
                    if (read == -1L) {
                        break
                    }
                    if (task?.isCancelled == true) {
                        call.cancel()
                        sink.close()
                        response.close()
                        tempfile.delete()
                        listener?.onFileDownloadFailure(file, -1, "Canceled")
                        return
                    }
                    sink.emit()
                    totalBytesRead += read
                    // totalBytesRead counts the bytes of this response only. A ranged call
                    // therefore reports progress against the whole file length, not against the
                    // range.
                    if (listener != null) {
                        listener.onFileDownloadProgress(file, totalBytesRead, file.length)
                    }
                }
                sink.close()
                if (task?.isCancelled == true) {
                    response.close()
                    tempfile.delete()
                    listener?.onFileDownloadFailure(file, -1, "Canceled")
                    return
                }
                if (listener != null) {
                    // Success is reported as 200 for any 2xx answer, 206 included, before the
                    // response is closed.
                    listener.onFileDownloadSuccess(file, 200, "done")
                }
                response.close()
                return
            } else {
                if (tempfile == null) {
                } else {
                    tempfile.delete()
                }
                // Reached on a 2xx response without a body.
                listener?.onFileDownloadFailure(file, 400, "no file data")
                response.close()
                return
            }
        } else {
            if (tempfile == null) {
            } else {
                tempfile.delete()
            }
            val s3Error = response.body
            if (s3Error != null) {
                val error = s3Error.string()
                try {
                    val s3Err = S3XMLParser.parseError(error)
                    if (s3Err != null && listener != null) {
                        listener.onFileDownloadFailure(file, response.code, if (s3Err.message != null) s3Err.message!! else "Error downloading file")
                    } else {
                        listener?.onFileDownloadFailure(file, response.code, "Error downloading file")
                    }
                    response.close()
                    return
                } catch (e: IOException) {
                }
            }
            listener?.onFileDownloadFailure(file, response.code, "Error downloading file")
            response.close()
            return
        }
    }

    override fun downloadRemoteFileToTempfile(file: RemoteFile, tempfile: File, listener: DownloadFileListener?, task: CoroutinesAsyncTask<*, *, *>?) {
        s3DownloadRemoteFileToTempfile(file, tempfile, listener, task)
    }

    /**
     * Hashes the string's UTF-8 bytes, the same encoding OkHttp uses for string bodies here, and
     * returns lowercase hex as x-amz-content-sha256 and the string to sign require.
     */
    private fun sha256HashForString(s: String): String {
        val bytes = s.toByteArray()
        return this.sha256HashForByteArray(bytes)
    }

    private fun sha256HashForByteArray(b: ByteArray): String {
        return Hashing.sha256().hashBytes(b).toString()
    }

    /**
     * Streams the file through the hash without loading it whole. The single-PUT upload reads the
     * same file again for the body.
     */
    private fun sha256HashForFile(f: File): String {
        return Files.asByteSource(f).hash(Hashing.sha256()).toString()
    }

    /**
     * Reports the outcome of finishLargeFileUpload. Both methods do nothing by default.
     */
    interface ICompleteMultipartUploadListener {
        fun onCompleteMultipartUploadSuccess(result: CompleteMultipartUploadResult) {}
        fun onCompleteMultipartUploadFailure(e: Exception) {}
    }

    interface IInitiateMultipartUploadListener {
        @Throws(IOException::class)
        fun onInitiateMultipartUploadSuccess(result: InitiateMultipartUploadResult) {}
        fun onInitiateMultipartUploadFailure(e: Exception) {}
    }

    /**
     * Receives the ETags keyed by part number, the form finishLargeFileUpload expects. Its
     * declared exceptions are the same ones that method declares.
     */
    interface IChunkedUploadListener {
        @Throws(UnsupportedEncodingException::class, MalformedURLException::class)
        fun onChunkedUploadSuccess(etags: HashMap<Int, String>) {}
        fun onChunkedUploadFailure(e: Exception) {}
    }

    interface IAbortMultipartUploadListener {
        fun onAbortMultipartUploadSuccess(uploadId: String) {}
        fun onAbortMultipartUploadFailure(e: Exception) {}
    }

    interface IFileExistsListener {
        fun onFileExists(exists: Boolean, identical: Boolean) {}
        fun onFileExistsFailure(e: Exception) {}
    }

    /**
     * found, size and etag describe one object as reported by a HEAD request.
     */
    interface IHeadObjectListener {
        fun onHeadObjectSuccess(found: Boolean, size: Long, etag: String) {}
        fun onHeadObjectFailure(e: Exception) {}
    }

    interface ICreateFolderListener {
        fun onCreateFolderFailure(e: Exception) {

        }

        fun onCreateFolderSuccess(etag: String) {

        }
    }

    companion object {
        val TAG: String = "S3RESTClient"
        private var _client: S3RESTClient? = null

        /**
         * The first call creates the shared client, with settings if given. Later calls with
         * settings reload the existing client through initWithSettings. A null settings leaves the
         * existing configuration unchanged.
         */
        fun getInstance(settings: ServiceConfiguration?): S3RESTClient {
            if (_client == null) {
                if (settings != null) {
                    _client = S3RESTClient(settings)
                } else {
                    _client = S3RESTClient()
                }

            } else {
                if (settings != null) {
                    _client?.initWithSettings(settings)
                }
            }
            return _client!!
        }

        /**
         * Always overwrites the shared client's credentials, region, directory and endpoint, which
         * affects every other holder of the instance. serviceConfiguration is left unchanged.
         */
        fun getInstance(accessKeyId: String, secretAccessKey: String, region: String, directory: String, optionalApiUrl: String): S3RESTClient {
            if (_client == null) {
                _client = S3RESTClient()
            }
            _client?.initWithSettings(accessKeyId, secretAccessKey, region, directory, optionalApiUrl)
            return _client!!
        }

        /**
         * Derives the signing key by chaining HMAC-SHA256. "AWS4" plus the secret keys the date,
         * that result keys the region, then the service, then the literal aws4_request, and the
         * final key signs stringToSign. The date, region and service must match the scope in
         * stringToSign and in the Credential field, or the server rejects the request.
         */
        fun signatureKey(key: String, dateStamp: String, regionName: String, serviceName: String, stringToSign: String): String {
            var kDate: ByteArray? = null
            var kRegion: ByteArray? = null
            var kService: ByteArray? = null
            var kSigning: ByteArray? = null
            var signature: ByteArray? = null

            val secretKey = String.format("AWS4%s", key)
            kDate = AwsHmacSha256.hmacSHA256(secretKey.toByteArray(), dateStamp)
            kRegion = AwsHmacSha256.hmacSHA256(kDate, regionName)
            kService = AwsHmacSha256.hmacSHA256(kRegion, serviceName)
            kSigning = AwsHmacSha256.hmacSHA256(kService, "aws4_request")
            signature = AwsHmacSha256.hmacSHA256(kSigning, stringToSign)

            // The signature bytes are returned as hex text, the form placed after Signature= in
            // the Authorization header.
            return Hex.hex(signature)
        }
    }

}
