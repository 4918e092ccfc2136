/*
 * Talks to the Zenfolio JSON-RPC endpoint by POSTing objects of the form {"method", "params",
 * "id"} to SERVICE_SCOPE, covering login, folder listing, uploads, downloads, thumbnails and
 * deletes. Most operations pass through performActionWithAuthToken, which either hands the stored
 * token straight to an action object or first runs login again when that token is too old. login
 * and authenticate use OkHttp enqueue and report back through the listener interfaces declared
 * here, while loadDirectory and loadRawFiles block on execute(). Blocking overrides such as
 * readChunk, asThumbnailInputStream and readExifThumbnail wait on a CountDownLatch until those
 * asynchronous callbacks fire. getInstance keeps one shared client, so every caller shares its
 * request counter, cached root id, foundFile, uploadCall and cancel flag.
 */
package com.elsavo.photosync.services.zenfolio

import android.graphics.Bitmap
import android.util.Size
import com.elsavo.background.CoroutinesAsyncTask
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
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.jasypt.util.text.BasicTextEncryptor
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import java.util.concurrent.CountDownLatch
import kotlin.UByteArray

/**
 * A class to connect with the Zenfolio API.
 * Functionality includes retrieving the profile information and
 * uploading images.
 */
class ZenfolioRESTClient : AbstractPhotoSyncTransferClient {

  /**
   * Read from the "pref-username" preference, or "" when it is missing. loadDirectory sends it as
   * the LoadGroupHierarchy parameter and also uses it in each listed file's id, "Zenfolio-" +
   * displayName.
   */
  val displayName: String
    get() = getStringPreference("pref-username") ?: ""

  /**
   * Decrypts the stored token on each read. Any exception gives "", including the one thrown while
   * textEncryptor is still null (no-arg constructor, before initWithSettings). login,
   * authenticate, loadDirectory and loadRawFiles send this value as the X-Zenfolio-Token header.
   */
  val authToken: String
    get() = try {
      textEncryptor!!.decrypt(getStringPreference(PREFERENCE_AUTHTOKEN))
    } catch (e: Exception) {
      ""
    }

  /**
   * Login name used by performActionWithAuthToken for the silent re-login.
   */
  private val savedLogin: String
    get() = getStringPreference("pref-login") ?: ""

  /**
   * Decrypted the same way as authToken, so a decrypt failure gives "" and the re-login is then
   * attempted with an empty password.
   */
  private val savedPassword: String
    get() = try {
      textEncryptor!!.decrypt(getStringPreference("pref-password"))
    } catch (e: Exception) {
      ""
    }

  private val _createdOrReadFolder = ""
  /**
   * findFile answers straight from this file, with no request, when its filename equals the name
   * asked for.
   */
  internal var foundFile: ZenfolioFile? = null
  private var latchfiles: ArrayList<RemoteFile>? = null
  private var fileList: JSONArray? = null
  private var _fileExists = false
  /**
   * Counter behind requestId; it starts at 1, so the first JSON-RPC request carries id 1.
   */
  private var _requestId = 1
  /**
   * Created only in initWithSettings. Until then, authToken and savedPassword both read as "".
   */
  internal var textEncryptor: BasicTextEncryptor? = null

  private val apiKey = "1KEKZs5Vd2Uikd9PhW7TA4vGo5JJtU7Gb62oW8byP+BK/BgWBxAFpfFHFAIqH379"
  private val apiSecret = "1FfGGWS6lktoeKbR1G0Zpf0htq1qsU3oaj5KOsmAmDM5gj8oZShDwDtetXClPuoD"
  private var _rootId = ""

  /**
   * Reset to false at the start of uploadFileToFolder and set to true by cancel().
   */
  internal var _canceledUpload = false
  /**
   * The in-flight upload call that cancel() aborts.
   */
  internal var uploadCall: Call? = null

  /**
   * Reading this property has a side effect: it returns the current value and then increments it
   * (1, then 2, then 3). Read it only once per request.
   */
  internal val requestId: Int
    get() = _requestId++

  fun getRootId(): String {
    // An empty value triggers a reread of PREFERENCE_ROOT_DIRECTORY. If that preference is also
    // missing, the id stays "" and the preference is read again on the next call.
    if (_rootId.length == 0) {
      _rootId = getStringPreference(PREFERENCE_ROOT_DIRECTORY) ?: ""
    }

    return _rootId
  }

  /**
   * Does not call initWithSettings, so textEncryptor stays null until getInstance is later called
   * with settings.
   */
  constructor() : super()

  constructor(settings: ServiceConfiguration) : super(settings) {
    initWithSettings(settings)
  }

  /**
   * The configuration is replaced on every call, but the encryptor is built only once. Later
   * getInstance(settings) calls therefore swap the settings while keeping the same encryptor.
   */
  protected fun initWithSettings(settings: ServiceConfiguration) {
    this.serviceConfiguration = settings
    if (textEncryptor == null) {
      textEncryptor = BasicTextEncryptor()
      textEncryptor!!.setPassword("zenfolioAPI")
    }
  }

  /**
   * Each listener interface below pairs a success callback with a failure callback;
   * AuthenticateCallback reports -1 as the status when it has no usable HTTP code.
   */
  interface ZenfolioChallengeListener {
    fun onAuthorizeSuccess()
    fun onAuthorizeFailure(statusCode: Int, statusText: String)
  }

  interface ZenfolioAuthenticationListener {
    fun onAuthorizeSuccess(authToken: String, authTokenTimestamp: Long)
    fun onAuthorizeFailure(statusCode: Int, statusText: String)
  }

  interface ZenfolioRequestListener {
    fun onZenfolioRequestSuccess(response: JSONObject)
    fun onZenfolioRequestFailure(statusCode: Int, statusText: String)
  }

  interface CompleteAuthenticationListener {
    fun onCompleteAuthenticationSuccess(url: String)
    fun onCompleteAuthenticationFailure(statusCode: Int, statusText: String)
  }

  interface PrivateProfileListener {
    fun onPrivateProfileSuccess(json: JSONObject)
    fun onPrivateProfileFailure(statusCode: Int, statusText: String)
  }

  interface RootDirectoryListener {
    fun onRootDirectorySuccess(rootId: String)
    fun onRootDirectoryFailure(statusCode: Int, statusText: String)
  }

  /**
   * First step of signing in: sends GetChallenge with only the username. The password is not part
   * of this request; it is handed to ZenfolioLoginCallback, which deals with the challenge reply.
   */
  fun login(username: String?, password: String, listener: ZenfolioChallengeListener?, relogin: Boolean = false) {
    val client = newClient()

    val request: JSONObject = JSONObject()

    try {
      val params = JSONArray()

      request.put("method", "GetChallenge")
      params.put(username)
      request.put("params", params)
      request.put("id", requestId)
    } catch (e: JSONException) {
      // Won't happen
    }

    val jsonBody = request.toString()

    val body = jsonBody.toRequestBody("application/json".toMediaType())

    val requestBuilder = Request.Builder().header("User-Agent", PhotoSyncApp.appUserAgentString)
    // Produces "PhotoSync" followed by a space and PhotoSyncApp.appVersionString, sent as
    // X-Zenfolio-User-Agent alongside the normal User-Agent.
    val zfUserAgent = String.format(Locale.getDefault(), "%1\$s %2\$s", "PhotoSync", PhotoSyncApp.appVersionString)
    val httpRequest = requestBuilder.header("X-Zenfolio-User-Agent", zfUserAgent).header("X-Zenfolio-Token", authToken).url(SERVICE_SCOPE).post(body).build()

    // Asynchronous: ZenfolioLoginCallback, and any listener it calls, runs on an OkHttp callback thread,
    // not the caller's.
    client.newCall(httpRequest).enqueue(ZenfolioLoginCallback(listener, password, this, username ?: "", relogin))
  }

  /**
   * Sends Authenticate with the challenge and the proof as two JSON arrays, one element per byte
   * in order. A null challenge throws NullPointerException at the !! before any request is sent,
   * since only JSONException is caught.
   */
  fun authenticate(challenge: UByteArray?, proof: UByteArray, listener: ZenfolioAuthenticationListener?) {
    val client = newClient()

    val request: JSONObject = JSONObject()

    try {
      val params = JSONArray()

      request.put("method", "Authenticate")
      val jsonChallenge = JSONArray()

      for (a in challenge!!) {
        jsonChallenge.put(a)
      }

      val jsonProof = JSONArray()

      for (a in proof) {
        jsonProof.put(a)
      }

      params.put(jsonChallenge)
      params.put(jsonProof)
      request.put("params", params)
      request.put("id", requestId)
    } catch (e: JSONException) {
      // Won't happen
    }

    val jsonBody = request.toString()

    val body = jsonBody.toRequestBody("application/json".toMediaType())

    val requestBuilder = Request.Builder().header("User-Agent", PhotoSyncApp.appUserAgentString)
    val zfUserAgent = String.format(Locale.getDefault(), "%1\$s %2\$s", "PhotoSync", PhotoSyncApp.appVersionString)
    val httpRequest = requestBuilder.header("X-Zenfolio-User-Agent", zfUserAgent).header("X-Zenfolio-Token", authToken).url(SERVICE_SCOPE).post(body).build()

    client.newCall(httpRequest).enqueue(AuthenticateCallback(listener))
  }

  /**
   * Maps each outcome to one listener call. A transport error gives -1, and a non-2xx reply gives
   * its HTTP code. An "error" member gives the HTTP code and message, a "null" result gives -1
   * "Invalid credentials", and anything else counts as success.
   */
  internal class AuthenticateCallback(private val listener: ZenfolioAuthenticationListener?) : Callback {
    override fun onFailure(call: Call, e: IOException) {
      onFailure(-1, "Authentication failed")
    }

    private fun onFailure(statusCode: Int, statusText: String) {
      // Only status 400 gets the credential hint in the user log; every other failure logs its
      // status text as it is.
      if (statusCode == 400) {
        PhotoSyncApp.logUserErrorMessage("Authentication failed. Please check your credentials and try again.")
      } else {
        PhotoSyncApp.logUserErrorMessage(statusText)
      }
      listener?.onAuthorizeFailure(statusCode, statusText)
    }

    override fun onResponse(call: Call, response: Response) {
      if (!response.isSuccessful) {
        val statusText = response.message
        response.close()
        onFailure(response.code, statusText)
      } else {
        try {
          val responseBody = response.body!!.string()
          val jsonObject = JSONObject(responseBody)
          response.close()
          // Only a reply whose "error" member is JSON null, whose string form is "null", goes on
          // to read "result". Any other value of that member counts as a failure.
          if (jsonObject.optString("error") != "null") {
            val statusText = response.message
            onFailure(response.code, statusText)
          } else {
            val authToken = jsonObject.getString("result")
            if (authToken != "null") {
              // Milliseconds since the epoch at the moment of success. performActionWithAuthToken
              // later compares the current time with the value stored under
              // PREFERENCE_AUTHTOKEN_TIMESTAMP.
              val authTokenTimestamp = Date().time

              listener?.onAuthorizeSuccess(authToken, authTokenTimestamp)
            } else {
              // This path bypasses onFailure, so nothing is written to the user error log.
              listener?.onAuthorizeFailure(-1, "Invalid credentials")
            }
          }
        } catch (e: JSONException) {
          onFailure(-1, "Authentication failed")
        }
      }
    }
  }

  /**
   * Gate for token-based actions. With a fresh token, the action's execute runs at once on the
   * calling thread; otherwise the action is wrapped in ZenfolioPerformActionListener and waits for
   * the asynchronous login.
   */
  private fun performActionWithAuthToken(listener: PerformActionWithAccessTokenListener) {
    // 23 h × 3,600 s × 1,000 ms = 82,800,000 ms. The check is strict, so a token stamped at t is
    // still reused at exactly t + 82,800,000 and refreshed at t + 82,800,001.
    val tokenLifetime = 82800000L

    val now = Date()
    val nowtime = now.time
    val tokenTimestamp = getLongPreference(PREFERENCE_AUTHTOKEN_TIMESTAMP)

    // Log in again once the stored token is older than 23 hours
    if (nowtime - tokenTimestamp > tokenLifetime) {
      val challengeListener = ZenfolioPerformActionListener(listener, this)
      // relogin = true makes LoginAuthenticationListener skip loading the profile, so a silent re-login only
      // refreshes the token and does not redo account setup.
      login(savedLogin, savedPassword, challengeListener, true)
    } else {
      listener.execute(authToken, null)
    }
  }

  /**
   * These wrappers only choose the action object; the work runs once performActionWithAuthToken
   * supplies a token.
   */
  fun loadPrivateProfile(listener: PrivateProfileListener?) {
    performActionWithAuthToken(LoadPrivateProfileAction(listener, this))
  }

  fun rootFolder(listener: RootDirectoryListener?) {
    performActionWithAuthToken(ZenfolioRootFolderListener(listener, this))
  }

  fun loadDirectories(localpath: String?, listener: LoadDirectoryListener?) {
    performActionWithAuthToken(LoadDirectoriesAction(listener, this, localpath))
  }

  @Throws(RemoteDirectoryLoadException::class)
  fun loadDirectory(localpath: String?): ArrayList<RemoteFile> {
    val client = newClient()

    val request: JSONObject = JSONObject()
    var alsoAddRaws = false
    try {
      val params = JSONArray()
      if (localpath == null || localpath.isEmpty() || localpath == "/") {
        request.put("method", "LoadGroupHierarchy")
        params.put(displayName)
        request.put("params", params)
        request.put("id", requestId)
      } else {
        if (localpath.startsWith("G:")) {
          alsoAddRaws = true
          // Strips the "G:" prefix: "G:12345" becomes "12345", which is sent as 12345L.
          val photoSetId = localpath.substring(2)
          request.put("method", "LoadPhotoSet")
          params.put(photoSetId.toLong())

          params.put("Full")
          params.put(true)

          request.put("params", params)
          request.put("id", requestId)
        } else {
          request.put("method", "LoadGroup")
          params.put(localpath.toLong())

          params.put("Full")
          params.put(true)

          request.put("params", params)
          request.put("id", requestId)
        }
      }
    } catch (e: JSONException) {
      // If building the request failed, raw files are not fetched afterwards.
      alsoAddRaws = false
    }

    val jsonBody = request.toString()

    val body = jsonBody.toRequestBody("application/json".toMediaType())

    val requestBuilder = Request.Builder().header("User-Agent", PhotoSyncApp.appUserAgentString)
    val zfUserAgent = String.format(Locale.getDefault(), "%1\$s %2\$s", "PhotoSync", PhotoSyncApp.appVersionString)
    val httpRequest = requestBuilder.header("X-Zenfolio-User-Agent", zfUserAgent).header("X-Zenfolio-Token", authToken).url(SERVICE_SCOPE).post(body).build()

    val files = ArrayList<RemoteFile>()

    try {
      val response = client.newCall(httpRequest).execute()

      if (!response.isSuccessful) {
        val statusCode = response.code.toString()
        val statusText = response.message
        response.close()
        throw RemoteDirectoryLoadException(statusCode, statusText)
      } else {
        try {
          val responseBody = response.body!!.string()
          val jsonObject = JSONObject(responseBody)
          response.close()
          // Same JSON-null rule as in AuthenticateCallback. The HTTP code here is typically a 2xx,
          // since non-2xx replies were already rejected above.
          if (jsonObject.optString("error") != "null") {
            val statusCode = response.code.toString()
            val statusText = response.message
            throw RemoteDirectoryLoadException(statusCode, statusText)
          } else {
            val result = jsonObject.optJSONObject("result")
            if (result != null) {
              var elements = result.optJSONArray("Elements")
              // Photo sets list their entries under "Photos"; groups and the hierarchy list them
              // under "Elements".
              if (localpath != null && localpath.startsWith("G:")) {
                elements = result.optJSONArray("Photos")
              }
              // A missing array gives a count of 0, so the listing is empty rather than failing.
              val count = elements?.length() ?: 0
              for (i in 0 until count) {
                val elem = elements.optJSONObject(i)
                val id = "Zenfolio-" + displayName
                // Every entry is tagged with the title of the container being listed, not its own
                // title.
                val title = result.optString("Title", "")
                val zfFile = ZenfolioFile(elem, id, title)
                files.add(zfFile)
              }
            }
            // Raw files are appended after the regular entries. A RemoteDirectoryLoadException
            // while loading them is dropped, so the main listing is still returned.
            if (alsoAddRaws) {
              try {
                val rawFiles = loadRawFiles(localpath!!.substring(2))
                for (f in rawFiles) {
                  files.add(f as ZenfolioFile)
                }
              } catch (rup: RemoteDirectoryLoadException) {
              }
            }
          }
        } catch (e: JSONException) {
          val statusCode = response.code.toString()
          val statusText = PhotoSyncApp.getExceptionMessage(e, "")
          throw RemoteDirectoryLoadException(statusCode, statusText)
        }
      }
    } catch (e1: IOException) {
      val statusText = PhotoSyncApp.getExceptionMessage(e1, "")
      throw RemoteDirectoryLoadException("-1", statusText)
    }

    // Reached only on success, because every failure above throws first. It replaces the shared
    // current-folder content with this listing.
    RemoteFileHelper.currentFolderContent.clear()
    RemoteFileHelper.currentFolderContent.addAll(files)

    return files
  }

  interface LoadDirectoryListener {
    fun onLoadDirectorySuccess(files: ArrayList<ZenfolioFile>)
    fun onLoadDirectoryFailure(statusCode: Int, statusText: String)
  }

  fun fileListForGallery(localpath: String, listener: LoadDirectoryListener?) {
    performActionWithAuthToken(ZenfolioGalleryAction(listener, this, localpath))
  }

  @Throws(RemoteDirectoryLoadException::class)
  fun loadRawFiles(galleryId: String): ArrayList<RemoteFile> {
    var files = ArrayList<RemoteFile>()

    val client = newClient()

    val request: JSONObject = JSONObject()

    try {
      val params = JSONArray()
      request.put("method", "LoadGalleryFiles")
      // A non-numeric gallery id throws NumberFormatException here; the JSONException catch does
      // not cover it.
      params.put(galleryId.toLong())
      params.put(0)
      val fileCount = 9999
      params.put(fileCount)
      request.put("params", params)
      request.put("id", requestId)
    } catch (e: JSONException) {
    }

    val jsonBody = request.toString()

    val body = jsonBody.toRequestBody("application/json".toMediaType())

    val requestBuilder = Request.Builder().header("User-Agent", PhotoSyncApp.appUserAgentString)
    val zfUserAgent = String.format(Locale.getDefault(), "%1\$s %2\$s", "PhotoSync", PhotoSyncApp.appVersionString)
    val httpRequest = requestBuilder.header("X-Zenfolio-User-Agent", zfUserAgent).header("X-Zenfolio-Token", authToken).url(SERVICE_SCOPE).post(body).build()

    try {
      val response = client.newCall(httpRequest).execute()

      if (!response.isSuccessful) {
        val statusCode = response.code.toString()
        val statusText = response.message
        response.close()
        throw RemoteDirectoryLoadException(statusCode, statusText)
      } else {
        try {
          val responseBody = response.body!!.string()
          val jsonObject = JSONObject(responseBody)
          response.close()
          if (jsonObject.optString("error") != "null") {
            val statusCode = response.code.toString()
            val statusText = response.message
            throw RemoteDirectoryLoadException(statusCode, statusText)
          } else {
            val jsonArray = jsonObject.optJSONArray("result")
            if (jsonArray != null) {
              val size = jsonArray.length()

              for (i in 0 until size) {
                val elem = jsonArray.optJSONObject(i)
                val id = "Zenfolio-" + displayName
                val zfFile = ZenfolioFile(elem, id, "")
                if (zfFile.isImage()) {
                  files.add(zfFile)
                }
              }
            }
          }
        } catch (e: JSONException) {
          val statusCode = response.code.toString()
          val statusText = PhotoSyncApp.getExceptionMessage(e, "")
          throw RemoteDirectoryLoadException(statusCode, statusText)
        }
      }
    } catch (e1: IOException) {
      val statusText = PhotoSyncApp.getExceptionMessage(e1, "")
      throw RemoteDirectoryLoadException("-1", statusText)
    }

    return files
  }

  interface UploadURLListener {
    fun onUploadURLSuccess(json: JSONObject)
    fun onUploadURLFailure(statusCode: Int, statusText: String)
  }

  /**
   * Fetches the upload URLs for a gallery through ZenfolioRESTClient's token gate; the result
   * reaches the listener as raw JSON.
   */
  fun uploadURLsForGallery(localpath: String, listener: UploadURLListener?) {
    performActionWithAuthToken(UploadURLsForGalleryAccessTokenListener(listener, this, localpath))
  }

  interface FilenameCheckListener {
    fun onFilenameCheckSuccess(result: JSONObject)
    fun onFilenameCheckFailure()
  }

  interface CreateFolderListener {
    fun onCreateFolderSuccess(folderId: String)
    fun onCreateFolderFailure(statusCode: Int, statusText: String)
  }

  fun createFolder(parent: String?, name: String?, type: Int, isPublic: Boolean, listener: CreateFolderListener?) {
    performActionWithAuthToken(CreateFolderAction(listener, this, parent, type, name))
  }

  /**
   * Token-gated metadata update for one photo; every field is passed on to
   * UpdatePhotoAccessTokenListener unchanged.
   */
  fun updatePhoto(photoId: Long, title: String?, caption: String?, keywords: ArrayList<String>?, categories: ArrayList<String>?, copyright: String?, filename: String?, listener: UpdatePhotoListener?) {
    performActionWithAuthToken(UpdatePhotoAccessTokenListener(listener, this, photoId, title, caption, keywords, categories, copyright, filename))
  }

  interface RenameFileListener {
    fun onRenameFileSuccess()
    fun onRenameFileFailure(statusCode: Int, statusText: String)
  }

  interface UpdatePhotoListener {
    fun onUpdatePhotoSuccess()
    fun onUpdatePhotoFailure(statusCode: Int, statusText: String)
  }

  //region Download methods

  override fun readChunk(file: RemoteFile, b: ByteArray, position: Long, off: Int, len: Int): Int {
    // Downloads the byte range [position, position + len) into a temporary file, then copies it
    // into b. It returns the number of bytes copied, or 0.
    val temporaryFile = TemporaryDataManager.getTemporaryFile(".tmp")

    // This blocks the calling thread until either download callback fires. An interrupt ends the
    // wait early, and 0 is returned.
    val latch = CountDownLatch(1)

    // No task is passed, so this download cannot be stopped by task cancellation.
    downloadZenfolioFileToTempfile(file, temporaryFile!!, object : DownloadFileListener {
      override fun onFileDownloadSuccess(f: RemoteFile, httpstatuscode: Int, httpstatustext: String) {

        latch.countDown()
      }

      override fun onFileDownloadFailure(f: RemoteFile, httpstatuscode: Int, httpstatustext: String) {

        latch.countDown()
      }

      override fun onFileDownloadProgress(f: RemoteFile, downloaded: Long, total: Long) {

      }
    }, null, position, len.toLong())

    try {
      latch.await()
    } catch (ignored: InterruptedException) {
      Thread.currentThread().interrupt()
      temporaryFile.delete()
      return 0
    }

    // Copy the downloaded chunk into the buffer if it fits
    val temporaryFileBytes = temporaryFile.readBytes()

    // If the chunk does not fit in b from off, nothing is copied and 0 is returned. The copy
    // starts at index off of b.
    if (temporaryFileBytes.size <= b.size - off) {
      // Example: b.size 8192 with off 4096 leaves room for 4096 bytes. A 4096-byte chunk is copied
      // and 4096 is returned; a 4097-byte chunk is skipped and 0 is returned.
      temporaryFileBytes.copyInto(b, off, 0, temporaryFileBytes.size)
    }

    temporaryFile.delete()

    return if (temporaryFileBytes.size <= b.size - off) {
      temporaryFileBytes.size
    } else {
      0
    }
  }

  /**
   * Blocking thumbnail fetch. It returns a stream over the temporary file only when that file is
   * non-empty, and null when no temporary file could be made or nothing was written.
   */
  override fun asThumbnailInputStream(file: RemoteFile, size: Size): InputStream? {
    val latch = CountDownLatch(1)

    val temp = TemporaryDataManager.getTemporaryFile(".jpg")

    return if (temp != null) {
      thumbnailForFile(file, temp, object : ThumbnailFileListener {
        override fun onThumbnailSuccess(thumb: File) {

          latch.countDown()
        }

        override fun onThumbnailFailure(httpstatuscode: Int, httpstatustext: String) {

          latch.countDown()
        }
      }, null)

      try {
        // Unlike readChunk, an interrupt here is caught without restoring the interrupt status,
        // and the method goes on to check the file anyway.
        latch.await()
      } catch (ignored: InterruptedException) {
      }

      if (temp.length() > 0) {
        TemporaryFileInputStream(temp)
      } else {
        null
      }
    } else {
      null
    }
  }

  /**
   * A task that is already cancelled fails at once with -1 "Canceled" and sends no request;
   * otherwise the fetch goes through the token gate.
   */
  private fun thumbnailForFile(remoteFile: RemoteFile, targetFile: File?, listener: ThumbnailFileListener?, task: CoroutinesAsyncTask<*, *, *>?) {
    if (task != null && task.isCancelled) {
      listener?.onThumbnailFailure(-1, "Canceled")
      return
    }

    performActionWithAuthToken(ThumbnailForFileAccessTokenListener(listener, remoteFile, targetFile, this, task))
  }

  /**
   * Blocking wrapper that decodes the fetched thumbnail into a Bitmap. The temporary file is
   * deleted only after a successful decode. A decode exception sets thumbnailCreationState to 2,
   * and a missing file sets it to 3.
   */
  override fun readExifThumbnail(remoteFile: RemoteFile, task: CoroutinesAsyncTask<*, *, *>?): Bitmap? {
    if (task != null && task.isCancelled) {
      return null
    }

    val temporaryFile = TemporaryDataManager.getTemporaryFile(".tmp")

    val latch = CountDownLatch(1)

    thumbnailForFile(remoteFile, temporaryFile, object : ThumbnailFileListener {
      override fun onThumbnailSuccess(thumb: File) {

        latch.countDown()
      }

      override fun onThumbnailFailure(httpstatuscode: Int, httpstatustext: String) {

        latch.countDown()
      }
    }, task)

    try {
      latch.await()
    } catch (ignored: InterruptedException) {
    }

    return if (temporaryFile != null) {
      if (temporaryFile.exists()) {
        try {
          val thumbnailBitmap = BitmapUtil.decodeFile(temporaryFile, 500, false)
          temporaryFile.delete()
          thumbnailBitmap
        } catch (e: Exception) {
          remoteFile.thumbnailCreationState = 2
          null
        }
      } else {
        remoteFile.thumbnailCreationState = 3
        null
      }
    } else {
      remoteFile.thumbnailCreationState = 3
      null
    }
  }

  override fun createFullScreenPreview(remoteFile: RemoteFile, listener: CreateFullScreenPreviewListener?, task: CoroutinesAsyncTask<*, *, *>?) {

    // If no temporary file can be made, the method returns without calling the listener at all.
    val temporaryFile = TemporaryDataManager.getTemporaryFile(".tmp")

    if (temporaryFile != null) {

      downloadRemoteFileToTempfile(remoteFile, temporaryFile, object : DownloadFileListener {
        override fun onFileDownloadSuccess(f: RemoteFile, httpstatuscode: Int, httpstatustext: String) {
          // The file is processed before the listener is told. The listener then receives 0 and
          // "success", whatever status the download itself reported.
          this@ZenfolioRESTClient.processFileForFullScreenPreview(remoteFile, temporaryFile)
          listener?.onFileDownloadSuccess(remoteFile, 0, "success")
        }

        override fun onFileDownloadFailure(f: RemoteFile, httpstatuscode: Int, httpstatustext: String) {

          listener?.onFileDownloadFailure(f, httpstatuscode, httpstatustext)
        }

        override fun onFileDownloadProgress(f: RemoteFile, downloaded: Long, total: Long) {

          listener?.onFileDownloadProgress(f, downloaded, total)
        }
      }, task)
    }
  }

  /**
   * offset and length default to 0, which downloadRemoteFileToTempfile relies on for a whole-file
   * download; readChunk passes an actual range. Note that the action takes length before offset.
   */
  private fun downloadZenfolioFileToTempfile(remoteFile: RemoteFile, tempfile: File, listener: DownloadFileListener?, task: CoroutinesAsyncTask<*, *, *>?, offset: Long = 0, length: Long = 0) {
    if (task != null && task.isCancelled) {
      listener?.onFileDownloadFailure(remoteFile, -1, "Canceled")
      return
    }

    performActionWithAuthToken(ZenfolioDownloadAction(listener, remoteFile, this, length, offset, tempfile, task))
  }

  override fun progressiveImageDownload(file: RemoteFile, loadLimit: Long, task: CoroutinesAsyncTask<*, *, *>?, listener: ProgressiveImageDownloadListener) {

  }

  override fun downloadRemoteFileToTempfile(remoteFile: RemoteFile, tempfile: File, listener: DownloadFileListener?, task: CoroutinesAsyncTask<*, *, *>?) {
    downloadZenfolioFileToTempfile(remoteFile, tempfile, listener, task)
  }

  //endregion

  //region Delete methods

  internal fun deleteRemoteFileWithId(imageId: String?, type: Int, listener: DeleteFileListener?) {
    performActionWithAuthToken(DeleteRemoteFileAction(listener, this, type, imageId))
  }

  /**
   * The cast throws ClassCastException for any RemoteFile that is not a ZenfolioFile. The file's
   * fullpath is used as the id to delete.
   */
  override fun deleteRemoteFile(file: RemoteFile, listener: DeleteFileListener?) {
    val zfFile = file as ZenfolioFile
    deleteRemoteFileWithId(file.fullpath, zfFile.fileType, listener)
  }

  //endregion

  override fun findFile(fileName: String, path: String, listener: FindFileListener) {
    if (foundFile != null) {
      if (foundFile!!.filename!!.equals(fileName)) {
        listener.onFindFileSuccess(foundFile!!)
        return
      }
    }

    // When the cached file does not match, the gallery at path is listed and the search is left to
    // ZenfolioFindFileListener.
    val directoryListener = ZenfolioFindFileListener(fileName, this, listener)

    fileListForGallery(path, directoryListener)
  }

  /**
   * Returns immediately; the gallery listing is started on networkScope and the result reaches
   * listener through ZenfolioFileInfoListener.
   */
  override fun fileInfo(fileName: String, path: String, listener: FileInfoListener) {
    val gs = networkScope
    gs.launch{
      val directoryListener = ZenfolioFileInfoListener(fileName, listener)

      fileListForGallery(path, directoryListener)
    }
  }

  /**
   * Clears the cancel flag, shows the "preparing" message and, on networkScope, requests the
   * gallery's upload URLs; ZenfolioRESTClientUploadUrlListener carries the upload on from there. A
   * null filename or a missing configuration fails at once with -1.
   */
  fun uploadFileToFolder(mediaFile: MediaFile, fn: String?, localpath: String, folders: ArrayList<String>?, creationDate: Date, caption: String?, listener: UploadFileListener?, changeListener: ProgressRequestEntity.UploadListener?, sendListener: SendListener?) {

    val filename = fn
    val serviceConfiguration = this.serviceConfiguration
    _canceledUpload = false

    if (filename != null && serviceConfiguration != null) {
      sendListener?.onShowAdditionalInformation(PhotoSyncApp.getAppContext().getResources().getString(R.string.preparing_sync))
      val gs = networkScope
      gs.launch{
        val uploadUrlListener = ZenfolioRESTClientUploadUrlListener(serviceConfiguration, sendListener, this@ZenfolioRESTClient, localpath, filename, mediaFile, listener, creationDate, caption, changeListener)

        uploadURLsForGallery(localpath, uploadUrlListener)
      }
    } else {
      listener?.onFileUploadFailure(mediaFile, -1, "No file name")
    }
  }

  /**
   * Second upload stage: takes the upload URLs already fetched for the gallery and runs the upload
   * through the token gate.
   */
  internal fun uploadFileWithNameToFolder(mediaFile: MediaFile, fn: String, localpath: String?, urls: JSONObject, creationDate: Date, caption: String?, listener: UploadFileListener?, changeListener: ProgressRequestEntity.UploadListener?, sendListener: SendListener?) {
    performActionWithAuthToken(ZenfolioRESTClientPerformActionListener(listener, mediaFile, this, sendListener, urls, fn, creationDate, changeListener, caption))
  }

  override fun cancel() {

    // Runs on a new thread, so cancel() returns before the call is cancelled and before the flag
    // is set.
    val cancel = Thread { uploadCall?.cancel(); _canceledUpload = true }
    cancel.start()
  }

  override fun disconnect() {

  }

  fun logout() {

  }

  companion object {

    /**
     * JSON-RPC endpoint that every request built here is POSTed to.
     */
    internal val SERVICE_SCOPE = "https://api.zenfolio.com/api/1.8/zfapi.asmx"
    internal val TAG = "ZenfolioRESTClient"
    val PREFERENCE_AUTHTOKEN = "pref-authtoken"
    val PREFERENCE_AUTHTOKEN_TIMESTAMP = "pref-authtoken-timestamp"
    val PREFERENCE_FILESIZE_LIMIT = "pref-filesize-limit"
    val PREFERENCE_MAX_VIDEO_DURATION = "pref-video-duration"
    val PREFERENCE_MAX_PHOTO_SIZE = "pref-photo-size"
    val PREFERENCE_MAX_VIDEO_SIZE = "pref-video-size"
    val PREFERENCE_RAW_STORAGE = "pref-raw"
    val PREFERENCE_ROOT_DIRECTORY = "pref-root"
    val PREFERENCE_RAW_STORAGE_URL = "pref-raw-url"
    val PREFERENCE_CAPTION_TARGET = "pref-caption-target"
    /**
     * Shared client returned by getInstance.
     */
    private var _client: ZenfolioRESTClient? = null

    @JvmStatic
    fun getInstance(settings: ServiceConfiguration?): ZenfolioRESTClient {
      if (_client == null) {
        if (settings != null) {
          _client = ZenfolioRESTClient(settings)
        } else {
          _client = ZenfolioRESTClient()
        }
      } else {
        if (settings != null) {
          _client?.initWithSettings(settings)
        }
      }

      return _client!!
    }

    /**
     * Writes two lowercase hex digits and a space for each byte, treating bytes as unsigned:
     * [0x0A, -1] gives "0a ff ", trailing space included.
     */
    fun byteArrayToHex(a: ByteArray): String {
      val sb = StringBuilder(a.size * 2)
      for (b in a) {
        sb.append(String.format("%02x ", b))
      }
      return sb.toString()
    }

  }

}
