/*
 * Talks to Wasabi's S3-compatible storage over HTTPS, signing every request with AWS Signature
 * Version 4 and sending it through OkHttp. Each operation follows the same steps: split a path
 * into bucket and key prefix, collect the headers to sign, build a canonical request and a string
 * to sign, derive the HMAC signature, then add an Authorization header. Most calls are enqueued
 * and report through listener callbacks, while thumbnail and file downloads run synchronously on
 * the calling thread. Credentials come from the instance fields, or from the _tmp fields while
 * checkLogin runs. Large uploads go initiate, numbered parts, complete, sharing chunkedUploadId,
 * chunkedUploadUrl and uploadCall.
 */
package com.elsavo.photosync.services.wasabi

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.util.Size
import com.google.common.hash.Hashing
import com.google.common.io.Files
import com.elsavo.background.CoroutinesAsyncTask
import com.elsavo.extensions.componentsSeparatedByString
import com.elsavo.extensions.lastPathComponent
import com.elsavo.extensions.removeLastPathComponent
import com.elsavo.extensions.removeLeadingSlashes
import com.elsavo.extensions.removeTrailingSlashes
import com.elsavo.extensions.stringByAddingPathComponent
import com.elsavo.extensions.urlPathEncode
import com.elsavo.httptools.TransferProgressRequestBody
import com.elsavo.photosync.BitmapUtil
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.administration.TemporaryDataManager
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient.CreateFullScreenPreviewListener
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient.DeleteFileListener
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient.DownloadFileListener
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient.FileInfoListener
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient.JSONObjectResponseListener
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient.ProgressiveImageDownloadListener
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient.UploadFileListener
import com.elsavo.photosync.services.ProgressRequestEntity.UploadListener
import com.elsavo.photosync.services.s3.Bucket
import com.elsavo.photosync.services.s3.CompleteMultipartUploadResult
import com.elsavo.photosync.services.s3.InitiateMultipartUploadResult
import com.elsavo.photosync.services.s3.S3XMLParser
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.toInputStream
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.buffer
import okio.sink
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.TimeZone
import java.util.concurrent.CountDownLatch

/**
 * Each instance keeps one set of credentials. The companion getInstance methods hand out a single
 * shared instance, so changing credentials through them affects every holder of that instance.
 */
class WasabiRESTClient: AbstractPhotoSyncTransferClient {

    /**
     * The upload-related request sent last: initiate, part, complete, abort or a single PUT.
     * cancel() cancels only this call, so listings and downloads are not affected by it.
     */
    private var uploadCall : Call? = null

    /**
     * Stored credentials and target directory. Requests read them only through the accessKeyId,
     * secretAccessKey, wasabiRegion and wasabiDirectory getters, so the values under test in
     * checkLogin can take their place.
     */
    private var wasabi_access_key_id : String = ""
    private var wasabi_secret_access_key : String = ""
    private var wasabi_region : String = ""
    private var wasabi_directory : String = ""

    /**
     * Credentials under test during checkLogin. Every callback path there resets all four to
     * empty, which turns checkingLogin off again.
     */
    private var _tmpRegion : String = ""
    private var _tmpAccessKeyId : String = ""
    private var _tmpSecretAccessKey : String = ""
    private var _tmpDirectory : String = ""

    /**
     * Decrypts the stored password into the secret key. If decryption throws, the secret stays
     * empty and later requests are signed with an empty key; nothing fails here. The region comes
     * from the service's "region" preference.
     */
    constructor(settings : ServiceConfiguration) : super(settings) {
        var secretkey = ""
        try {
            secretkey = PhotoSyncApp.decrypt(settings.password)
        } catch (e: Exception) {
        }

        initWithSettings(settings.username, secretkey, PhotoSyncPrefs.getStringPreference(settings, "region"), settings.directory)
    }

    /**
     * getInstance uses this to point the shared instance at another service configuration. It
     * assigns serviceConfiguration itself, which the preference lookups in the upload methods
     * read.
     */
    protected fun initWithSettings(settings : ServiceConfiguration) {
        var secretkey = ""
        try {
            secretkey = PhotoSyncApp.decrypt(settings.password)
        } catch (e: Exception) {
        }
        this.serviceConfiguration = settings
        initWithSettings(settings.username, secretkey, PhotoSyncPrefs.getStringPreference(settings, "region"), settings.directory)
    }

    /**
     * Replaces all four stored values at once and leaves the _tmp fields and serviceConfiguration
     * untouched.
     */
    protected fun initWithSettings(accessKeyId : String, secretAccessKey : String, region : String, directory: String) {
        this.wasabi_access_key_id = accessKeyId
        this.wasabi_secret_access_key = secretAccessKey
        this.wasabi_region = region
        this.wasabi_directory = directory
    }

    public constructor() : super() {

    }

    /**
     * Takes credentials directly; no ServiceConfiguration is passed to the superclass here.
     */
    public constructor(accessKeyId : String, secretAccessKey : String, region : String, directory : String) : super() {
        initWithSettings(accessKeyId, secretAccessKey, region, directory)
    }

    // While checkLogin runs, the credentials under test in the _tmp fields are the ones used.
    private val checkingLogin: Boolean
        get() = _tmpAccessKeyId.length > 0 || _tmpSecretAccessKey.length > 0 || _tmpRegion.length > 0 || _tmpDirectory.length > 0

    /**
     * Falls back to us-east-1 when no region is set. The result feeds the endpoint host, the
     * credential scope, the signing key and createBucket's location constraint check.
     */
    val wasabiRegion: String
        get() {
        val region = if (checkingLogin) _tmpRegion else wasabi_region
        if (region.length > 0) {
            return region
        } else {
            return "us-east-1"
        }
    }

    /**
     * All four getters switch on the same checkingLogin test. As a result, one request never mixes
     * tested and stored values once any _tmp field is set.
     */
    val accessKeyId: String
        get() {
            return if (checkingLogin) _tmpAccessKeyId else wasabi_access_key_id
        }

    val secretAccessKey: String
        get() {
            return if (checkingLogin) _tmpSecretAccessKey else wasabi_secret_access_key
        }

    /**
     * Drops a single trailing slash, so "photos/holiday/" becomes "photos/holiday" and a doubled
     * slash keeps one. Wherever buildFullPath uses this value, its first component is the bucket
     * name.
     */
    val wasabiDirectory: String
        get() {
            val directory = if (checkingLogin) _tmpDirectory else wasabi_directory
            if (directory.endsWith("/")) {
                return directory.substring(0, directory.length - 1)
            }

            return directory
        }

    /**
     * Path-style endpoint: the bucket is the first segment of each request path, not part of the
     * host. createBucket is the exception and puts the bucket into its signed host header.
     */
    val baseUrl : String
        get() {
            return String.format("https://s3.%s.wasabisys.com", wasabiRegion)
        }
    /*
     * Wasabi authentication using Signature V4
     */

    private fun getTimestampNow() : String {
        // Produces the SigV4 request time as yyyyMMddTHHmmssZ in UTC. The same string goes into
        // x-amz-date and the string to sign, and its first eight characters give the date for the
        // scope and the signing key. A new SimpleDateFormat per call keeps that non-thread-safe
        // class from being shared between threads.
        val sdf = SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'")
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        val timeStamp = sdf.format(Date())
        // Remembered so scopeForRegionAndService, called later while the same request is signed,
        // uses this request's date even if midnight UTC passes in between.
        lastTimestamp.set(timeStamp)
        return timeStamp
    }

    /**
     * ThreadLocal, so requests signed at the same time on different threads each keep their own
     * timestamp.
     */
    private val lastTimestamp = ThreadLocal<String>()

    private fun scopeForRegionAndService(region: String, service: String) : String {
        // The scope is date/region/service/aws4_request, for example
        // "yyyyMMdd/us-east-1/s3/aws4_request". Its date and region must equal those passed to
        // signatureKey and written into the Credential field, so the date is taken from the
        // timestamp last read on this thread.
        val sdf = SimpleDateFormat("yyyyMMdd")
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        // If no timestamp has been taken on this thread yet, the current UTC date is used instead.
        return String.format("%s/%s/%s/%s", lastTimestamp.get()?.substring(0, 8) ?: sdf.format(Date()), region, service, "aws4_request")
    }

    /**
     * Builds the canonical request that SigV4 hashes. Headers are sorted by name, and each line is
     * name:value with surrounding spaces trimmed. The names, lowercased and joined with
     * semicolons, form the signed-headers list: host, x-amz-content-sha256 and x-amz-date give
     * "host;x-amz-content-sha256;x-amz-date". The caller must send exactly these headers, because
     * the server rebuilds this string from what it receives.
     */
    private fun canonicalStringForVerb(verb: String, url: String, queryString: String, canonical_headers: HashMap<String, String>, payload_hash: String) : String {

        // CanonicalHeaders + '\n' +
        // SignedHeaders + '\n' +
        // HexEncode(Hash(RequestPayloadBody))
        var canonical_headers_string = ""
        var signed_headers_string = ""
        if (canonical_headers.size > 0) {
            // toSortedMap uses natural String order, which is case-sensitive. Every header name
            // used in this class is already lowercase, so this order matches SigV4's ordering of
            // lowercase names.
            val keys = canonical_headers.toSortedMap().keys
            for (key in keys) {
                canonical_headers_string += key.trim() + ":" + canonical_headers[key]?.trim() + "\n"
                signed_headers_string += key.trim().lowercase() + ";"
            }
            if (canonical_headers_string.length > 0) {
                // Cut off the trailing newline
                canonical_headers_string = canonical_headers_string.substring(0, canonical_headers_string.length - 1)
            }
            if (signed_headers_string.length > 0) {
                // Cut off the trailing semicolon
                signed_headers_string = signed_headers_string.substring(0, signed_headers_string.length - 1)
            }
        }

        // CanonicalRequest =
        // HTTPRequestMethod + '\n' +
        // CanonicalURI + '\n' +
        // CanonicalQueryString + '\n' +
        // CanonicalHeaders + '\n\n' +
        // SignedHeaders + '\n' +
        // HexEncode(Hash(RequestPayload))

        return String.format("%s\n%s\n%s\n%s\n\n%s\n%s", verb, url, queryString, canonical_headers_string, signed_headers_string, payload_hash)
    }

    /**
     * Checks credentials without replacing the stored ones. They are put into the _tmp fields,
     * which the getters prefer, and one request is sent. With a directory, that directory is
     * listed, which also requires its bucket to be reachable; without one, the account's buckets
     * are listed. The outcome is reported as login success or failure after the _tmp fields are
     * cleared. Any other request signed while the check is pending also uses the _tmp credentials.
     */
    fun checkLogin(accessKeyId: String, secretAccessKey: String, region: String, directory : String, listener: ICheckLoginListener?) {

        // Store credentials temporarily
        _tmpRegion = region
        _tmpAccessKeyId = accessKeyId
        _tmpSecretAccessKey = secretAccessKey
        _tmpDirectory = directory

        if (directory.length > 0) {
            // If there is a directory specified, just list its contents to check if it exists
            listRequestForPath("", object : IListFolderListener {
                override fun onListFolderSuccess(folders: List<WasabiFile>, files: List<WasabiFile>) {
                    _tmpRegion = ""
                    _tmpAccessKeyId = ""
                    _tmpSecretAccessKey = ""
                    _tmpDirectory = ""
                    listener?.onLoginSuccess()
                }

                override fun onListFolderFailure(e: Exception) {
                    _tmpRegion = ""
                    _tmpAccessKeyId = ""
                    _tmpSecretAccessKey = ""
                    _tmpDirectory = ""
                    listener?.onLoginFailure(e)
                }
            })
        } else {
            // Otherwise list buckets to check for valid credentials
            listBuckets(object : IListBucketsListener {
                override fun onListBucketsSuccess(buckets: List<Bucket>) {
                    _tmpRegion = ""
                    _tmpAccessKeyId = ""
                    _tmpSecretAccessKey = ""
                    _tmpDirectory = ""
                    listener?.onLoginSuccess()
                }

                override fun onListBucketsFailure(e: Exception) {
                    _tmpRegion = ""
                    _tmpAccessKeyId = ""
                    _tmpSecretAccessKey = ""
                    _tmpDirectory = ""
                    listener?.onLoginFailure(e)
                }
            })
        }
    }

    /**
     * Sends GET / on the region endpoint with list-type=2 and hands the response to
     * ListBucketsCallback. The canonical query string is written out literally as "list-type=2",
     * so it must change together with query_params or the signature will no longer match the URL.
     */
    fun listBuckets(listener: IListBucketsListener?) {

        var query_params: HashMap<String, String>? = null
        var canonical_headers: HashMap<String, String>? = null

        var signed_headers = ""

        query_params = HashMap<String, String>()
        query_params["list-type"] = "2"

        val url = URL(baseUrl)

        canonical_headers = HashMap<String, String>()
        canonical_headers["host"] = url.host

        val timeStamp = getTimestampNow()
        canonical_headers["x-amz-date"] = timeStamp

        // GET, HEAD and DELETE requests here send no body, so their payload hash is the SHA-256 of
        // the empty string. The same value is sent in x-amz-content-sha256.
        val payload_hash = sha256HashForString("")
        canonical_headers["x-amz-content-sha256"] = payload_hash

        // HTTPRequestMethod + '\n' +
        // CanonicalURI + '\n' +
        // CanonicalQueryString + '\n' +
        // CanonicalHeaders + '\n\n' +
        // SignedHeaders + '\n' +
        // HexEncode(Hash(RequestPayload))
        val canonical_request = canonicalStringForVerb("GET", "/", "list-type=2", canonical_headers, payload_hash)

        // Algorithm + '\n' +
        // RequestDateTime + '\n' +
        // CredentialScope + '\n' +
        // HexEncode(Hash(CanonicalRequest))
        val string_to_sign = String.format("AWS4-HMAC-SHA256\n%s\n%s\n%s", timeStamp, scopeForRegionAndService(wasabiRegion, "s3"), sha256HashForString(canonical_request))

        // Now calculate the signature using the signing key
        val signature = signatureKey(secretAccessKey, timeStamp.substring(0, 8), wasabiRegion, "s3", string_to_sign)

        // Rebuilds the signed-headers list the same way canonicalStringForVerb does. The
        // Authorization header must name exactly the headers that were signed, in the same order.
        val keys = canonical_headers.toSortedMap().keys
        for (key in keys) {
            signed_headers += key.lowercase() + ";"
        }
        if (signed_headers.length > 0) {
            // Cut off the trailing semicolon
            signed_headers = signed_headers.substring(0, signed_headers.length - 1)
        }

        // Create and add the Authorization header
        val authorization = String.format("AWS4-HMAC-SHA256 Credential=%s/%s/%s/%s/aws4_request,SignedHeaders=%s,Signature=%s", accessKeyId, timeStamp.substring(0, 8), wasabiRegion, "s3", signed_headers, signature)

        val headers: HashMap<String, String> = HashMap<String, String>()
        headers["Authorization"] = authorization

        // Add the canonical headers
        headers.putAll(canonical_headers)

        // Build the URL
        var uril_builder = baseUrl.toHttpUrlOrNull()!!.newBuilder()

        // Add query parameters
        for (name in query_params.keys) {
            uril_builder.addQueryParameter(name, query_params[name])
        }
        val newUrl = uril_builder.build()
        // Build the request
        val rb = Request.Builder().url(newUrl)
        for (headername in headers.keys) {
            rb.addHeader(headername, headers[headername]!!)
        }
        val request = rb.build()
        // Each request gets a new OkHttpClient. enqueue runs the call on OkHttp's dispatcher
        // threads, so the callback does not run on the calling thread.
        val client = OkHttpClient()
        val call = client.newCall(request)
        call.enqueue(ListBucketsCallback(listener))
    }

    /**
     * Splits "/bucket/a/b/" into a bucket and a key prefix. Leading and trailing slashes are
     * removed, the first component becomes the bucket, and each following component is appended
     * with a trailing slash. "/photos/holiday/beach" gives ("photos", "holiday/beach/"), and
     * "/photos" gives ("photos", "").
     */
    private fun bucketAndPrefixFromPath(path: String) : Pair<String, String> {
        val components = path.removeTrailingSlashes().removeLeadingSlashes().componentsSeparatedByString("/")
        val first: String = components.first()
        var prefix = ""
        for ((index, folder) in components.withIndex()) {
            if (index > 0) {
                prefix += "${folder}/"
            }
        }
        return Pair(first, prefix)
    }

    /**
     * Returns a HashMap, whose iteration order is not the sorted order. queryStringFromParams
     * sorts the keys again itself, so signing does not depend on this map's order.
     */
    private fun sortParams(params: HashMap<String, String>) : HashMap<String, String> {
        val ret = HashMap<String, String>()
        val keys = params.toSortedMap().keys
        for (k in keys) {
            params[k]?.let {
                ret[k] = it
            }
        }

        return ret
    }

    /**
     * Builds the canonical query string: keys in sorted order, name and value URL-encoded, pairs
     * joined by "&". A value is appended with "=" only when its encoded form is non-empty, so
     * {"uploads":"1"} gives "uploads=1" and {"partNumber":"3","uploadId":"abc"} gives
     * "partNumber=3&uploadId=abc". An empty map gives an empty string.
     */
    private fun queryStringFromParams(params: HashMap<String, String>) : String {
        var url_string = ""
        val keys = params.toSortedMap().keys
        var index = 0
        for (k in keys) {
            url_string +=  PhotoSyncApp.URLEncode(k)
            params[k]?.let {
                if (PhotoSyncApp.URLEncode(it).length > 0) {
                    url_string +=  "=" + PhotoSyncApp.URLEncode(it)
                }
            }
            // The separator goes after every key except the last, counted against params.size.
            if (index < params.size - 1) {
                url_string += "&"
            }
            index++
        }

        return url_string
    }

    /**
     * Prefixes the configured directory, whose first component is the bucket. With no directory
     * the path is taken from the root, so its own first component names the bucket. A null path
     * then yields "/", which listing treats as the bucket level. A listed entry's fullpath already
     * holds the directory, so its downloads take it from "/" as it is.
     */
    private fun buildFullPath(path: String?) : String {
        if (wasabiDirectory.length == 0) {
            if (path != null) {
                return "/".stringByAddingPathComponent(path)
            } else {
                return "/"
            }
        } else {
            return wasabiDirectory.stringByAddingPathComponent(path)
        }
    }

    /**
     * Starts a fresh listing with new result lists and no continuation token, so the first page is
     * requested.
     */
    fun listRequestForPath(path: String?, listener: IListFolderListener?) {
        var full_path = buildFullPath(path)
        var folders = ArrayList<WasabiFile>()
        var files = ArrayList<WasabiFile>()

        segmentedlistRequestForPath(full_path, folders, files, null, listener)
    }

    /**
     * Lists one level of a bucket with ListObjectsV2. A null, empty or "/" path means the top
     * level, which the bucket list answers instead. Otherwise delimiter "/" limits the result to
     * direct children, grouping deeper keys under common prefixes, and prefix narrows it to the
     * folder. The folders and files lists go to SegmentedListObjectsCallback together with this
     * client and the original path.
     */
    internal fun segmentedlistRequestForPath(path: String?, folders: MutableList<WasabiFile>, files: MutableList<WasabiFile>, continuationToken: String?, listener: IListFolderListener?) {
        if (path == null || path == "" || path == "/") {
            // Working with a path on the first level, so list buckets
            listBuckets(SegmentedListBucketsListener(listener))
            return
        }

        var query_params: HashMap<String, String>? = null
        var canonical_headers: HashMap<String, String>? = null

        var signed_headers = ""

        val full_path = "/".stringByAddingPathComponent(path)
        val (bucket, folder) = bucketAndPrefixFromPath(full_path)

        query_params = HashMap<String, String>()
        query_params["list-type"] = "2"
        // continuation-token is the ListObjectsV2 paging token; null requests the first page.
        continuationToken?.let {
            query_params["continuation-token"] = it
        }
        query_params["delimiter"] = "/"
        if (folder.length > 0) {
            query_params["prefix"] = folder
        }

        val sorted_params = sortParams(query_params)

        // The bucket alone is the canonical URI; the folder travels as the prefix query parameter,
        // not in the path.
        val bucket_path = "/" + bucket

        val url = URL(baseUrl + bucket_path.urlPathEncode())

        canonical_headers = HashMap<String, String>()
        canonical_headers["host"] = url.host

        val timeStamp = getTimestampNow()
        canonical_headers["x-amz-date"] = timeStamp

        val payload_hash = sha256HashForString("")
        canonical_headers["x-amz-content-sha256"] = payload_hash

        // HTTPRequestMethod + '\n' +
        // CanonicalURI + '\n' +
        // CanonicalQueryString + '\n' +
        // CanonicalHeaders + '\n\n' +
        // SignedHeaders + '\n' +
        // HexEncode(Hash(RequestPayload))
        val canonical_request = canonicalStringForVerb("GET", bucket_path.urlPathEncode(), queryStringFromParams(sorted_params), canonical_headers, payload_hash)

        // Algorithm + '\n' +
        // RequestDateTime + '\n' +
        // CredentialScope + '\n' +
        // HexEncode(Hash(CanonicalRequest))
        val string_to_sign = String.format("AWS4-HMAC-SHA256\n%s\n%s\n%s", timeStamp, scopeForRegionAndService(wasabiRegion, "s3"), sha256HashForString(canonical_request))

        // Now calculate the signature using the signing key
        val signature = signatureKey(secretAccessKey, timeStamp.substring(0, 8), wasabiRegion, "s3", string_to_sign)

        val keys = canonical_headers.toSortedMap().keys
        for (key in keys) {
            signed_headers += key.lowercase() + ";"
        }
        if (signed_headers.length > 0) {
            // Cut off the trailing semicolon
            signed_headers = signed_headers.substring(0, signed_headers.length - 1)
        }

        // Create and add the Authorization header
        val authorization = String.format("AWS4-HMAC-SHA256 Credential=%s/%s/%s/%s/aws4_request,SignedHeaders=%s,Signature=%s", accessKeyId, timeStamp.substring(0, 8), wasabiRegion, "s3", signed_headers, signature)

        val headers: HashMap<String, String> = HashMap<String, String>()
        headers["Authorization"] = authorization

        // Add the canonical headers
        headers.putAll(canonical_headers)

        // Build the URL
        var uril_builder = url.toHttpUrlOrNull()!!.newBuilder()

        // Add query parameters
        for (name in query_params.keys) {
            uril_builder.addQueryParameter(name, query_params[name])
        }
        val newUrl = uril_builder.build()
        // Build the request
        val rb = Request.Builder().url(newUrl)
        for (headername in headers.keys) {
            rb.addHeader(headername, headers[headername]!!)
        }
        val request = rb.build()
        val client = OkHttpClient()
        val call = client.newCall(request)
        call.enqueue(SegmentedListObjectsCallback(listener, files, folders, Pair(bucket, folder), Ref.ObjectRef<String>().also { it.element = full_path }, this, path ?: ""))
    }

    /**
     * Folders in Wasabi are actually empty files whose name ends with a trailing slash
     */
    fun createFolderInPath(path: String?, foldername: String?, listener: ICreateFolderListener?) {
        val full_path = buildFullPath(path)
        val (bucket, folder) = bucketAndPrefixFromPath(full_path)

        // The folder object's key is the parent prefix plus the name and a slash. When full_path
        // is "/photos/holiday", foldername "beach" gives bucket "photos" and key "holiday/beach/".
        val file_path = folder + foldername + "/"

        var query_params: HashMap<String, String>? = null
        var canonical_headers: HashMap<String, String>? = null

        var signed_headers = ""

        query_params = HashMap<String, String>()
        val sorted_params = sortParams(query_params)

        val bucket_path = "/" + bucket
        val object_path = bucket_path + "/" + file_path

        val url = URL(baseUrl + object_path.urlPathEncode())

        canonical_headers = HashMap<String, String>()
        canonical_headers["host"] = url.host

        val timeStamp = getTimestampNow()
        canonical_headers["x-amz-date"] = timeStamp

        val payload_hash = sha256HashForString("")
        canonical_headers["x-amz-content-sha256"] = payload_hash

        // HTTPRequestMethod + '\n' +
        // CanonicalURI + '\n' +
        // CanonicalQueryString + '\n' +
        // CanonicalHeaders + '\n\n' +
        // SignedHeaders + '\n' +
        // HexEncode(Hash(RequestPayload))
        val canonical_request = canonicalStringForVerb("PUT", object_path.urlPathEncode(), queryStringFromParams(sorted_params), canonical_headers, payload_hash)

        // Algorithm + '\n' +
        // RequestDateTime + '\n' +
        // CredentialScope + '\n' +
        // HexEncode(Hash(CanonicalRequest))
        val string_to_sign = String.format("AWS4-HMAC-SHA256\n%s\n%s\n%s", timeStamp, scopeForRegionAndService(wasabiRegion, "s3"), sha256HashForString(canonical_request))

        // Now calculate the signature using the signing key
        val signature = signatureKey(secretAccessKey, timeStamp.substring(0, 8), wasabiRegion, "s3", string_to_sign)

        val keys = canonical_headers.toSortedMap().keys
        for (key in keys) {
            signed_headers += key.lowercase() + ";"
        }
        if (signed_headers.length > 0) {
            // Cut off the trailing semicolon
            signed_headers = signed_headers.substring(0, signed_headers.length - 1)
        }

        // Create and add the Authorization header
        val authorization = String.format("AWS4-HMAC-SHA256 Credential=%s/%s/%s/%s/aws4_request,SignedHeaders=%s,Signature=%s", accessKeyId, timeStamp.substring(0, 8), wasabiRegion, "s3", signed_headers, signature)

        val headers: HashMap<String, String> = HashMap<String, String>()
        headers["Authorization"] = authorization

        // Add the canonical headers
        headers.putAll(canonical_headers)

        // Build the URL
        val uril_builder = url.toHttpUrlOrNull()!!.newBuilder()

        // Build the request
        val rb = Request.Builder().url(uril_builder.build())
        for (headername in headers.keys) {
            rb.addHeader(headername, headers[headername]!!)
        }

        // Build an empty file
        rb.put(FormBody.Builder().build())

        val request = rb.build()
        val client = OkHttpClient()
        val call = client.newCall(request)
        call.enqueue(CreateFolderInPathCallback(listener))
    }

    /**
     * Without a serviceConfiguration nothing is uploaded and no listener is called. When
     * overwriting is off, a non-colliding name is looked up first, and the upload continues from
     * UploadFileToFolderResponseCallback.
     */
    fun uploadFileToFolder(mediaFile: MediaFile, fn: String, localpath: String, folder: String, creationDate: Date, listener: UploadFileListener?, changeListener: UploadListener?) {
        // The length is measured once here and passed on, both to the name-collision check and as
        // the size for the later upload.
        val fileLen: Long = mediaFile.calculateLength()

        serviceConfiguration?.let {
            // When overwriting is off, getSafeFilenameIfFileWithDifferentSizeAndNameExists runs
            // first, starting at counter 1, and UploadFileToFolderResponseCallback continues from
            // there. The return keeps the direct upload below from also running.
            if (!PhotoSyncPrefs.getFileOverwrite(it)) {
                var safeTargetFolder = localpath
                safeTargetFolder = safeTargetFolder.stringByAddingPathComponent(folder)
                getSafeFilenameIfFileWithDifferentSizeAndNameExists(it, safeTargetFolder, fn, fileLen, 1, UploadFileToFolderResponseCallback(listener, mediaFile, fn, this, localpath, folder, creationDate, fileLen, changeListener))
                return
            }

            uploadFileWithNameToFolder(mediaFile, fn, localpath, folder, creationDate, fileLen, listener, changeListener)
        }

    }

    /**
     * Chooses between one PUT and a multipart upload. Multipart is used only when the
     * chunked-upload preference is on and the file is at least the configured size in MiB. The
     * default "30" gives 30 * 1024 * 1024 = 31,457,280 bytes, so a 31,457,280-byte file goes
     * multipart and one byte less does not.
     */
    internal fun uploadFileWithNameToFolder(media_file: MediaFile, fn: String, localpath: String, folder: String, creationDate: Date?, fileLen: Long, listener: UploadFileListener?, changeListener: UploadListener?) {

        // Clears the id of any earlier multipart upload. UploadFileWithNameToFolderListener sets it again
        // once a new upload has been initiated.
        chunkedUploadId = ""
        var chunked_upload_size_mb = PhotoSyncPrefs.getStringPreference(serviceConfiguration, "pref_key_service_chunked_upload_size", "30").toInt()

        // Check if chunked upload is enabled
        if (PhotoSyncPrefs.getBooleanPreference(serviceConfiguration, "pref_key_service_chunked_upload", false) && media_file.size >= chunked_upload_size_mb * 1024 * 1024) {
            // 15 * 2 * 1024 * 1024 is 31,457,280 bytes per part. The threshold below, 15000 * 2
            // MiB, is 31,457,280,000 bytes, and files above it get 62,914,560-byte parts, halving
            // the part count for very large files.
            uploadChunkSize = (15 * 2 * 1024 * 1024).toLong()
            if (media_file.size > 15000L * 2 * 1024 * 1024) {
                // Use bigger file chunks for very large files
                uploadChunkSize = (30 * 2 * 1024 * 1024).toLong()
            }
            // UploadFileWithNameToFolderListener receives the initiate result and is given every
            // argument of this call, so the following steps can be made from it.
            startLargeFileUpload(media_file, fn, localpath, folder, UploadFileWithNameToFolderListener(listener, media_file, this, fn, localpath, folder, creationDate, fileLen, changeListener))
            return
        }

        _uploadFileToFolder(media_file, fn, localpath, folder, creationDate, fileLen, listener, changeListener)
    }

    /**
     * Initiates a multipart upload with POST ?uploads on the object key and an empty body. The key
     * is the prefix from localpath and folder plus fn: prefix "holiday/" in bucket "photos" with
     * fn "a.jpg" gives /photos/holiday/a.jpg. StartLargeFileUploadCallback receives the reply.
     */
    private fun startLargeFileUpload(media_file: MediaFile, fn: String, localpath: String, folder: String, listener: IInitiateMultipartUploadListener) {
        val full_path = buildFullPath(localpath.stringByAddingPathComponent(folder))
        val (bucket, prefix) = bucketAndPrefixFromPath(full_path)

        var query_params: HashMap<String, String>? = null
        var canonical_headers: HashMap<String, String>? = null

        var signed_headers = ""

        query_params = HashMap<String, String>()
        // Sent as uploads=1 both in the signed query string and in the URL, so the two agree.
        query_params["uploads"] = "1"

        val sorted_params = sortParams(query_params)

        val object_path = "/".stringByAddingPathComponent(bucket).stringByAddingPathComponent(prefix).stringByAddingPathComponent(fn)

        val url = URL(baseUrl + object_path.urlPathEncode())

        canonical_headers = HashMap<String, String>()
        canonical_headers["host"] = url.host

        val timeStamp = getTimestampNow()
        canonical_headers["x-amz-date"] = timeStamp

        val payload_hash = sha256HashForString("")
        canonical_headers["x-amz-content-sha256"] = payload_hash

        // With the sse preference on, x-amz-server-side-encryption is both signed and sent,
        // because it enters canonical_headers before the canonical request is built. The complete,
        // abort and part requests repeat this.
        if (PhotoSyncPrefs.getBooleanPreference(serviceConfiguration, "sse", false)) {
            // Server side encryption
            canonical_headers["x-amz-server-side-encryption"] = "AES256"
        }

        val canonical_request = canonicalStringForVerb("POST", object_path.urlPathEncode(), queryStringFromParams(sorted_params), canonical_headers, payload_hash)

        val string_to_sign = String.format("AWS4-HMAC-SHA256\n%s\n%s\n%s", timeStamp, scopeForRegionAndService(wasabiRegion, "s3"), sha256HashForString(canonical_request))
        val signature = signatureKey(secretAccessKey, timeStamp.substring(0, 8), wasabiRegion, "s3", string_to_sign)

        val keys = canonical_headers.toSortedMap().keys
        for (key in keys) {
            signed_headers += key.lowercase() + ";"
        }
        if (signed_headers.length > 0) {
            // Cut off the trailing semicolon
            signed_headers = signed_headers.substring(0, signed_headers.length - 1)
        }

        // Create and add the Authorization header
        val authorization = String.format("AWS4-HMAC-SHA256 Credential=%s/%s/%s/%s/aws4_request,SignedHeaders=%s,Signature=%s", accessKeyId, timeStamp.substring(0, 8), wasabiRegion, "s3", signed_headers, signature)

        val headers: HashMap<String, String> = HashMap<String, String>()
        headers["Authorization"] = authorization

        // Add the canonical headers
        headers.putAll(canonical_headers)

        // Build the URL
        var uril_builder = url.toHttpUrlOrNull()!!.newBuilder()

        // Add query parameters
        for (name in query_params.keys) {
            uril_builder.addQueryParameter(name, query_params[name])
        }

        // Build the request
        val rb = Request.Builder().url(uril_builder.build())
        for (headername in headers.keys) {
            rb.addHeader(headername, headers[headername]!!)
        }

        // Build an empty body
        val emptybody = "".toRequestBody("binary/octet-stream".toMediaType())

        // The initiate request has no content; TransferProgressRequestBody wraps it with a
        // progress callback that does nothing.
        val body = TransferProgressRequestBody(emptybody) { _, _ -> }
        body.contentLength()
        body.contentType()
        rb.post(body)

        val request = rb.build()
        val client = OkHttpClient()
        val call = client.newCall(request)
        // Stored so cancel() can stop the initiate request.
        uploadCall = call
        call.enqueue(StartLargeFileUploadCallback(listener))
    }

    /**
     * Completes a multipart upload with POST ?uploadId=... on the same object key and an XML body
     * that lists each part number with the ETag returned for it. The body is hashed for
     * x-amz-content-sha256, so it must not change after the hash is taken.
     * FinishLargeFileUploadCallback receives the response.
     */
    @Throws(UnsupportedEncodingException::class, MalformedURLException::class)
    internal fun finishLargeFileUpload(media_file: MediaFile, fn: String, localpath: String, folder: String, uploadId: String, eTags: HashMap<Int, String?>, listener: ICompleteMultipartUploadListener?) {
        val full_path = buildFullPath(localpath.stringByAddingPathComponent(folder))
        val (bucket, prefix) = bucketAndPrefixFromPath(full_path)

        var query_params: HashMap<String, String>? = null
        var canonical_headers: HashMap<String, String>? = null

        var signed_headers = ""

        query_params = HashMap<String, String>()
        query_params["uploadId"] = uploadId

        val sorted_params = sortParams(query_params)

        val object_path = "/".stringByAddingPathComponent(bucket).stringByAddingPathComponent(prefix).stringByAddingPathComponent(fn)

        val url = URL(baseUrl + object_path.urlPathEncode())

        canonical_headers = HashMap<String, String>()
        canonical_headers["host"] = url.host

        val timeStamp = getTimestampNow()
        canonical_headers["x-amz-date"] = timeStamp

        var bodyxml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<CompleteMultipartUpload xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\">\n"
        // For parts 1 and 2 the body gains
        // <Part><ETag>e1</ETag><PartNumber>1</PartNumber></Part><Part><ETag>e2</ETag><PartNumber>2</PartNumber></Part>,
        // in the map's iteration order.
        eTags.forEach { (part_number, etag) ->
            bodyxml += "<Part>"
            bodyxml += "<ETag>${etag}</ETag>"
            bodyxml += "<PartNumber>${part_number}</PartNumber>"
            bodyxml += "</Part>"
        }

        bodyxml += "</CompleteMultipartUpload>\n"

        val payload_hash = sha256HashForString(bodyxml)
        canonical_headers["x-amz-content-sha256"] = payload_hash

        if (PhotoSyncPrefs.getBooleanPreference(serviceConfiguration, "sse", false)) {
            // Server side encryption
            canonical_headers["x-amz-server-side-encryption"] = "AES256"
        }

        val canonical_request = canonicalStringForVerb("POST", object_path.urlPathEncode(), queryStringFromParams(sorted_params), canonical_headers, payload_hash)

        val string_to_sign = String.format("AWS4-HMAC-SHA256\n%s\n%s\n%s", timeStamp, scopeForRegionAndService(wasabiRegion, "s3"), sha256HashForString(canonical_request))
        val signature = signatureKey(secretAccessKey, timeStamp.substring(0, 8), wasabiRegion, "s3", string_to_sign)

        val keys = canonical_headers.toSortedMap().keys
        for (key in keys) {
            signed_headers += key.lowercase() + ";"
        }
        if (signed_headers.length > 0) {
            // Cut off the trailing semicolon
            signed_headers = signed_headers.substring(0, signed_headers.length - 1)
        }

        // Create and add the Authorization header
        val authorization = String.format("AWS4-HMAC-SHA256 Credential=%s/%s/%s/%s/aws4_request,SignedHeaders=%s,Signature=%s", accessKeyId, timeStamp.substring(0, 8), wasabiRegion, "s3", signed_headers, signature)

        val headers: HashMap<String, String> = HashMap<String, String>()
        headers["Authorization"] = authorization

        // Add the canonical headers
        headers.putAll(canonical_headers)

        // Build the URL
        var uril_builder = url.toHttpUrlOrNull()!!.newBuilder()

        // Add query parameters
        for (name in query_params.keys) {
            uril_builder.addQueryParameter(name, query_params[name])
        }

        // Build the request
        val rb = Request.Builder().url(uril_builder.build())
        for (headername in headers.keys) {
            rb.addHeader(headername, headers[headername]!!)
        }

        // Build the actual body
        val bodyReq = TransferProgressRequestBody(bodyxml.toRequestBody("text/xml".toMediaType())) { _, _ -> }

        // The body is the same string that was hashed, so the payload hash matches; the progress
        // callback does nothing.
        rb.post(bodyReq)

        val request = rb.build()
        val client = OkHttpClient()
        val call = client.newCall(request)
        uploadCall = call
        call.enqueue(FinishLargeFileUploadCallback(listener))
    }

    /**
     * Aborts a multipart upload with DELETE ?uploadId=... on chunkedUploadUrl. Only chunkedUpload
     * sets that path, so this must follow at least one part request on this instance.
     * AbortLargeFileUploadCallback gets the uploadId to report back.
     */
    @Throws(UnsupportedEncodingException::class, MalformedURLException::class)
    private fun abortLargeFileUpload(uploadId: String, listener: IAbortMultipartUploadListener) {
        var query_params: HashMap<String, String>? = null
        var canonical_headers: HashMap<String, String>? = null

        var signed_headers = ""

        query_params = HashMap<String, String>()
        query_params["uploadId"] = uploadId

        val sorted_params = sortParams(query_params)

        val path = chunkedUploadUrl

        val url = URL(baseUrl + path.urlPathEncode())

        canonical_headers = HashMap<String, String>()
        canonical_headers["host"] = url.host

        val timeStamp = getTimestampNow()
        canonical_headers["x-amz-date"] = timeStamp

        val payload_hash = sha256HashForString("")
        canonical_headers["x-amz-content-sha256"] = payload_hash

        if (PhotoSyncPrefs.getBooleanPreference(serviceConfiguration, "sse", false)) {
            // Server side encryption
            canonical_headers["x-amz-server-side-encryption"] = "AES256"
        }

        val canonical_request = canonicalStringForVerb("DELETE", path.urlPathEncode(), queryStringFromParams(sorted_params), canonical_headers, payload_hash)

        val string_to_sign = String.format("AWS4-HMAC-SHA256\n%s\n%s\n%s", timeStamp, scopeForRegionAndService(wasabiRegion, "s3"), sha256HashForString(canonical_request))
        val signature = signatureKey(secretAccessKey, timeStamp.substring(0, 8), wasabiRegion, "s3", string_to_sign)

        val keys = canonical_headers.toSortedMap().keys
        for (key in keys) {
            signed_headers += key.lowercase() + ";"
        }
        if (signed_headers.length > 0) {
            // Cut off the trailing semicolon
            signed_headers = signed_headers.substring(0, signed_headers.length - 1)
        }

        // Create and add the Authorization header
        val authorization = String.format("AWS4-HMAC-SHA256 Credential=%s/%s/%s/%s/aws4_request,SignedHeaders=%s,Signature=%s", accessKeyId, timeStamp.substring(0, 8), wasabiRegion, "s3", signed_headers, signature)

        val headers: HashMap<String, String> = HashMap<String, String>()
        headers["Authorization"] = authorization

        // Add the canonical headers
        headers.putAll(canonical_headers)

        // Build the URL
        var uril_builder = url.toHttpUrlOrNull()!!.newBuilder()

        // Add query parameters
        for (name in query_params.keys) {
            uril_builder.addQueryParameter(name, query_params[name])
        }

        // Build the request
        val rb = Request.Builder().url(uril_builder.build())
        for (headername in headers.keys) {
            rb.addHeader(headername, headers[headername]!!)
        }

        // Build a delete request
        val bodyReq = TransferProgressRequestBody("".toRequestBody("text/xml".toMediaType())) { _, _ -> }

        rb.delete(bodyReq)

        val request = rb.build()
        val client = OkHttpClient()
        val call = client.newCall(request)
        uploadCall = call
        call.enqueue(AbortLargeFileUploadCallback(listener, uploadId))
    }

    /**
     * Uploads one part with PUT ?partNumber=N&uploadId=.... current_chunk is 1-based, and
     * max_chunks serves as the byte size of a part, so part N starts at (N - 1) * max_chunks. The
     * part is read into memory, hashed and sent as one request. ChunkedUploadCallback receives the
     * etags map and all of this call's arguments.
     */
    @Throws(IOException::class)
    internal fun chunkedUpload(media_file: MediaFile, fn: String, localpath: String, folder: String, creationDate: Date?, filesize: Long, uploadId: String, current_chunk: Int, max_chunks: Long, etags: HashMap<Int, String?>, listener: IChunkedUploadListener?, changeListener: UploadListener?) {
        val full_path = buildFullPath(localpath.stringByAddingPathComponent(folder))
        val (bucket, prefix) = bucketAndPrefixFromPath(full_path)

        var query_params: HashMap<String, String>? = null
        var canonical_headers: HashMap<String, String>? = null

        var signed_headers = ""

        query_params = HashMap<String, String>()
        query_params["partNumber"] = current_chunk.toString()
        query_params["uploadId"] = uploadId

        val sorted_params = sortParams(query_params)

        val path = "/".stringByAddingPathComponent(bucket).stringByAddingPathComponent(prefix).stringByAddingPathComponent(fn)
        // Stored for abortLargeFileUpload, which takes no path arguments of its own.
        chunkedUploadUrl = path

        val url = URL(baseUrl + path.urlPathEncode())

        var fileLen: Long = max_chunks
        // The last part is shorter. With filesize 70, part size 30 and part 3, 3 * 30 = 90 exceeds
        // 70, so fileLen = 70 - 2 * 30 = 10 bytes, read from offset 60. Any earlier part, or a
        // last part that ends exactly at the file size, keeps the full part size.
        if (current_chunk * max_chunks > filesize) {
            fileLen = filesize - ((current_chunk - 1) * max_chunks)
        }

        val bytes = media_file.asPartialData((current_chunk - 1) * max_chunks, fileLen)

        val bytes_len = bytes.size

        canonical_headers = HashMap<String, String>()
        canonical_headers["host"] = url.host

        val timeStamp = getTimestampNow()
        canonical_headers["x-amz-date"] = timeStamp

        // The hash covers exactly the bytes of this part, since each part is signed as its own
        // request.
        val payload_hash = sha256HashForByteArray(bytes)
        canonical_headers["x-amz-content-sha256"] = payload_hash

        if (PhotoSyncPrefs.getBooleanPreference(serviceConfiguration, "sse", false)) {
            // Server side encryption
            canonical_headers["x-amz-server-side-encryption"] = "AES256"
        }

        val canonical_request = canonicalStringForVerb("PUT", path.urlPathEncode(), queryStringFromParams(sorted_params), canonical_headers, payload_hash)

        val string_to_sign = String.format("AWS4-HMAC-SHA256\n%s\n%s\n%s", timeStamp, scopeForRegionAndService(wasabiRegion, "s3"), sha256HashForString(canonical_request))
        val signature = signatureKey(secretAccessKey, timeStamp.substring(0, 8), wasabiRegion, "s3", string_to_sign)

        val keys = canonical_headers.toSortedMap().keys
        for (key in keys) {
            signed_headers += key.lowercase() + ";"
        }
        if (signed_headers.length > 0) {
            // Cut off the trailing semicolon
            signed_headers = signed_headers.substring(0, signed_headers.length - 1)
        }

        // Create and add the Authorization header
        val authorization = String.format("AWS4-HMAC-SHA256 Credential=%s/%s/%s/%s/aws4_request,SignedHeaders=%s,Signature=%s", accessKeyId, timeStamp.substring(0, 8), wasabiRegion, "s3", signed_headers, signature)

        val headers: HashMap<String, String> = HashMap<String, String>()
        headers["Authorization"] = authorization

        // Add the canonical headers
        headers.putAll(canonical_headers)

        // Build the URL
        var uril_builder = url.toHttpUrlOrNull()!!.newBuilder()

        // Add query parameters
        for (name in query_params.keys) {
            uril_builder.addQueryParameter(name, query_params[name])
        }
        // Build the request
        val rb = Request.Builder().url(uril_builder.build())
        for (headername in headers.keys) {
            rb.addHeader(headername, headers[headername]!!)
        }

        // Build the actual body
        val realcontentreq = bytes.toRequestBody(media_file.mimetype.toMediaType())

        // Progress is reported relative to the whole file
        val contentreal = TransferProgressRequestBody(realcontentreq) { bytesWritten, _ ->
            changeListener?.onChange(((current_chunk - 1) * max_chunks + bytesWritten).toDouble() / filesize)
        }
        // Progress counts earlier parts as done: with part size 30, filesize 70 and part 3, 5
        // bytes written reports (60 + 5) / 70, about 0.93.
        rb.put(contentreal)

        val request = rb.build()
        val client = OkHttpClient()
        val call = client.newCall(request)
        uploadCall = call
        // Ref.LongRef carries this part's length to the callback. The etags map received here is
        // passed on as the same object.
        call.enqueue(ChunkedUploadCallback(listener, etags, current_chunk, max_chunks, Ref.LongRef().also { it.element = fileLen }, filesize, this, media_file, fn, localpath, folder, creationDate, uploadId, changeListener))
    }

    /**
     * Uploads a whole file in one PUT. The SHA-256 of the entire file is computed before sending,
     * so the file is read once for the hash and again for the body. Progress is bytes written
     * divided by the body length. UploadFileToFolderCallback receives the response.
     */
    private fun _uploadFileToFolder(media_file: MediaFile, fn: String, localpath: String, folder: String, creationDate: Date?, filesize: Long, listener: UploadFileListener?, changeListener: UploadListener?) {
        val full_path = buildFullPath(localpath.stringByAddingPathComponent(folder))
        val (bucket, prefix) = bucketAndPrefixFromPath(full_path)

        var query_params: HashMap<String, String>? = null
        var canonical_headers: HashMap<String, String>? = null

        var signed_headers = ""

        query_params = HashMap<String, String>()

        val sorted_params = sortParams(query_params)

        val object_path = "/".stringByAddingPathComponent(bucket).stringByAddingPathComponent(prefix).stringByAddingPathComponent(fn)

        val url = URL(baseUrl + object_path.urlPathEncode())

        canonical_headers = HashMap<String, String>()
        canonical_headers["host"] = url.host

        val timeStamp = getTimestampNow()
        canonical_headers["x-amz-date"] = timeStamp

        // If media_file has no local File, no request is made and the failure is reported.
        media_file.getAsFile()?.let {
            val payload_hash = sha256HashForFile(it)
            canonical_headers["x-amz-content-sha256"] = payload_hash

            if (PhotoSyncPrefs.getBooleanPreference(serviceConfiguration, "sse", false)) {
                // Server side encryption
                canonical_headers["x-amz-server-side-encryption"] = "AES256"
            }

            val canonical_request = canonicalStringForVerb("PUT", object_path.urlPathEncode(), queryStringFromParams(sorted_params), canonical_headers, payload_hash)

            val string_to_sign = String.format("AWS4-HMAC-SHA256\n%s\n%s\n%s", timeStamp, scopeForRegionAndService(wasabiRegion, "s3"), sha256HashForString(canonical_request))
            val signature = signatureKey(secretAccessKey, timeStamp.substring(0, 8), wasabiRegion, "s3", string_to_sign)

            val keys = canonical_headers.toSortedMap().keys
            for (key in keys) {
                signed_headers += key.lowercase() + ";"
            }
            if (signed_headers.length > 0) {
                // Cut off the trailing semicolon
                signed_headers = signed_headers.substring(0, signed_headers.length - 1)
            }

            // Create and add the Authorization header
            val authorization = String.format("AWS4-HMAC-SHA256 Credential=%s/%s/%s/%s/aws4_request,SignedHeaders=%s,Signature=%s", accessKeyId, timeStamp.substring(0, 8), wasabiRegion, "s3", signed_headers, signature)

            val headers: HashMap<String, String> = HashMap<String, String>()
            headers["Authorization"] = authorization

            // Add the canonical headers
            headers.putAll(canonical_headers)

            // Build the URL
            var uril_builder = url.toHttpUrlOrNull()!!.newBuilder()

            // Add query parameters
            for (name in query_params.keys) {
                uril_builder.addQueryParameter(name, query_params[name])
            }

            // Build the request
            val rb = Request.Builder().url(uril_builder.build())
            for (headername in headers.keys) {
                rb.addHeader(headername, headers[headername]!!)
            }

            // Build the actual body
            val realContentreq = it.asRequestBody(media_file.mimetype.toMediaType())
            val contentreal = TransferProgressRequestBody(realContentreq) { bytesWritten, contentLength ->
                changeListener?.onChange(bytesWritten.toDouble() / contentLength)
            }
            rb.put(contentreal)

            val request = rb.build()
            val client = OkHttpClient()
            val call = client.newCall(request)
            // Stored so cancel() can stop this single PUT.
            uploadCall = call
            call.enqueue(UploadFileToFolderCallback(listener, media_file, fn))
        } ?: listener?.onFileUploadFailure(media_file, 400, "Local file not available")

    }

    override fun disconnect() {
    }

    override fun fileInfo(fileName: String, path: String, listener: FileInfoListener) {
        // The listener is reached on the main looper through HeadObjectRequestCallback.
        networkScope.launch {
            headRequestForKeyInPath(fileName, path, FileInfoHeadObjectListener(listener))
        }
    }

    /**
     * Sends a HEAD for the object and hands the result, together with the expected size, to
     * FileExistsHeadObjectListener, which reports to listener.
     */
    fun fileExists(filename: String, path: String, size: Long, isDirectory: Boolean, listener: IFileExistsListener?) {
        headRequestForKeyInPath(filename, path, FileExistsHeadObjectListener(size, listener))
    }

    /**
     * Sends HEAD for one object. Only the last path component of key is used, joined to the prefix
     * derived from path: key "x/a.jpg" with full path "/photos/holiday" asks for
     * /photos/holiday/a.jpg. The response goes to HeadObjectRequestCallback with listener.
     */
    fun headRequestForKeyInPath(key: String, path: String?, listener: IHeadObjectListener?) {
        val full_path = buildFullPath(path)
        val (bucket, folder) = bucketAndPrefixFromPath(full_path)

        var query_params: HashMap<String, String>? = null
        var canonical_headers: HashMap<String, String>? = null

        var signed_headers = ""

        query_params = HashMap<String, String>()

        val sorted_params = sortParams(query_params)

        val object_path = "/".stringByAddingPathComponent(bucket).stringByAddingPathComponent(folder).stringByAddingPathComponent(key.lastPathComponent())

        val url = URL(baseUrl + object_path.urlPathEncode())

        canonical_headers = HashMap<String, String>()
        canonical_headers["host"] = url.host

        val timeStamp = getTimestampNow()
        canonical_headers["x-amz-date"] = timeStamp

        val payload_hash = sha256HashForString("")
        canonical_headers["x-amz-content-sha256"] = payload_hash

        // HTTPRequestMethod + '\n' +
        // CanonicalURI + '\n' +
        // CanonicalQueryString + '\n' +
        // CanonicalHeaders + '\n\n' +
        // SignedHeaders + '\n' +
        // HexEncode(Hash(RequestPayload))
        val canonical_request = canonicalStringForVerb("HEAD", object_path.urlPathEncode(), queryStringFromParams(sorted_params), canonical_headers, payload_hash)

        // Algorithm + '\n' +
        // RequestDateTime + '\n' +
        // CredentialScope + '\n' +
        // HexEncode(Hash(CanonicalRequest))
        val string_to_sign = String.format("AWS4-HMAC-SHA256\n%s\n%s\n%s", timeStamp, scopeForRegionAndService(wasabiRegion, "s3"), sha256HashForString(canonical_request))

        // Now calculate the signature using the signing key
        val signature = signatureKey(secretAccessKey, timeStamp.substring(0, 8), wasabiRegion, "s3", string_to_sign)

        val keys = canonical_headers.toSortedMap().keys
        for (headerKey in keys) {
            signed_headers += headerKey.lowercase() + ";"
        }
        if (signed_headers.length > 0) {
            // Cut off the trailing semicolon
            signed_headers = signed_headers.substring(0, signed_headers.length - 1)
        }

        // Create and add the Authorization header
        val authorization = String.format("AWS4-HMAC-SHA256 Credential=%s/%s/%s/%s/aws4_request,SignedHeaders=%s,Signature=%s", accessKeyId, timeStamp.substring(0, 8), wasabiRegion, "s3", signed_headers, signature)

        val headers: HashMap<String, String> = HashMap<String, String>()
        headers["Authorization"] = authorization

        // Add the canonical headers
        headers.putAll(canonical_headers)

        // Build the URL
        var uril_builder = url.toHttpUrlOrNull()!!.newBuilder()

        // Add query parameters
        for (name in query_params.keys) {
            uril_builder.addQueryParameter(name, query_params[name])
        }
        val newUrl = uril_builder.build()

        // Build the request
        val rb = Request.Builder().url(newUrl)
        for (headername in headers.keys) {
            rb.addHeader(headername, headers[headername]!!)
        }
        // HEAD carries no body, matching the empty payload hash.
        rb.head()
        val request = rb.build()
        val client = OkHttpClient()
        val call = client.newCall(request)
        call.enqueue(HeadObjectRequestCallback(listener))
    }

    /**
     * Creates a bucket with PUT / on the endpoint, naming the bucket only through the signed host
     * header, bucketname followed by the endpoint host. OkHttp keeps a Host header set by the
     * caller instead of deriving one from the URL. So the server sees the virtual-hosted bucket
     * name while the connection goes to baseUrl. The bucket is created with the private ACL.
     */
    fun createBucket(bucketname: String?, listener: ICreateFolderListener?) {
        val full_path = "/"
        val (bucket, folder) = bucketAndPrefixFromPath(full_path)

        var query_params: HashMap<String, String>? = null
        var canonical_headers: HashMap<String, String>? = null

        var signed_headers = ""

        query_params = HashMap<String, String>()

        val sorted_params = sortParams(query_params)

        val url = URL(baseUrl + "/".urlPathEncode())

        var body = ""
        // Outside us-east-1 the region is given as a LocationConstraint. For us-east-1 the body
        // stays empty, and its payload hash is then that of the empty string.
        if (wasabiRegion != "us-east-1") {
            body += """<?xml version="1.0" encoding="UTF-8"?>
<CreateBucketConfiguration xmlns="http://s3.amazonaws.com/doc/2006-03-01/">
   <LocationConstraint>$wasabiRegion</LocationConstraint>
</CreateBucketConfiguration>"""
        }

        canonical_headers = HashMap<String, String>()
        canonical_headers["host"] = "$bucketname.${url.host}"

        val timeStamp = getTimestampNow()
        // x-amz-acl sits in canonical_headers, so it is signed and sent like the others; in sorted
        // order it precedes x-amz-content-sha256 and x-amz-date.
        canonical_headers["x-amz-acl"] = "private"
        canonical_headers["x-amz-date"] = timeStamp

        val payload_hash = sha256HashForString(body)
        canonical_headers["x-amz-content-sha256"] = payload_hash

        // HTTPRequestMethod + '\n' +
        // CanonicalURI + '\n' +
        // CanonicalQueryString + '\n' +
        // CanonicalHeaders + '\n\n' +
        // SignedHeaders + '\n' +
        // HexEncode(Hash(RequestPayload))
        val canonical_request = canonicalStringForVerb("PUT", "/".urlPathEncode(), queryStringFromParams(sorted_params), canonical_headers, payload_hash)

        // Algorithm + '\n' +
        // RequestDateTime + '\n' +
        // CredentialScope + '\n' +
        // HexEncode(Hash(CanonicalRequest))
        val string_to_sign = String.format("AWS4-HMAC-SHA256\n%s\n%s\n%s", timeStamp, scopeForRegionAndService(wasabiRegion, "s3"), sha256HashForString(canonical_request))

        // Now calculate the signature using the signing key
        val signature = signatureKey(secretAccessKey, timeStamp.substring(0, 8), wasabiRegion, "s3", string_to_sign)

        val keys = canonical_headers.toSortedMap().keys
        for (key in keys) {
            signed_headers += key.lowercase() + ";"
        }
        if (signed_headers.length > 0) {
            // Cut off the trailing semicolon
            signed_headers = signed_headers.substring(0, signed_headers.length - 1)
        }

        // Create and add the Authorization header
        val authorization = String.format("AWS4-HMAC-SHA256 Credential=%s/%s/%s/%s/aws4_request,SignedHeaders=%s,Signature=%s", accessKeyId, timeStamp.substring(0, 8), wasabiRegion, "s3", signed_headers, signature)

        val headers: HashMap<String, String> = HashMap<String, String>()
        headers["Authorization"] = authorization

        // Add the canonical headers
        headers.putAll(canonical_headers)

        // Build the URL
        var uril_builder = url.toHttpUrlOrNull()!!.newBuilder()

        // Add query parameters
        for (name in query_params.keys) {
            uril_builder.addQueryParameter(name, query_params[name])
        }

        // Build the request
        val rb = Request.Builder().url(uril_builder.build())
        for (headername in headers.keys) {
            rb.addHeader(headername, headers[headername]!!)
        }
        // OkHttp encodes the string as UTF-8, the same bytes sha256HashForString hashed, so the
        // payload hash matches the body.
        rb.put(body.toRequestBody("text/xml".toMediaTypeOrNull()))
        val request = rb.build()
        val client = OkHttpClient()
        val call = client.newCall(request)
        call.enqueue(CreateBucketCallback(listener))
    }

    /**
     * Downloads the whole file into a temporary file, builds the preview from it, then reports
     * success with 200. Failure and progress are passed through with the original file. If no
     * temporary file can be created, the method returns without calling the listener.
     * wasabiDownloadRemoteFileToTempfile runs synchronously, so all of this happens on the
     * caller's thread.
     */
    override fun createFullScreenPreview(file: RemoteFile, listener: CreateFullScreenPreviewListener?, task: CoroutinesAsyncTask<*, *, *>?) {
        val tempfile = TemporaryDataManager.getTemporaryFile(".tmp") ?: return
        downloadRemoteFileToTempfile(file, tempfile, object : DownloadFileListener {
            override fun onFileDownloadSuccess(filedown: RemoteFile, statusCode: Int, statusText: String) {
                processFileForFullScreenPreview(file, tempfile)
                listener?.onFileDownloadSuccess(file, 200, "Done")
            }

            override fun onFileDownloadFailure(filedown: RemoteFile, statusCode: Int, statusText: String) {
                listener?.onFileDownloadFailure(file, statusCode, statusText)
            }

            override fun onFileDownloadProgress(filedown: RemoteFile, progress: Long, max: Long) {
                listener?.onFileDownloadProgress(file, progress, max)
            }

        }, task)
    }

    /**
     * Reads len bytes starting at position by downloading that range into a temporary file,
     * copying it into b at off and deleting the file. position 1000 with len 500 requests
     * bytes=1000-1499. Returns the number of bytes received, which can be fewer than len near the
     * end of the object.
     */
    @Throws(IOException::class)
    override fun readChunk(file: RemoteFile, b: ByteArray, position: Long, off: Int, len: Int): Int {
        val tempfile = TemporaryDataManager.getTemporaryFile(".tmp")

        val latch = CountDownLatch(1)

        // The request runs synchronously inside wasabiDownloadRemoteFileToTempfile, so the
        // download has finished or failed when it returns.
        wasabiDownloadRemoteFileToTempfile(file, tempfile!!, ReadChunkDownloadListener(latch), null, position, len.toLong())

        try {
            latch.await()
        } catch (e: InterruptedException) {
        }

        val buffer = tempfile.readBytes()
        System.arraycopy(buffer, 0, b, off, buffer.size)
        tempfile.delete()
        return buffer.size
    }

    /**
     * size is not used. The thumbnail comes from readExifThumbnail without a task and is turned
     * into a stream by toInputStream; with no bitmap the result is null.
     */
    override fun asThumbnailInputStream(file: RemoteFile, size: Size): InputStream? {
        val bitmap = readExifThumbnail(file, null)
        if (bitmap != null) {
            return bitmap.toInputStream()
        }
        return null
    }

    /**
     * Builds a thumbnail synchronously; a task cancelled before or during the transfer yields
     * null. Videos go to retrieveVideoThumbnail without a download. Files that can carry an EXIF
     * thumbnail are fetched only up to offset 131072 inclusive, 131,073 bytes, and decoded with
     * BitmapUtil.progressiveImage. Any other file is downloaded whole and decoded with
     * BitmapUtil.decodeFile.
     */
    override fun readExifThumbnail(file: RemoteFile, task: CoroutinesAsyncTask<*, *, *>?): Bitmap? {
        if (task != null) {
            if (task.isCancelled) {
                return null
            }
        }

        if (file.isVideo()) {
            // Special case for video because we don't download the video file
            return retrieveVideoThumbnail(file, task)
        }

        val tempfile = TemporaryDataManager.getTemporaryFile(".jpg") ?: return null
        var bitmap : Bitmap? = null

        // fullpath already starts with the bucket, so buildFullPath is not applied.
        // "/photos/holiday/a.jpg" gives bucket "photos" and folder "holiday/" from its parent.
        val full_path = "/".stringByAddingPathComponent(file.fullpath)
        val (bucket, folder) = bucketAndPrefixFromPath(full_path.removeLastPathComponent())

        var query_params: HashMap<String, String>? = null
        var canonical_headers: HashMap<String, String>? = null

        var signed_headers = ""

        query_params = HashMap<String, String>()

        // These parameters appear both in the signed query string and in the URL, so the signature
        // still matches the request.
        if (folder.length > 0) {
            query_params["delimiter"] = "/"
            query_params["prefix"] = folder
        }

        val sorted_params = sortParams(query_params)

        val url = URL(baseUrl + full_path.urlPathEncode())

        canonical_headers = HashMap<String, String>()
        canonical_headers["host"] = url.host

        val timeStamp = getTimestampNow()
        canonical_headers["x-amz-date"] = timeStamp

        val payload_hash = sha256HashForString("")
        canonical_headers["x-amz-content-sha256"] = payload_hash

        // Only request the part of the file needed to retrieve the thumbnail
        if (file.canHaveEXIFThumbnail()) {
            // range is in canonical_headers, so the partial request is covered by the signature.
            canonical_headers["range"] = "bytes=0-131072"
        }

        // HTTPRequestMethod + '\n' +
        // CanonicalURI + '\n' +
        // CanonicalQueryString + '\n' +
        // CanonicalHeaders + '\n\n' +
        // SignedHeaders + '\n' +
        // HexEncode(Hash(RequestPayload))
        val canonical_request = canonicalStringForVerb("GET", full_path.urlPathEncode(), queryStringFromParams(sorted_params), canonical_headers, payload_hash)

        // Algorithm + '\n' +
        // RequestDateTime + '\n' +
        // CredentialScope + '\n' +
        // HexEncode(Hash(CanonicalRequest))
        val string_to_sign = String.format("AWS4-HMAC-SHA256\n%s\n%s\n%s", timeStamp, scopeForRegionAndService(wasabiRegion, "s3"), sha256HashForString(canonical_request))

        // Now calculate the signature using the signing key
        val signature = signatureKey(secretAccessKey, timeStamp.substring(0, 8), wasabiRegion, "s3", string_to_sign)

        val keys = canonical_headers.toSortedMap().keys
        for (key in keys) {
            signed_headers += key.lowercase() + ";"
        }
        if (signed_headers.length > 0) {
            // Cut off the trailing semicolon
            signed_headers = signed_headers.substring(0, signed_headers.length - 1)
        }

        // Create and add the Authorization header
        val authorization = String.format("AWS4-HMAC-SHA256 Credential=%s/%s/%s/%s/aws4_request,SignedHeaders=%s,Signature=%s", accessKeyId, timeStamp.substring(0, 8), wasabiRegion, "s3", signed_headers, signature)

        val headers: HashMap<String, String> = HashMap<String, String>()
        headers["Authorization"] = authorization

        // Add the canonical headers
        headers.putAll(canonical_headers)

        // Build the URL
        var uril_builder = url.toHttpUrlOrNull()!!.newBuilder()

        // Add query parameters
        for (name in query_params.keys) {
            uril_builder.addQueryParameter(name, query_params[name])
        }
        val newUrl = uril_builder.build()
        // Build the request
        val rb = Request.Builder().url(newUrl)
        for (headername in headers.keys) {
            rb.addHeader(headername, headers[headername]!!)
        }
        val request = rb.build()
        val client = OkHttpClient()
        val call = client.newCall(request)
        // execute blocks this thread until the response arrives. Callers must therefore stay off
        // Android's main thread, where network access is refused.
        val response = call.execute()

        if (!response.isSuccessful) {
            response.close()
            tempfile.delete()
            return null
        }

        if (response.code >= 200 && response.code <= 299) {
            if (response.body != null) {
                val source = response.body!!.source()
                val sink = tempfile.sink().buffer()
                // Copies up to 64 KiB per read into the sink's buffer and emits it to the file.
                // Cancellation is checked between reads, so a cancelled task stops the transfer
                // early and the partial file is removed.
                while (source.read(sink.buffer, 65536L) != -1L) {
                    if (task != null) {
                        if (task.isCancelled) {
                            call.cancel()
                            sink.close()
                            response.close()
                            tempfile.delete()
                            return null
                        }
                    }
                    sink.emit()
                }
                sink.close()

                response.close()

                if (task != null) {
                    if (task.isCancelled) {
                        tempfile.delete()
                        return null
                    }
                }

                // A partial download of an EXIF-capable file is decoded here and returns, never
                // reaching decodeFile below.
                if (file.canHaveEXIFThumbnail()) {
                    // Decode the partially downloaded image
                    val fis = FileInputStream(tempfile)
                    bitmap = BitmapUtil.progressiveImage(fis)
                    fis.close()
                    tempfile.delete()

                    if (bitmap == null && PhotoSyncApp.isWifi()) {
                        return null
                    } else {
                        return bitmap
                    }
                }

                // Decode the whole downloaded file
                bitmap = BitmapUtil.decodeFile(tempfile, 500, false)
                tempfile.delete()
                return bitmap
            }
        }

        return bitmap
    }

    override fun progressiveImageDownload(file: RemoteFile, loadLimit: Long, task: CoroutinesAsyncTask<*, *, *>?, listener: ProgressiveImageDownloadListener) {

    }

    /**
     * Cancels only uploadCall, the last upload request, and does it on networkScope; downloads and
     * listings continue.
     */
    override fun cancel() {
        networkScope.launch {
            uploadCall?.cancel()
        }
    }

    /**
     * Never deletes anything: with a listener it reports code 400 and the localized not-supported
     * message, and without one it simply returns.
     */
    override fun deleteRemoteFile(file: RemoteFile, listener: DeleteFileListener?) {
        // Deletion is disabled!
        if (listener != null) {
            val errorString = PhotoSyncApp.getAppContext().resources.getString(R.string.err_deleting_files_not_supported)
            listener.onFileDeleteFailure(400, errorString)
            return
        }
    }

    /**
     * Deletes one version of the object, chosen by the versionId query parameter.
     */
    @Throws(UnsupportedEncodingException::class, MalformedURLException::class)
    fun deleteRemoteFile(file: RemoteFile?, versionId: String, listener: DeleteFileListener?) {

        // A null file throws at the !! before any request is built. The path comes from fullpath
        // directly, with the bucket as its first component.
        val full_path = "/".stringByAddingPathComponent(file!!.fullpath)
        val (bucket, folder) = bucketAndPrefixFromPath(full_path.removeLastPathComponent())

        var query_params: HashMap<String, String>? = null
        var canonical_headers: HashMap<String, String>? = null

        var signed_headers = ""

        query_params = HashMap<String, String>()
        query_params["versionId"] = versionId

        val sorted_params = sortParams(query_params)

        val url = URL(baseUrl + full_path.urlPathEncode())

        canonical_headers = HashMap<String, String>()
        // The signed host is the endpoint host, and the URL path begins with the bucket.
        canonical_headers["host"] = url.host

        val timeStamp = getTimestampNow()
        // x-amz-acl is signed and sent with the DELETE as well.
        canonical_headers["x-amz-acl"] = "private"
        canonical_headers["x-amz-date"] = timeStamp

        val payload_hash = sha256HashForString("")
        canonical_headers["x-amz-content-sha256"] = payload_hash

        // HTTPRequestMethod + '\n' +
        // CanonicalURI + '\n' +
        // CanonicalQueryString + '\n' +
        // CanonicalHeaders + '\n\n' +
        // SignedHeaders + '\n' +
        // HexEncode(Hash(RequestPayload))
        val canonical_request = canonicalStringForVerb("DELETE", full_path.urlPathEncode(), queryStringFromParams(sorted_params), canonical_headers, payload_hash)

        // Algorithm + '\n' +
        // RequestDateTime + '\n' +
        // CredentialScope + '\n' +
        // HexEncode(Hash(CanonicalRequest))
        val string_to_sign = String.format("AWS4-HMAC-SHA256\n%s\n%s\n%s", timeStamp, scopeForRegionAndService(wasabiRegion, "s3"), sha256HashForString(canonical_request))

        // Now calculate the signature using the signing key
        val signature = signatureKey(secretAccessKey, timeStamp.substring(0, 8), wasabiRegion, "s3", string_to_sign)

        val keys = canonical_headers.toSortedMap().keys
        for (key in keys) {
            signed_headers += key.lowercase() + ";"
        }
        if (signed_headers.length > 0) {
            // Cut off the trailing semicolon
            signed_headers = signed_headers.substring(0, signed_headers.length - 1)
        }

        // Create and add the Authorization header
        val authorization = String.format("AWS4-HMAC-SHA256 Credential=%s/%s/%s/%s/aws4_request,SignedHeaders=%s,Signature=%s", accessKeyId, timeStamp.substring(0, 8), wasabiRegion, "s3", signed_headers, signature)

        val headers: HashMap<String, String> = HashMap<String, String>()
        headers["Authorization"] = authorization

        // Add the canonical headers
        headers.putAll(canonical_headers)

        // Build the URL
        var uril_builder = url.toHttpUrlOrNull()!!.newBuilder()

        // Add query parameters
        for (name in query_params.keys) {
            uril_builder.addQueryParameter(name, query_params[name])
        }

        // Build the request
        val rb = Request.Builder().url(uril_builder.build())
        // delete(null) sends DELETE without a body, consistent with the empty payload hash.
        rb.delete(null)

        for (headername in headers.keys) {
            rb.addHeader(headername, headers[headername]!!)
        }

        val request = rb.build()
        val client = OkHttpClient()
        val call = client.newCall(request)
        call.enqueue(DeleteRemoteFileCallback(listener))
    }

    /**
     * Downloads the whole file: the private method's offset and length stay at 0, so no range
     * header is sent.
     */
    override fun downloadRemoteFileToTempfile(file: RemoteFile, tempfile: File, listener: DownloadFileListener?, task: CoroutinesAsyncTask<*, *, *>?) {
        wasabiDownloadRemoteFileToTempfile(file, tempfile, listener, task)
    }

    /**
     * Returns the request URL with its query parameters but no signature. A client fetching it
     * needs the headers from downloadHeadersForRemoteFile, which signs the same path and the same
     * delimiter and prefix parameters.
     */
    fun downloadUrlForRemoteFile(file: RemoteFile) : String {
        val full_path = "/".stringByAddingPathComponent(file.fullpath)
        val (bucket, folder) = bucketAndPrefixFromPath(full_path.removeLastPathComponent())

        var query_params: HashMap<String, String>? = null
        var canonical_headers: HashMap<String, String>? = null

        var signed_headers = ""

        query_params = HashMap<String, String>()

        // List objects in folder
        if (folder.length > 0) {
            query_params["delimiter"] = "/"
            query_params["prefix"] = folder
        }

        val sorted_params = sortParams(query_params)

        val url = URL(baseUrl + full_path.urlPathEncode())

        canonical_headers = HashMap<String, String>()
        canonical_headers["host"] = url.host

        val timeStamp = getTimestampNow()
        canonical_headers["x-amz-date"] = timeStamp

        val payload_hash = sha256HashForString("")
        canonical_headers["x-amz-content-sha256"] = payload_hash

        // HTTPRequestMethod + '\n' +
        // CanonicalURI + '\n' +
        // CanonicalQueryString + '\n' +
        // CanonicalHeaders + '\n\n' +
        // SignedHeaders + '\n' +
        // HexEncode(Hash(RequestPayload))
        val canonical_request = canonicalStringForVerb("GET", full_path.urlPathEncode(), queryStringFromParams(sorted_params), canonical_headers, payload_hash)

        // Algorithm + '\n' +
        // RequestDateTime + '\n' +
        // CredentialScope + '\n' +
        // HexEncode(Hash(CanonicalRequest))
        val string_to_sign = String.format("AWS4-HMAC-SHA256\n%s\n%s\n%s", timeStamp, scopeForRegionAndService(wasabiRegion, "s3"), sha256HashForString(canonical_request))

        // Now calculate the signature using the signing key
        val signature = signatureKey(secretAccessKey, timeStamp.substring(0, 8), wasabiRegion, "s3", string_to_sign)

        val keys = canonical_headers.toSortedMap().keys
        for (key in keys) {
            signed_headers += key.lowercase() + ";"
        }
        if (signed_headers.length > 0) {
            // Cut off the trailing semicolon
            signed_headers = signed_headers.substring(0, signed_headers.length - 1)
        }

        // Create and add the Authorization header
        val authorization = String.format("AWS4-HMAC-SHA256 Credential=%s/%s/%s/%s/aws4_request,SignedHeaders=%s,Signature=%s", accessKeyId, timeStamp.substring(0, 8), wasabiRegion, "s3", signed_headers, signature)

        val headers: HashMap<String, String> = HashMap<String, String>()
        headers["Authorization"] = authorization

        // Add the canonical headers
        headers.putAll(canonical_headers)

        // Build the URL
        var uril_builder = url.toHttpUrlOrNull()!!.newBuilder()

        // Add query parameters
        for (name in query_params.keys) {
            uril_builder.addQueryParameter(name, query_params[name])
        }

        return uril_builder.build().toString()
    }

    /**
     * Returns the headers a GET of the object must carry: Authorization, host, x-amz-date and
     * x-amz-content-sha256. They belong with the URL from downloadUrlForRemoteFile, since the
     * query string here follows the same rules. The signature includes the timestamp taken here,
     * so these headers must be sent together, unchanged.
     */
    fun downloadHeadersForRemoteFile(file: RemoteFile) : Map<String, String> {
        val full_path = "/".stringByAddingPathComponent(file.fullpath)
        val (bucket, folder) = bucketAndPrefixFromPath(full_path.removeLastPathComponent())

        var query_params: HashMap<String, String>? = null
        var canonical_headers: HashMap<String, String>? = null

        var signed_headers = ""

        query_params = HashMap<String, String>()

        // List objects in folder
        if (folder.length > 0) {
            query_params["delimiter"] = "/"
            query_params["prefix"] = folder
        }

        val sorted_params = sortParams(query_params)

        val url = URL(baseUrl + full_path.urlPathEncode())

        canonical_headers = HashMap<String, String>()
        canonical_headers["host"] = url.host

        val timeStamp = getTimestampNow()
        canonical_headers["x-amz-date"] = timeStamp

        val payload_hash = sha256HashForString("")
        canonical_headers["x-amz-content-sha256"] = payload_hash

        // HTTPRequestMethod + '\n' +
        // CanonicalURI + '\n' +
        // CanonicalQueryString + '\n' +
        // CanonicalHeaders + '\n\n' +
        // SignedHeaders + '\n' +
        // HexEncode(Hash(RequestPayload))
        val canonical_request = canonicalStringForVerb("GET", full_path.urlPathEncode(), queryStringFromParams(sorted_params), canonical_headers, payload_hash)

        // Algorithm + '\n' +
        // RequestDateTime + '\n' +
        // CredentialScope + '\n' +
        // HexEncode(Hash(CanonicalRequest))
        val string_to_sign = String.format("AWS4-HMAC-SHA256\n%s\n%s\n%s", timeStamp, scopeForRegionAndService(wasabiRegion, "s3"), sha256HashForString(canonical_request))

        // Now calculate the signature using the signing key
        val signature = signatureKey(secretAccessKey, timeStamp.substring(0, 8), wasabiRegion, "s3", string_to_sign)

        val keys = canonical_headers.toSortedMap().keys
        for (key in keys) {
            signed_headers += key.lowercase() + ";"
        }
        if (signed_headers.length > 0) {
            // Cut off the trailing semicolon
            signed_headers = signed_headers.substring(0, signed_headers.length - 1)
        }

        // Create and add the Authorization header
        val authorization = String.format("AWS4-HMAC-SHA256 Credential=%s/%s/%s/%s/aws4_request,SignedHeaders=%s,Signature=%s", accessKeyId, timeStamp.substring(0, 8), wasabiRegion, "s3", signed_headers, signature)

        val headers: HashMap<String, String> = HashMap<String, String>()
        headers["Authorization"] = authorization

        // Add the canonical headers
        headers.putAll(canonical_headers)

        return headers
    }

    /**
     * Downloads an object synchronously into tempfile and reports through listener on this thread.
     * With length > 0 only bytes offset through offset + length - 1 are requested; the default 0
     * fetches the whole object. A failure status deletes the temporary file and reports the HTTP
     * code, and a cancelled task deletes it and reports -1 "Canceled". Progress is the running
     * byte count against file.length.
     */
    private fun wasabiDownloadRemoteFileToTempfile(file: RemoteFile, tempfile: File?, listener: DownloadFileListener?, task: CoroutinesAsyncTask<*, *, *>?, offset: Long = 0, length: Long = 0) {
        if (task != null) {
            if (task.isCancelled) {
                return
            }
        }

        val full_path = "/".stringByAddingPathComponent(file.fullpath)
        val (bucket, folder) = bucketAndPrefixFromPath(full_path.removeLastPathComponent())

        var query_params: HashMap<String, String>? = null
        var canonical_headers: HashMap<String, String>? = null

        var signed_headers = ""

        query_params = HashMap<String, String>()

        // List objects in folder
        if (folder.length > 0) {
            query_params["delimiter"] = "/"
            query_params["prefix"] = folder
        }

        val sorted_params = sortParams(query_params)

        val url = URL(baseUrl + full_path.urlPathEncode())

        canonical_headers = HashMap<String, String>()
        canonical_headers["host"] = url.host

        val timeStamp = getTimestampNow()
        canonical_headers["x-amz-date"] = timeStamp

        val payload_hash = sha256HashForString("")
        if (length > 0) {
            // offset 100 and length 50 give "bytes=100-149". The header is added before signing,
            // so the signature covers it.
            canonical_headers["range"] = "bytes=$offset-${offset + length - 1}"
        }
        canonical_headers["x-amz-content-sha256"] = payload_hash

        // HTTPRequestMethod + '\n' +
        // CanonicalURI + '\n' +
        // CanonicalQueryString + '\n' +
        // CanonicalHeaders + '\n\n' +
        // SignedHeaders + '\n' +
        // HexEncode(Hash(RequestPayload))
        val canonical_request = canonicalStringForVerb("GET", full_path.urlPathEncode(), queryStringFromParams(sorted_params), canonical_headers, payload_hash)

        // Algorithm + '\n' +
        // RequestDateTime + '\n' +
        // CredentialScope + '\n' +
        // HexEncode(Hash(CanonicalRequest))
        val string_to_sign = String.format("AWS4-HMAC-SHA256\n%s\n%s\n%s", timeStamp, scopeForRegionAndService(wasabiRegion, "s3"), sha256HashForString(canonical_request))

        // Now calculate the signature using the signing key
        val signature = signatureKey(secretAccessKey, timeStamp.substring(0, 8), wasabiRegion, "s3", string_to_sign)

        val keys = canonical_headers.toSortedMap().keys
        for (key in keys) {
            signed_headers += key.lowercase() + ";"
        }
        if (signed_headers.length > 0) {
            // Cut off the trailing semicolon
            signed_headers = signed_headers.substring(0, signed_headers.length - 1)
        }

        // Create and add the Authorization header
        val authorization = String.format("AWS4-HMAC-SHA256 Credential=%s/%s/%s/%s/aws4_request,SignedHeaders=%s,Signature=%s", accessKeyId, timeStamp.substring(0, 8), wasabiRegion, "s3", signed_headers, signature)

        val headers: HashMap<String, String> = HashMap<String, String>()
        headers["Authorization"] = authorization

        // Add the canonical headers
        headers.putAll(canonical_headers)

        // Build the URL
        var uril_builder = url.toHttpUrlOrNull()!!.newBuilder()

        // Add query parameters
        for (name in query_params.keys) {
            uril_builder.addQueryParameter(name, query_params[name])
        }
        val newUrl = uril_builder.build()
        // Build the request
        val rb = Request.Builder().url(newUrl)
        for (headername in headers.keys) {
            rb.addHeader(headername, headers[headername]!!)
        }
        val request = rb.build()
        val client = OkHttpClient()
        val call = client.newCall(request)
        val response = call.execute()
        if (!response.isSuccessful) {
            tempfile?.delete()
            listener?.onFileDownloadFailure(file, response.code, "Error downloading file")
            response.close()
            return
        }

        if (response.code >= 200 && response.code <= 299) {
            response.body?.let { responseBody ->
                val source = responseBody.source()
                // tempfile must be non-null once a successful response with a body arrives.
                val sink = tempfile!!.sink().buffer()
                var totalRead = 0L
                while (true) {
                    val read = source.read(sink.buffer, 65536L)
                    if (read != -1L) {
                        if (task != null) {
                            if (task.isCancelled) {
                                call.cancel()
                                sink.close()
                                response.close()
                                tempfile.delete()
                                listener?.onFileDownloadFailure(file, -1, "Canceled")
                                return
                            }
                        }
                        sink.emit()
                        totalRead += read
                        listener?.onFileDownloadProgress(file, totalRead, file.length)
                    } else {
                        break
                    }
                }
                // The sink is closed before the final cancellation check, so the file is complete
                // on disk before success is reported.
                sink.close()

                if (task != null) {
                    if (task.isCancelled) {
                        response.close()
                        tempfile.delete()
                        listener?.onFileDownloadFailure(file, -1, "Canceled")
                        return
                    }
                }
                listener?.onFileDownloadSuccess(file, 200, "done")
            } ?: run {
                tempfile?.delete()
                listener?.onFileDownloadFailure(file, HttpURLConnection.HTTP_BAD_REQUEST, "no file data")
            }
        } else {
            tempfile?.delete()
            var errobj: com.elsavo.photosync.services.s3.Error? = null
            if (response.body != null) {
                val body = response.body!!.string()
                try {
                    errobj = S3XMLParser.parseError(body)
                } catch (exc: IOException) {
                }
            }
            if (errobj != null && listener != null) {
                listener.onFileDownloadFailure(file, response.code, errobj.message ?: "Error downloading file")
            } else {
                listener?.onFileDownloadFailure(file, response.code, "Error downloading file")
            }
        }

        response.close()
    }

    /**
     * Hashes the string's UTF-8 bytes; sha256HashForString("") is the empty-payload hash used by
     * the requests without a body.
     */
    private fun sha256HashForString(s: String) : String {
        return sha256HashForByteArray(s.toByteArray(Charsets.UTF_8))
    }

    /**
     * Guava's HashCode.toString gives lowercase hex, the form SigV4 expects for payload and
     * canonical-request hashes.
     */
    private fun sha256HashForByteArray(b: ByteArray) : String {
        return Hashing.sha256().hashBytes(b).toString()
    }

    /**
     * Streams the file through the hash, so this step does not load a large file into memory.
     */
    private fun sha256HashForFile(f: File) : String {
        return Files.asByteSource(f).hash(Hashing.sha256()).toString()
    }

    companion object {
        /**
         * Shared instance, created on the first getInstance call and reused afterwards.
         */
        private var _client: WasabiRESTClient? = null

        /**
         * Without an instance yet, builds one from settings, or without credentials if settings is
         * null. Later calls with settings re-point the existing instance through initWithSettings,
         * which replaces the credentials for every holder. A null settings leaves the existing
         * instance unchanged.
         */
        public fun getInstance(settings: ServiceConfiguration?) : WasabiRESTClient {
            if (_client == null) {
                if (settings != null) {
                    _client = WasabiRESTClient(settings)
                } else {
                    _client = WasabiRESTClient()
                }
            } else {
                if (settings != null) {
                    _client?.initWithSettings(settings)
                }
            }

            return _client!!
        }

        /**
         * Overwrites the shared instance's stored credentials with the given ones on each call,
         * creating the instance first if needed; serviceConfiguration is not changed.
         */
        fun getInstance(accessKeyId: String, secretAccessKey: String, region: String, directory: String) : WasabiRESTClient {
            if (_client == null) {
                _client = WasabiRESTClient()
            }

            _client?.initWithSettings(accessKeyId, secretAccessKey, region, directory)
            return _client!!
        }

        /**
         * Derives the SigV4 signature. The key chain starts with HMAC("AWS4" + secret, date), then
         * applies the region, the service and "aws4_request" in turn, each step keyed by the
         * previous result. The final key signs stringToSign, and the result is hex-encoded. Date,
         * region and service must equal those in the string to sign's credential scope, or the
         * server derives a different key.
         */
        fun signatureKey(key: String, dateStamp: String, regionName: String, serviceName: String, stringToSign: String) : String {
            val kDate = AwsHmacSha256.hmacSHA256(String.format("AWS4%s", key).toByteArray(), dateStamp)
            val kRegion = AwsHmacSha256.hmacSHA256(kDate, regionName)
            val kService = AwsHmacSha256.hmacSHA256(kRegion, serviceName)
            val kSigning = AwsHmacSha256.hmacSHA256(kService, "aws4_request")

            val kSH = AwsHmacSha256.hmacSHA256(kSigning, stringToSign)

            return Hex.hex(kSH)
        }

        val TAG: String = "WasabiRESTClient"
    }

    /**
     * Id of the multipart upload in progress; uploadFileWithNameToFolder empties it at the start
     * of each upload.
     */
    internal var chunkedUploadId = ""
    /**
     * Object path of the last part sent; abortLargeFileUpload sends its DELETE to it.
     */
    private var chunkedUploadUrl = ""
    /**
     * Part size in bytes, 31,457,280 by default; uploadFileWithNameToFolder sets it again for each
     * multipart upload.
     */
    internal var uploadChunkSize : Long = 15 * 2 * 1024 * 1024

    /**
     * The listener interfaces give every method an empty default body, so an implementer overrides
     * only the callbacks it needs.
     */
    interface IAbortMultipartUploadListener {
        fun onAbortMultipartUploadFailure(e: Exception) {}

        fun onAbortMultipartUploadSuccess(uploadId: String) {}
    }

    interface ICheckLoginListener {
        fun onLoginFailure(e: Exception) {}

        fun onLoginSuccess() {}
    }

    interface IChunkedUploadListener {
        fun onChunkedUploadFailure(e: Exception) {}

        @Throws(UnsupportedEncodingException::class, MalformedURLException::class)
        fun onChunkedUploadSuccess(etags: HashMap<Int, String?>) {}
    }

    interface ICompleteMultipartUploadListener {
        fun onCompleteMultipartUploadFailure(e: Exception) {}

        fun onCompleteMultipartUploadSuccess(result: CompleteMultipartUploadResult) {}
    }

    interface ICreateFolderListener {
        fun onCreateFolderFailure(e: Exception) {}

        fun onCreateFolderSuccess(etag: String) {}
    }

    interface IFileExistsListener {
        fun onFileExists(exists: Boolean, identical: Boolean) {}

        fun onFileExistsFailure(e: Exception) {}
    }

    interface IHeadObjectListener {
        fun onHeadObjectFailure(e: Exception) {}

        fun onHeadObjectSuccess(found: Boolean, size: Long, etag: String) {}
    }

    interface IInitiateMultipartUploadListener {
        fun onInitiateMultipartUploadFailure(e: Exception) {}

        @Throws(IOException::class)
        fun onInitiateMultipartUploadSuccess(result: InitiateMultipartUploadResult) {}
    }

    interface IListBucketsListener {
        fun onListBucketsFailure(e: Exception) {}

        fun onListBucketsSuccess(buckets: List<Bucket>) {}
    }

    /**
     * folders and files hold one listing level, folders being the common prefixes and files the
     * objects, as collected by the segmented listing.
     */
    interface IListFolderListener {
        fun onListFolderFailure(e: Exception) {}

        fun onListFolderSuccess(folders: List<WasabiFile>, files: List<WasabiFile>) {}
    }
}
