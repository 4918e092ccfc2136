/*
 * Provides a client for the Backblaze B2 REST API that lists buckets and files, uploads and
 * downloads, deletes, and builds thumbnails and previews. One shared instance lives in the
 * companion object. Credentials and token values come from non-empty temporary fields first and
 * otherwise from stored fields or per-service preferences. Most remote operations are launched on
 * networkScope and first call refreshAccessToken, which re-authorizes once the stored validity
 * time has passed; a listener object then carries the call's arguments into the next step. Paths
 * are joined under the configured directory, split into a bucket name and a key prefix, and the
 * bucket name is resolved to an ID through a cache. The blocking methods wait on a CountDownLatch
 * that is handed to a listener.
 */
package com.elsavo.photosync.services.backblaze

import android.graphics.Bitmap
import android.util.Size
import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import com.google.common.hash.Hashing
import com.google.common.io.Files
import com.elsavo.background.CoroutinesAsyncTask
import com.elsavo.extensions.base64Encode
import com.elsavo.extensions.componentsSeparatedByString
import com.elsavo.extensions.removeLeadingSlashes
import com.elsavo.extensions.removeTrailingSlashes
import com.elsavo.extensions.stringByAddingPathComponent
import com.elsavo.httptools.RetryInterceptor
import com.elsavo.photosync.BitmapUtil
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.toInputStream
import com.elsavo.photosync.administration.TemporaryDataManager
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.services.ProgressRequestEntity
import com.elsavo.photosync.services.s3.S3RESTClient
import com.elsavo.photosync.settings.PhotoSyncPrefs
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.UnsupportedEncodingException
import java.net.MalformedURLException
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlin.math.min
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okio.buffer
import okio.sink
import okio.source

class BackblazeRESTClient : AbstractPhotoSyncTransferClient {
	
	companion object {
		
		/**
		 * Holds the shared instance returned by both getInstance overloads. It is created on the
		 * first call and reused after that.
		 */
		private var _client: BackblazeRESTClient? = null
		
		/**
		 * Creates the instance on the first call, with settings when they are given and blank
		 * otherwise. Later calls reconfigure the existing instance through
		 * initWithSettings(settings), which also replaces serviceConfiguration. A null settings
		 * argument leaves the previous configuration in place.
		 */
		fun getInstance(settings: ServiceConfiguration?): BackblazeRESTClient {
			
			val client = _client
			if (client == null) {
				_client = if (settings != null) BackblazeRESTClient(settings) else BackblazeRESTClient()
				
			} else {
				if (settings != null) {
					client.initWithSettings(settings)
				}
			}
			return _client as BackblazeRESTClient
		}
		
		/**
		 * Always overwrites the key ID, key and directory on the shared instance.
		 * serviceConfiguration is left unchanged, so the preference-backed getters still read
		 * whichever configuration was stored last.
		 */
		fun getInstance(accessKeyId: String, secretAccessKey: String, directory: String): BackblazeRESTClient {
			
			if (_client == null) {
				_client = BackblazeRESTClient()
			}
			_client?.initWithSettings(accessKeyId, secretAccessKey, directory)
			return _client as BackblazeRESTClient
		}
		
		val TAG: String = "BackblazeRESTClient"
		
	}
	
	/**
	 * The callbacks in these listener interfaces have empty default bodies, so an implementer
	 * overrides only the callbacks it needs.
	 */
	interface IB2CreateFolderListener {
		
		fun onCreateFolderSuccess(fileName: String) {}
		
		fun onCreateFolderFailure(e: Exception) {}
		
	}
	
	interface IB2DownloadToTempFileListener {
		
		fun onDownloadSuccess(tempFile: File?) {}
		
		fun onDownloadFailure(e: Exception) {}
		
		fun onDownloadProgress(bytesDownloaded: Long, bytesTotal: Long) {}
		
	}
	
	/**
	 * This is the only listener here whose callback has no default body and no failure callback.
	 * Callers get a bucket ID or nothing at all.
	 */
	interface IB2BucketIDForNameListener {
		
		fun onBucketIDResult(bucketID: String)
		
	}
	
	interface IB2RefreshAccessTokenListener {
		
		fun onRefreshAccessTokenSuccess() {}
		
		fun onRefreshAccessTokenFailure(e: Exception) {}
		
	}
	
	interface IB2ListBucketsListener {
		
		fun onListBucketsSuccess(buckets: List<B2Bucket>) {}
		
		fun onListBucketsFailure(e: java.lang.Exception) {}
		
	}
	
	interface IB2AuthorizationListener {
		
		fun onAuthorizationSuccess(result: B2Authorization) {}
		
		fun onAuthorizationFailure(e: Exception) {}
		
	}
	
	interface IB2ListFolderListener {
		
		fun onListFolderSuccess(folders: List<BackblazeFile>, files: List<BackblazeFile>) {}
		
		fun onListFolderFailure(e: java.lang.Exception) {}
		
	}
	
	interface IB2GetUploadUrlListener {
		
		@Throws(UnsupportedEncodingException::class, MalformedURLException::class)
		fun onGetUploadUrlSuccess(uploadUrl: String, authorizationToken: String) {}
		
		fun onGetUploadUrlFailure(e: Exception) {}
		
	}
	
	interface IB2GetUploadPartUrlListener {
		
		fun onUploadPartUrlSuccess(file: B2GetUploadPartUrlResponse) {}
		
		fun onUploadPartUrlFailure(e: Exception) {}
		
	}
	
	interface IB2StartLargeFileListener {
		
		fun onStartLargeFileSuccess(file: B2File) {}
		
		fun onStartLargeFileFailure(e: Exception) {}
		
	}
	
	interface IB2FinishLargeFileListener {
		
		fun onFinishLargeFileSuccess(file: B2File?) {}
		
		fun onFinishLargeFileFailure(e: Exception) {}
		
	}
	
	/**
	 * The stored credentials and base directory. The getters below use them only while the
	 * matching _tmp field is empty.
	 */
	private var application_key_id: String = ""
	
	private var application_key: String = "" // secret
	
	private var directory: String = "" // path
	
	var busycounter = 0
	
	/**
	 * The request that cancel() aborts. Nothing else in this class reads it.
	 */
	internal var uploadCall: Call? = null
	
	/**
	 * The _tmp fields are override values that checkLogin sets. An empty value means the getter
	 * falls back to the stored field or preference.
	 */
	var _tmpApplicationKeyID = ""
	
	var _tmpApplicationKey = ""
	
	var _tmpDirectory = ""
	
	var _tmpAuthtoken = ""
	
	var _tmpApiUrl = ""
	
	var _tmpAccountId = ""

	/**
	 * Maps bucket name to bucket ID for bucketIDForName. Nothing in this class removes entries, so
	 * a cached ID is reused for the life of the instance.
	 */
	internal var idForBucketName = HashMap<String,String>()
		get() {
			return field
		} set(value) {
			field = value
		}
	
	constructor() {
		
	}
	
	/**
	 * If decryption throws, the secret stays an empty string and authorization is attempted with
	 * an empty key.
	 */
	constructor(settings: ServiceConfiguration) : super(settings) {
		
		var decryptedPassword = ""
		try {
			decryptedPassword = PhotoSyncApp.decrypt(settings.password)
		} catch (ignore: Exception) {
		}
		
		initWithSettings(settings.username, decryptedPassword, settings.directory)
		
	}
	
	constructor(accessKeyId: String, secretAccessKey: String, directory: String) {
		
		initWithSettings(accessKeyId, secretAccessKey, directory)
		
	}
	
	override fun disconnect() {
		
	}
	
	/**
	 * Stores the configuration as well as the credentials. This lets the preference-backed getters
	 * (token, URLs, part sizes) read values for this service.
	 */
	protected fun initWithSettings(settings: ServiceConfiguration) {
		
		var decryptedPassword = ""
		try {
			decryptedPassword = PhotoSyncApp.decrypt(settings.password)
		} catch (ignore: Exception) {
		}
		
		serviceConfiguration = settings
		initWithSettings(settings.username, decryptedPassword, settings.directory)
		
	}
	
	protected fun initWithSettings(accessKeyId: String, secretAccessKey: String, directory: String) {
		
		this.application_key_id = accessKeyId
		this.application_key = secretAccessKey
		this.directory = directory
		
	}
	
	/**
	 * The temporary key ID from checkLogin wins over the stored one. The same precedence applies
	 * to the key, directory, account ID, token and API URL getters.
	 */
	val applicationKeyId: String
		get() {
			
			if (this._tmpApplicationKeyID.isNotEmpty()) {
				return this._tmpApplicationKeyID
			}
			
			return this.application_key_id
			
		}
	
	val applicationKey: String
		get() {
			
			if (this._tmpApplicationKey.isNotEmpty()) {
				return this._tmpApplicationKey
			}
			
			return this.application_key
			
		}
	
	/**
	 * Trailing slashes are removed so that stringByAddingPathComponent in buildFullPath joins onto
	 * a bare directory.
	 */
	val b2Directory: String
		get() {
			
			if (this._tmpDirectory.isNotEmpty()) {
				return this._tmpDirectory.removeTrailingSlashes()
			}
			
			return this.directory.removeTrailingSlashes()
			
		}
	
	/**
	 * The token expiry as a millisecond timestamp. refreshAccessToken compares it with
	 * Date().time.
	 */
	val authTokenValidUntil: Long
		get() {
			
			return PhotoSyncPrefs.getLongPreference(serviceConfiguration, "validUntil")
			
		}
	
	val accountId: String
		get() {
			
			if (this._tmpAccountId.isNotEmpty()) {
				return this._tmpAccountId
			}
			
			return PhotoSyncPrefs.getStringPreference(serviceConfiguration, "accountId")
			
		}
	
	val authToken: String
		get() {
			
			if (this._tmpAuthtoken.isNotEmpty()) {
				return this._tmpAuthtoken
			}
			
			return PhotoSyncPrefs.getStringPreference(serviceConfiguration, "authorizationToken")
			
		}
	
	/**
	 * The API host that the per-operation calls use. It has no temporary override only when
	 * _tmpApiUrl is empty.
	 */
	val apiUrl: String
		get() {
			
			if (this._tmpApiUrl.isNotEmpty()) {
				return this._tmpApiUrl
			}
			
			return PhotoSyncPrefs.getStringPreference(serviceConfiguration, "apiUrl")
			
		}
	
	val downloadUrl: String
		get() {
			
			return PhotoSyncPrefs.getStringPreference(serviceConfiguration, "downloadUrl")
			
		}
	
	val minimumPartSize: Long
		get() {
			
			return PhotoSyncPrefs.getLongPreference(serviceConfiguration, "absoluteMinimumPartSize")
			
		}
	
	val recommendedPartSize: Long
		get() {
			
			return PhotoSyncPrefs.getLongPreference(serviceConfiguration, "recommendedPartSize")
			
		}
	
	/**
	 * The fixed authorization endpoint, used only by b2_authorize_account. Other requests are
	 * built on apiUrl or downloadUrl from preferences.
	 */
	val baseUrl: String
		get() {
			
			return String.format("https://api.backblazeb2.com/b2api/v2")
			
		}
	
	/**
	 * Appends the versioned API path to the account's API host. With apiUrl "A" and f
	 * "b2_list_buckets", the result is "A/b2api/v2/b2_list_buckets".
	 */
	internal fun apiUrlForFunction(f: String): String {
		
		return this.apiUrl + "/b2api/v2/" + f
		
	}
	
	internal fun downloadUrlForFunction(f: String): String {
		
		return this.downloadUrl + "/b2api/v2/" + f
		
	}
	
	/**
	 * When no directory is set, the path is rooted at "/" and a null path gives "/" itself.
	 * Otherwise the path is appended to the directory, so every operation stays under the
	 * configured directory.
	 */
	private fun buildFullPath(path: String?): String {
		
		return if (b2Directory.length == 0) {
			if (path != null) {
				"/".stringByAddingPathComponent(path)
			} else {
				"/"
			}
		} else {
			b2Directory.stringByAddingPathComponent(path)
		}
		
	}
	
	/**
	 * The first path component becomes the bucket name. Every later component gets a trailing
	 * slash and is appended to the prefix. For example, "/photos/2020/trip/" splits to "photos"
	 * and "2020/trip/", while "/photos" gives the bucket "photos" and an empty prefix.
	 */
	private fun bucketAndPrefixFromPath(path: String): Pair<String, String> {
		
		val parts = path.removeTrailingSlashes().removeLeadingSlashes().componentsSeparatedByString("/")
		
		val bucketName = parts.first()
		
		var prefix = ""
		for ((ix, p) in parts.withIndex()) {
			if (ix > 0) {
				prefix += "$p/"
			}
		}
		
		return Pair(bucketName, prefix)
		
	}
	
	/**
	 * Builds a new OkHttpClient on every call, so connections are not pooled across requests.
	 * Reads may take up to 120 seconds, which is longer than the 20-second connect and write
	 * limits.
	 */
	internal fun getRESTClient(): OkHttpClient {
		
		return OkHttpClient.Builder()
			.connectTimeout(20, TimeUnit.SECONDS)
			.writeTimeout(20, TimeUnit.SECONDS)
			.readTimeout(120, TimeUnit.SECONDS)
			.retryOnConnectionFailure(true)
			.addInterceptor(RetryInterceptor(3, 10))
			.build()

	}
	
	private fun getCurrentTimestamp(): String {
		val iso8601dateFormat = SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'")
		iso8601dateFormat.timeZone = TimeZone.getTimeZone("UTC")
		val now = Date()
		return iso8601dateFormat.format(now)
	}
	
	private fun scopeForRegionAndService(region: String, service: String): String {
		
		val dateFormatter = SimpleDateFormat("yyyyMMdd")
		dateFormatter.timeZone = TimeZone.getTimeZone("UTC")
		val now = Date()
		return String.format("%s/%s/%s/%s", dateFormatter.format(now), region, service, "aws4_request")
		
	}
	
	private fun canonicalStringForVerb(verb: String, url: String, queryString: String, canonical: HashMap<String,String>, payloadHash: String): String {
		
		var canonicalHeaders = ""
		var signedHeaders = ""
		
		if (canonical.size > 0) {
			
			val keySet: Set<String> = canonical.toSortedMap().keys
			
			for (key in keySet) {
				
				val cleanKey = key.trim()
				
				val cleanValue = canonical[key]?.trim()
				
				canonicalHeaders += "$cleanKey:$cleanValue\n"
				signedHeaders += "${key.trim().lowercase()};"
				
			}
			
			if (canonicalHeaders.isNotEmpty()) {
				canonicalHeaders = canonicalHeaders.substring(0, canonicalHeaders.length - 1)
			}
			
			if (signedHeaders.isNotEmpty()) {
				signedHeaders = signedHeaders.substring(0, signedHeaders.length - 1)
			}
			
		}
		
		return String.format("%s\n%s\n%s\n%s\n\n%s\n%s", verb, url, queryString, canonicalHeaders, signedHeaders, payloadHash)
		
	}
	
	/**
	 * Tests the given credentials without touching the stored ones by placing them in the _tmp
	 * fields. The cached temporary token, API URL and account ID are cleared first so that values
	 * from an earlier check are not reused.
	 */
	fun checkLogin(accessKeyId: String, secretAccessKey: String, directory: String, l: IB2AuthorizationListener?) {
		
		networkScope.launch {
			
			_tmpApplicationKeyID = accessKeyId
			_tmpApplicationKey = secretAccessKey
			_tmpDirectory = directory
			_tmpAuthtoken = ""
			_tmpApiUrl = ""
			_tmpAccountId = ""

			b2_authorize_account(CheckLoginAuthorizationListener(this@BackblazeRESTClient,l))
			
		}
		
	}
	
	/**
	 * Authorizes with HTTP Basic auth built from "keyId:key". queryParams is empty, so the loop
	 * adds no parameters. The response is handled by AuthorizeAccountCallback.
	 */
	fun b2_authorize_account(listener: IB2AuthorizationListener?) {
		
		networkScope.launch {
			
			val queryParams = HashMap<String, String>()
			
			val sURL = URL(baseUrl)
			
			val headerParams = HashMap<String, String>()
			headerParams["Authorization"] = "Basic " + base64Encode("${applicationKeyId}:${applicationKey}")
			
			val urlBuilder: HttpUrl.Builder = baseUrl.stringByAddingPathComponent("b2_authorize_account").toHttpUrlOrNull()!!.newBuilder()
			for (param in queryParams.entries) {
				urlBuilder.addQueryParameter(param.key, param.value)
			}
			
			val request = Request.Builder().url(urlBuilder.build()).apply {
				for (header in headerParams.entries) {
					addHeader(header.key, header.value)
				}
			}.build()
			
			getRESTClient().newCall(request).enqueue(AuthorizeAccountCallback(listener, this@BackblazeRESTClient))
			
		}
		
	}
	
	/**
	 * Calls the listener's success callback immediately while the token is still valid. Otherwise
	 * it re-authorizes and lets the wrapping listener report the outcome.
	 */
	internal fun refreshAccessToken(listener: IB2RefreshAccessTokenListener) {
		
		networkScope.launch {
			
			// While a temporary key is set (during checkLogin), no expiry check is made and
			// success is reported at once.
			if (this@BackblazeRESTClient._tmpApplicationKey.isNotEmpty()) {
				listener.onRefreshAccessTokenSuccess()
			} else {
				
				val currentTimestamp = Date().time
				val validity = authTokenValidUntil
				// The token counts as expired when the current time has reached validUntil. For
				// example, with validUntil 1000 and a current time of 1000, the difference is 0,
				// so the account is authorized again.
				if (currentTimestamp - validity >= 0) {
					b2_authorize_account(RefreshAccessTokenAuthorizationListener(listener, this@BackblazeRESTClient))
				} else {
					listener.onRefreshAccessTokenSuccess()
				}
				
			}
			
		}
		
	}
	
	/**
	 * Answers from idForBucketName on a cache hit. On a miss it lists buckets filtered by this
	 * name and lets BucketIdListBucketsListener deliver the ID.
	 */
	private fun bucketIDForName(bucketName: String, listener: IB2BucketIDForNameListener) {
		
		networkScope.launch {
			
			if (idForBucketName.containsKey(bucketName)) {
				listener.onBucketIDResult(idForBucketName[bucketName]!!)

			} else {
				b2_list_buckets(bucketName, null, BucketIdListBucketsListener(listener, this@BackblazeRESTClient, bucketName))
				
			}
			
		}
		
	}
	
	/**
	 * This method and the b2_* wrappers below follow one pattern: launch a coroutine, refresh the
	 * token, and pass the arguments to a refresh listener that makes the actual request.
	 */
	fun b2_list_buckets(bucketName: String?, bucketID: String?, listener: IB2ListBucketsListener?) {
		
		networkScope.launch {
			
			refreshAccessToken(B2ListBucketsRefreshListener(listener, this@BackblazeRESTClient, bucketName, bucketID))
			
		}
		
	}
	
	/**
	 * The caller's files and folders lists are handed to the listener together with prefix and
	 * startFilename.
	 */
	fun b2_list_file_names(fullpath: String, bucketId: String, prefix: String?, startFilename: String?, files: ArrayList<BackblazeFile>, folders: ArrayList<BackblazeFile>, listener: IB2ListFolderListener?) {
		
		networkScope.launch {
			
			refreshAccessToken(B2ListFileNamesRefreshListener(listener, this@BackblazeRESTClient, bucketId, prefix, startFilename, files, folders, fullpath))
			
		}
		
	}
	
	fun b2_get_upload_url(bucketID: String?, listener: IB2GetUploadUrlListener?) {
		
		networkScope.launch {
			
			refreshAccessToken(B2GetUploadUrlRefreshListener(listener, this@BackblazeRESTClient, bucketID))
			
		}
		
	}
	
	fun b2_start_large_file(bucketID: String?, fileName: String?, contentType: String?, listener: IB2StartLargeFileListener?) {
		
		networkScope.launch {
			
			refreshAccessToken(B2StartLargeFileRefreshListener(listener, this@BackblazeRESTClient, bucketID, fileName, contentType))
			
		}
		
	}
	
	fun b2_get_upload_part_url(fileId: String?, listener: IB2GetUploadPartUrlListener?) {
		
		networkScope.launch {
			
			refreshAccessToken(B2GetUploadPartUrlRefreshListener(listener, this@BackblazeRESTClient, fileId))
			
		}
		
	}
	
	fun b2_create_bucket(bucketName: String, isPrivate: Boolean, listener: IB2CreateFolderListener?) {
		
		networkScope.launch {
			
			refreshAccessToken(CreateBucketRefreshListener(listener, this@BackblazeRESTClient, bucketName, isPrivate))
			
		}
		
	}
	
	/**
	 * An empty bucket name means the path is at the account root, so the buckets themselves are
	 * listed. Otherwise the bucket ID is resolved first and the files under the prefix are listed.
	 */
	fun listRequestForPath(path: String?, listener: IB2ListFolderListener?) {
		
		networkScope.launch {
			
			val fullpath = this@BackblazeRESTClient.buildFullPath(path)
			val splittedPath = this@BackblazeRESTClient.bucketAndPrefixFromPath(fullpath)
			val bucketName = splittedPath.first
			val prefix = splittedPath.second
			
			if (bucketName.isEmpty()) {
				
				// List of buckets
				b2_list_buckets(null, null, BackblazeListPathBucketsListener(listener, fullpath))
				
			} else {
				
				// List of file names in bucket
				bucketIDForName(bucketName, ListRequestBucketIdListener(this@BackblazeRESTClient, fullpath, prefix, listener))
				
			}
			
		}
		
	}
	
	/**
	 * Resolves the bucket of the target path and passes the prefix and folder name to
	 * CreateFolderBucketIdListener.
	 */
	fun createFolderInPath(path: String?, foldername: String?, listener: IB2CreateFolderListener?) {
		
		networkScope.launch {
			
			val fullpath = this@BackblazeRESTClient.buildFullPath(path)
			val splittedPath = this@BackblazeRESTClient.bucketAndPrefixFromPath(fullpath)
			val bucketName = splittedPath.first
			val prefix = splittedPath.second
			
			bucketIDForName(bucketName, CreateFolderBucketIdListener(this@BackblazeRESTClient, listener, prefix, foldername))
			
		}
		
	}
	
	/**
	 * Blocks the calling thread until the latch is released. At most 15728640 bytes (15 MiB) are
	 * requested. It returns null if no bitmap was set, including when the wait is interrupted.
	 */
	override fun asThumbnailInputStream(file: RemoteFile, size: Size): InputStream? {
		
		val countDownLatch = CountDownLatch(1)
		val img = Ref.ObjectRef<Bitmap?>()
		
		progressiveImageDownload(file, 15728640L, null, ThumbnailDownloadListener(img,countDownLatch))
		
		try {
			
			countDownLatch.await()
			
		} catch (ignored: InterruptedException) {
		}
		
		return img.element?.toInputStream()
		
	}
	
	/**
	 * A blocking ranged read. When off is not 0, the bytes land in a scratch array of len bytes
	 * and are then copied to b starting at off. For example, with off 100, len 50 and 30 bytes
	 * read, chunk[0..30) is copied into b[100..130). If the listener never sets a count, the
	 * result is -1.
	 */
	override fun readChunk(file: RemoteFile, b: ByteArray, position: Long, off: Int, len: Int): Int {
		
		val countDownLatch = CountDownLatch(1)
		val bytesRead = Ref.IntRef()
		bytesRead.element = -1
		val chunk = if (off == 0) b else ByteArray(len)
		
		downloadContent(file, ReadChunkDownloadListener(countDownLatch,bytesRead,chunk), null, position, len.toLong())
		
		try {
			
			countDownLatch.await()
			
		} catch (ignored: InterruptedException) {
		}
		if (chunk !== b && bytesRead.element > 0) chunk.copyInto(b, off, 0, bytesRead.element)
		
		return bytesRead.element
		
	}
	
	/**
	 * Videos take a frame thumbnail instead. Other files are read in 1 MiB chunks into a buffer of
	 * min(length, 15 MiB). After each chunk, the bytes read so far are passed to BitmapUtil, and
	 * the loop continues while it returns true.
	 */
	override fun progressiveImageDownload(file: RemoteFile, loadLimit: Long, task: CoroutinesAsyncTask<*, *, *>?, listener: AbstractPhotoSyncTransferClient.ProgressiveImageDownloadListener) {
		
		if (serviceConfiguration != null) {
			
			if (file.isVideo()) {
				val bitmap = retrieveVideoThumbnail(file, task)
				if (bitmap != null) {
					listener.onSuccess(bitmap)
				} else {
					listener.onFailure(2,"no progressive image found")
				}
				return
			}
			
			val chunkSize = 1048576
			
			var done = true
			var totalSize = 0L
			var counter = 0L
			var offset = 0L
			var limit = min(file.length, 15728640L)
			var buffer = ByteArray(limit.toInt())
			
			val data = ByteArray(chunkSize)
			
			do {
				// readChunk blocks, so the chunks are fetched strictly one after another.
				counter = this@BackblazeRESTClient.readChunk(file, data, offset, 0, data.size).toLong()
				// A zero or negative count, including -1 when nothing arrived, stops the loop with
				// a failure.
				if (counter <= 0L) {
					listener.onFailure(4,"0 bytes read")
					return
				}
				data.copyInto(buffer,offset.toInt(),0,counter.toInt())
				
				totalSize += counter
				
				// The offset advances by the bytes actually read. A 2.5 MiB file is read at
				// offsets 0, 1 MiB and 2 MiB, and the last read returns 0.5 MiB.
				offset += counter
				
				done = com.elsavo.photosync.BitmapUtil.continueGeneratingProgressiveThumbnailForRemoteFile(file, buffer.copyOfRange(0, totalSize.toInt()), 500, false, 15728640L, serviceConfiguration!!, ProgressiveImageDownloadThumbnailListener(listener))
				
			} while (done)
			
		} else {
			listener.onFailure(3,"no service configuration found")
		}
		
	}
	
	/**
	 * Returns null when the task is already cancelled. Videos use a frame thumbnail. Other files
	 * have only their first 131072 bytes (128 KiB) downloaded, which are decoded at size 500.
	 */
	override fun readExifThumbnail(file: RemoteFile, task: CoroutinesAsyncTask<*, *, *>?): Bitmap? {
		
		if ((task != null) && task.isCancelled()) {
			
			return null
			
		}
		
		if (file.isVideo()) {
			
			return retrieveVideoThumbnail(file, task);
			
		}
		
		val countDownLatch = CountDownLatch(1)
		val f = Ref.ObjectRef<File?>()
		
		b2_download_file_by_id(file as BackblazeFile, null, true, task, ReadExifThumbnailDownloadListener(f,countDownLatch),0L, 131072L)
		
		try {
			
			countDownLatch.await()
			
		} catch (ignored: InterruptedException) {
		}
		
		if (f.element != null) {
			
			val decodedFile = BitmapUtil.decodeFile(f.element!!, 500, false)
			// The temporary file is deleted once decoded, so each call cleans up its own download.
			f.element!!.delete()
			return decodedFile
			
		}
		
		return null
		
	}
	
	/**
	 * The cast means only BackblazeFile instances can be downloaded; any other RemoteFile throws
	 * ClassCastException inside the coroutine.
	 */
	override fun downloadRemoteFileToTempfile(file: RemoteFile, tempfile: File, listener: AbstractPhotoSyncTransferClient.DownloadFileListener?, task: CoroutinesAsyncTask<*, *, *>?) {
		
		networkScope.launch {
			
			b2_download_file_by_id(file as BackblazeFile, tempfile, false, task, BackblazeTempFileDownloadListener(listener, file))
			
		}
		
	}
	
	/**
	 * Downloads the whole file to a new .tmp file. CreateFullScreenPreviewDownloadListener
	 * receives both the file and the temp file.
	 */
	override fun createFullScreenPreview(file: RemoteFile, listener: AbstractPhotoSyncTransferClient.CreateFullScreenPreviewListener?, task: CoroutinesAsyncTask<*, *, *>?) {
		
		networkScope.launch {
			
			// Create temp file
			val tempfile = TemporaryDataManager.getTemporaryFile(".tmp")
			// When no temporary file can be obtained, nothing is downloaded and the listener gets
			// no callback.
			if (tempfile != null) {
				
				(this@BackblazeRESTClient).downloadRemoteFileToTempfile(file, tempfile, CreateFullScreenPreviewDownloadListener(this@BackblazeRESTClient, file, tempfile, listener)
					, task
				)
				
			}
			
		}
		
	}
	
	/**
	 * Blocks until the refresh listener releases the latch. It returns an empty string if no URL
	 * was set. refreshAccessToken launches its own coroutine, so it is called here directly.
	 */
	fun downloadUrlForRemoteFile(file: RemoteFile): String {
		
		val url = Ref.ObjectRef<String>()
		url.element = ""
		val countDownLatch = CountDownLatch(1)
		
		refreshAccessToken(BackblazeUrlRefreshListener(countDownLatch,file,(this@BackblazeRESTClient),url))
		
		try {
			
			countDownLatch.await()
			
		} catch (ignored: InterruptedException) {
		}
		
		return url.element
		
	}
	
	/**
	 * Blocks until the listener releases the latch, then returns the same map the listener was
	 * given to fill.
	 */
	fun downloadHeadersForRemoteFile(file: RemoteFile): Map<String, String> {
		
		val headers = HashMap<String, String>()
		val countDownLatch = CountDownLatch(1)
		
		networkScope.launch {
			
			refreshAccessToken(BackblazeHeadersRefreshListener(countDownLatch, file, this@BackblazeRESTClient, headers))
			
		}
		
		try {
			
			countDownLatch.await()
			
		} catch (ignored: InterruptedException) {
		}
		
		return headers
		
	}
	
	/**
	 * offset and length default to 0 and are handed unchanged to BackblazeDownloadRefreshListener.
	 */
	private fun downloadContent(file: RemoteFile, listener: AbstractPhotoSyncTransferClient.DownloadDataListener, task: CoroutinesAsyncTask<*, *, *>?, offset: Long = 0, length: Long = 0) {
		
		networkScope.launch {
			
			refreshAccessToken(BackblazeDownloadRefreshListener(listener,file,this@BackblazeRESTClient,offset, length,task))
			
		}
		
	}
	
	/**
	 * The download itself runs in b2DownloadFileById. A null tmpFile together with
	 * forProgressiveImageGeneration, as readExifThumbnail passes, is forwarded as given.
	 */
	fun b2_download_file_by_id(file: BackblazeFile, tmpFile: File?, forProgressiveImageGeneration: Boolean, task: CoroutinesAsyncTask<*, *, *>?, listener: IB2DownloadToTempFileListener?, offset: Long = 0, length: Long = 0) {
		
		networkScope.launch {
			
			b2DownloadFileById(this@BackblazeRESTClient, tmpFile, listener, file, forProgressiveImageGeneration, length, offset, task)
			
		}
		
	}
	
	/**
	 * Resolves the bucket ID for the file's folder, then lets BackblazeFileInfoBucketListener look
	 * up fileName under the prefix, using fresh result lists.
	 */
	override fun fileInfo(fileName: String, path: String, l: AbstractPhotoSyncTransferClient.FileInfoListener) {
		
		networkScope.launch {
			
			val fullpath = buildFullPath(path)
			val splittedPath = this@BackblazeRESTClient.bucketAndPrefixFromPath(fullpath)
			val bucketName = splittedPath.first
			val prefix = splittedPath.second
			
			val files = ArrayList<BackblazeFile>()
			val folders = ArrayList<BackblazeFile>()
			
			bucketIDForName(bucketName, BackblazeFileInfoBucketListener(this@BackblazeRESTClient, fullpath, prefix, fileName, files, folders, l))
			
		}
		
	}
	
	/**
	 * Works like fileInfo but also forwards the expected size, which the listener checks against
	 * what it finds.
	 */
	fun fileExists(filename: String, path: String, size: Long, isDirectory: Boolean, l: S3RESTClient.IFileExistsListener?) {
		
		networkScope.launch {
			
			val fullpath = this@BackblazeRESTClient.buildFullPath(path)
			val splittedPath = this@BackblazeRESTClient.bucketAndPrefixFromPath(fullpath)
			val bucketName = splittedPath.first
			val prefix = splittedPath.second
			
			val files = ArrayList<BackblazeFile>()
			val folders = ArrayList<BackblazeFile>()
			
			bucketIDForName(bucketName, BackblazeFileExistsBucketListener(this@BackblazeRESTClient, fullpath, prefix, filename, files, folders, l, size))
			
		}
		
	}
	
	/**
	 * Hashes the whole file with Guava. HashCode.toString yields the SHA-1 as lowercase hex.
	 */
	@Throws(IOException::class)
	internal fun sha1HashForFile(f: File): String {
		
		val source = Files.asByteSource(f)
		val hash = source.hash(Hashing.sha1())
		return hash.toString()
		
	}
	
	/**
	 * Builds the upload task and invokes it at once inside the coroutine. The bucket, URL and
	 * token must already come from b2_get_upload_url.
	 */
	fun b2_upload_file(bucketID: String, uploadUrl: String, uploadToken: String, mediaFile: MediaFile, fn: String, fileLen: Long, localpath: String, prefix: String, creationDate: Date, listener: AbstractPhotoSyncTransferClient.UploadFileListener?, changeListener: ProgressRequestEntity.UploadListener?) {
		
		networkScope.launch {
			
			B2UploadFileTask(
				uploadUrl,
				uploadToken,
				prefix,
				fn,
				mediaFile,
				this@BackblazeRESTClient,
				fileLen,
				changeListener,
				listener,
				bucketID,
				localpath,
				creationDate
			)()
			
		}
		
	}

	/**
	 * f must be non-null here; a null throws NullPointerException inside the coroutine. partIndex
	 * and checksums carry the state of a multi-part upload from one part to the next.
	 */
	fun b2_upload_part(b2file: B2File, partIndex: Int, checksums: ArrayList<String>, uploadUrl: String, uploadToken: String, mediaFile: MediaFile, f: File?, fn: String, fileLen: Long, localpath: String, prefix: String, creationDate: Date, listener: AbstractPhotoSyncTransferClient.UploadFileListener?, changeListener: ProgressRequestEntity.UploadListener?) {
		
		networkScope.launch {
			
			B2UploadPartTask(
				partIndex,
				fileLen,
				uploadUrl,
				uploadToken,
				f!!,
				this@BackblazeRESTClient,
				changeListener,
				listener,
				mediaFile,
				b2file,
				checksums,
				fn,
				localpath,
				prefix,
				creationDate
			)()
			
		}
		
	}
	
	/**
	 * partSha1Array holds the SHA-1 of each uploaded part and goes to the finish request after a
	 * token refresh.
	 */
	fun b2_finish_large_file(fileId: String, partSha1Array: List<String>, listener: IB2FinishLargeFileListener?) {
		
		networkScope.launch {
			
			refreshAccessToken(B2FinishLargeFileRefreshListener(listener, this@BackblazeRESTClient, fileId, partSha1Array))
			
		}
		
	}

	@Throws(IOException::class)
	private fun copyPartToFile(sin: InputStream, fout: File, start: Long, size: Long) {
		
        val source = sin.source().buffer()
 
        source.skip(start)
 
        val sink = fout.sink().buffer()
 
        source.use { input ->
            sink.use { output ->
                output.write(input, size)
            }
        }
		
    }
	
	fun uploadFileToFolder(mediaFile: MediaFile, fn: String, localpath: String, folder: String, creationDate: Date, listener: AbstractPhotoSyncTransferClient.UploadFileListener?, changeListener: ProgressRequestEntity.UploadListener?) {
		
		networkScope.launch {
			
			uploadFileToFolderTask(mediaFile, this@BackblazeRESTClient, localpath, folder, fn, creationDate, listener, changeListener)
			
		}
		
	}
	
	/**
	 * The target is localpath/folder joined under the configured directory. Files of at most
	 * 5*1024*1024 = 5242880 bytes take the single-request path, so a file of exactly that size is
	 * not split. Larger files use the large-file path.
	 */
	internal fun _uploadFileToFolder(mediaFile: MediaFile, fn: String, localpath: String, folder: String, creationDate: Date, filesize: Long, listener: AbstractPhotoSyncTransferClient.UploadFileListener?, changeListener: ProgressRequestEntity.UploadListener?) {
		
		networkScope.launch {
			
			val fullpath = buildFullPath(localpath.stringByAddingPathComponent(folder))
			// find bucket name and prefix so we can find bucketID
			val splittedPath = bucketAndPrefixFromPath(fullpath)
			val bucketName = splittedPath.first
			val prefix = splittedPath.second
			
			if (filesize <= 5 * 1024 * 1024) {
				
				bucketIDForName(bucketName, UploadFileToFolderBucketListener(this@BackblazeRESTClient, mediaFile, fn, filesize, localpath, prefix, creationDate, listener, changeListener))
				
			} else {
				// Large file upload
				
				bucketIDForName(bucketName, UploadFileToFolderLargeFileBucketListener(this@BackblazeRESTClient,prefix,fn,mediaFile,listener,localpath,creationDate,filesize,changeListener))
				
			}
			
		}
		
	}

	/**
	 * First obtains an upload URL and token. DirectUploadUrlListener then starts the
	 * single-request upload with them.
	 */
	internal fun directUpload(bucketID: String, mediaFile: MediaFile, fn: String, fileLen: Long, localpath: String, prefix: String, creationDate: Date, listener: AbstractPhotoSyncTransferClient.UploadFileListener?, changeListener: ProgressRequestEntity.UploadListener?) {
		
		this.b2_get_upload_url(bucketID, DirectUploadUrlListener(listener, mediaFile, (this@BackblazeRESTClient), bucketID, fn, fileLen, localpath, prefix, creationDate, changeListener))
		
	}
	
	/**
	 * Fetches a part upload URL for the large file's ID. ChunkedUploadPartUrlListener continues
	 * with the part at partIndex.
	 */
	internal fun chunkedUpload(b2file: B2File, partIndex: Int, checksums: ArrayList<String>, mediaFile: MediaFile, f: File, fn: String, localpath: String, folder: String, creationDate: Date, filesize: Long, listener: AbstractPhotoSyncTransferClient.UploadFileListener?, changeListener: ProgressRequestEntity.UploadListener?) {

		networkScope.launch {
			
			b2_get_upload_part_url(b2file.fileId, ChunkedUploadPartUrlListener(listener, mediaFile, (this@BackblazeRESTClient), b2file, partIndex, checksums, f, fn, filesize, localpath, folder, creationDate, changeListener))
			
		}
		
	}
	
	/**
	 * Builds a new mapper on every access. Unknown JSON properties are ignored, so extra fields in
	 * a response don't make parsing fail.
	 */
	val kotlinJSONMapper: ObjectMapper get() {
		val mapper = ObjectMapper().registerKotlinModule()
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
		return mapper
	}
	
	@Throws(JsonProcessingException::class)
	internal inline fun <reified T> parseAs(json: String): T {
		val mapper = kotlinJSONMapper
		return mapper.readValue(json, T::class.java)
	}
	
	/**
	 * Cancels only uploadCall; downloads started by this class are not stopped here.
	 */
	override fun cancel() {
		
		networkScope.launch {
			
			uploadCall?.cancel()
			
		}
		
	}
	
	override fun deleteRemoteFile(file: RemoteFile, listener: AbstractPhotoSyncTransferClient.DeleteFileListener?) {
		
		networkScope.launch {
			
			// The file's full path is "/<bucket>/<B2 file name>"; the version is the file's B2 id.
			val fileName = bucketAndPrefixFromPath(file.fullpath).second.removeTrailingSlashes()
			// For "/photos/2020/a.jpg", the prefix is "2020/a.jpg/", which becomes the file name
			// "2020/a.jpg". A null unique identifier throws inside the coroutine.
			refreshAccessToken(B2DeleteFileVersionRefreshListener(listener, this@BackblazeRESTClient, fileName, file.getUniqueIdentifier()!!))
			
		}
		
	}

}
