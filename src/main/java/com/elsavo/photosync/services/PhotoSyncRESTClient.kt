package com.elsavo.photosync.services

import android.util.Base64

import com.elsavo.httptools.asRequestBody
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.inapp.maintenance.TrialActivationListener
import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.widgets.DirEntry
import com.elsavo.photosync.zeroconf.ServiceRecord

import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.apache.log4j.Logger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object PhotoSyncRESTClient {
    val TAG = "PhotoSyncRESTClient"

    /**
     * Only the listener-only isAlive reads this; the other requests use urlScheme, urlHost and
     * urlPort instead.
     */
    private var baseUrl: String? = null

    /**
     * Holds only the most recently enqueued call, so cancel() reaches that call and none before
     * it.
     */
    private var restCall: Call? = null
    private var urlScheme = "http"
    private var urlHost = "127.0.0.1"
    private var urlPort = 9000

    fun setBaseURL(url: String) {
        val httpUrl = url.toHttpUrlOrNull()

        httpUrl?.let {
            urlScheme = it.scheme
            urlHost = it.host
            if (it.port > 0) {
                urlPort = it.port
            }
        }

        baseUrl = url
        if (!baseUrl!!.endsWith("/")) {
            baseUrl = "%1\$s/".format(baseUrl)
        }
        Logger.getLogger(TAG).debug("Transfer to URL $baseUrl")
    }

    fun cancel() {
        restCall?.cancel()
    }

    /**
     * Short two-second timeouts for control and listing calls. A new client is built for each
     * request.
     */
    private fun newClient(): OkHttpClient {
        return OkHttpClient.Builder()
            .connectTimeout(2, TimeUnit.SECONDS)
            .writeTimeout(2, TimeUnit.SECONDS)
            .readTimeout(2, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }

    /**
     * Timeouts of 120 seconds, used only by sendFile, so that large uploads are not cut off.
     */
    private fun transferClient(): OkHttpClient {
        return OkHttpClient.Builder()
            .connectTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }

    /**
     * Targets the stored scheme, host and port. methodName becomes a single path segment, which
     * OkHttp percent-encodes.
     */
    private fun get(
        methodName: String,
        headers: Map<String, String?>,
        bodyText: String?,
        callback: Callback
    ) {
        val client = newClient()

        val httpUrl = HttpUrl.Builder()
            .scheme(urlScheme)
            .host(urlHost)
            .port(urlPort)
            .addPathSegment(methodName)

        val requestB = Request.Builder()
            .url(httpUrl.build().toUrl())
            .get()


        // Headers whose value is null are skipped rather than sent empty.
        for (key in headers.keys) {
            headers[key]?.let {
                requestB.addHeader(key, it)
            }
        }

        val request = requestB.build()

        val call = client.newCall(request)
        call.enqueue(callback)

        restCall = call
    }

    private fun get(
        baseUrl: String,
        methodName: String,
        headers: Map<String, String?>,
        bodyText: String?,
        callback: Callback
    ) {
        val url = baseUrl.toHttpUrlOrNull()

        url?.let {
            val client = newClient()

            val httpUrl = HttpUrl.Builder()
                .scheme(it.scheme)
                .host(it.host)
                .port(it.port)
                .addPathSegment(methodName)

            val requestB = Request.Builder()
                .url(httpUrl.build().toUrl())
                .get()


            for (key in headers.keys) {
                headers[key]?.let {
                    requestB.addHeader(key, it)
                }
            }
            val request = requestB.build()

            val call = client.newCall(request)
            call.enqueue(callback)

            restCall = call
        }
    }

    /**
     * Builds the URL like the baseUrl-taking get, but sends bodyText as the body with the given
     * media type. An unparseable baseUrl likewise sends nothing.
     */
    private fun post(
        baseUrl: String,
        methodName: String,
        headers: Map<String, String?>,
        mimetype: String,
        bodyText: String,
        callback: Callback
    ) {
        val url = baseUrl.toHttpUrlOrNull()

        url?.let {
            val client = newClient()

            val body = bodyText.toRequestBody(mimetype.toMediaType())

            val httpUrl = HttpUrl.Builder()
                .scheme(it.scheme)
                .host(it.host)
                .port(it.port)
                .addPathSegment(methodName)

            val requestB = Request.Builder()
                .url(httpUrl.build().toUrl())
                .post(body)


            for (key in headers.keys) {
                headers[key]?.let {
                    requestB.addHeader(key, it)
                }
            }
            val request = requestB.build()

            val call = client.newCall(request)
            call.enqueue(callback)

            restCall = call
        }
    }

    /**
     * Uploads a media file to the stored peer address. The file path is URL-encoded into one
     * encoded segment, so "DCIM/a b.jpg" becomes the single segment "DCIM%2Fa+b.jpg" and not two
     * path levels.
     */
    fun put(
        client: OkHttpClient,
        url: String,
        headers: Map<String, String?>,
        mimetype: String,
        mediaFile: MediaFile,
        progressListener: RequestProgressListener?,
        callback: Callback,
        sendListener: SendListener?
    ) {
        sendListener?.onShowAdditionalInformation(PhotoSyncApp.getString(R.string.accessing_transfer_file))
        // PutRbFunction wraps progressListener so that upload progress can be reported while the
        // body is written.
        val body = mediaFile.asRequestBody(PutRbFunction(progressListener))
        var httpUrl: HttpUrl.Builder
        try {
            httpUrl = HttpUrl.Builder()
                .scheme(urlScheme)
                .host(urlHost)
                .port(urlPort)
                .addEncodedPathSegment(URLEncoder.encode(url, "UTF-8"))
        } catch (e: UnsupportedEncodingException) {
            // Used only if UTF-8 is unsupported; the request then goes to the "unknown" path.
            httpUrl = HttpUrl.Builder()
                .scheme(urlScheme)
                .host(urlHost)
                .port(urlPort)
                .addPathSegment("unknown")
        }

        val requestB = Request.Builder()
            .url(httpUrl.build().toUrl())
            .put(body)


        for (key in headers.keys) {
            headers[key]?.let {
                requestB.addHeader(key, it)
            }
        }

        val request = requestB.build()

        val call = client.newCall(request)
        // The status message is hidden before the enqueue, so it spans only the time spent
        // preparing the body and request, not the upload itself.
        sendListener?.onHideAdditionalInformation()
        call.enqueue(callback)

        restCall = call
    }

    /**
     * Sends a text body by PUT to the stored peer address, with methodName URL-encoded into one
     * segment.
     */
    private fun put(
        client: OkHttpClient,
        methodName: String,
        headers: Map<String, String?>,
        mimetype: String,
        bodyText: String,
        callback: Callback
    ) {
        val body = bodyText.toRequestBody(mimetype.toMediaType())

        var httpUrl: HttpUrl.Builder
        try {
            httpUrl = HttpUrl.Builder()
                .scheme(urlScheme)
                .host(urlHost)
                .port(urlPort)
                .addEncodedPathSegment(URLEncoder.encode(methodName, "UTF-8"))
        }catch (e:UnsupportedEncodingException) {
            httpUrl = HttpUrl.Builder()
                .scheme(urlScheme)
                .host(urlHost)
                .port(urlPort)
                .addPathSegment("unknown")
        }

        val requestB = Request.Builder()
            .url(httpUrl.build().toUrl())
            .put(body)


        for (key in headers.keys) {
            headers[key]?.let {
                requestB.addHeader(key, it)
            }
        }
        val request = requestB.build()

        val call = client.newCall(request)
        call.enqueue(callback)

        restCall = call
    }

    fun sendFile(
        url: String,
        headers: Map<String, String?>,
        mimetype: String,
        mediaFile: MediaFile,
        progressListener: RequestProgressListener?,
        callback: Callback,
        sendListener: SendListener?
    ) {
        // Uses the 120-second client because file uploads can take far longer than control calls.
        put(transferClient(), url, headers, mimetype, mediaFile, progressListener, callback, sendListener)
    }

    fun startTransfer(headers: Map<String, String?>, bodyText: String, callback: Callback) {
        // A PUT to "startTransfer" on the stored peer with a two-second client; stopTransfer is
        // the same with "stopTransfer".
        put(newClient(), "startTransfer", headers, "text/html", bodyText, callback)
    }

    fun stopTransfer(headers: Map<String, String?>, bodyText: String, callback: Callback) {
        put(newClient(), "stopTransfer", headers, "text/html", bodyText, callback)
    }


    /**
     * Checks a discovered service by sending GET /alive to the first entry of the record's address
     * list, which is used as a base URL.
     */
    fun isAlive(listener: PhotoSyncServiceRecordIsAliveListener?, record: ServiceRecord) {
        val callback = IsAliveCallback(listener, record)

        val hostPortAddress = record.portAndIPAddress[0]

        // A null or empty address reports "no host" at once, without any network call.
        if (hostPortAddress != null && hostPortAddress.isNotEmpty()) {
            this@PhotoSyncRESTClient.get(hostPortAddress, "alive", HashMap(), "", callback)
        } else {
            listener?.onFailure(record, "no host")
        }
    }

    fun isAlive(listener: PhotoSyncRESTClientIsAliveListener?, baseUrl: String) {
        val callback = BaseUrlIsAliveCallback(listener)

        this@PhotoSyncRESTClient.get(
            baseUrl,
            "alive",
            HashMap(),
            "",
            callback
        )
    }

    /**
     * Asks the license server to activate a trial for sku. The outcome reaches the listener as
     * success or failure with a message.
     */
    fun activateTrial(sku: String?, listener: TrialActivationListener?) {
        val callback = object : Callback {

            override fun onFailure(call: Call, e: IOException) {
                listener?.onTrialActivationFailure(PhotoSyncApp.getExceptionMessage(e, "Error: "))
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                // A non-2xx status fails with the HTTP status message.
                if (!response.isSuccessful) {
                    listener?.onTrialActivationFailure(response.message)
                } else {
                    try {
                        // A missing body returns without telling the listener.
                        val responseString = response.body?.string() ?: return
                        response.close()
                        val json = JSONObject(responseString)
                        if (json.has("error") && json.getString("error").isNotEmpty()) {
                            val code = json.optInt("code", 0)
                            // Code 11 still records the trial from the "found" object before
                            // reporting that a trial was already requested. If "found" is absent,
                            // the JSONException below turns this into a failure.
                            if (code == 11) {
                                PhotoSyncPrefs.addTrial(json.getJSONObject("found").optString("sku", ""), json.getJSONObject("found").optLong("trialdate", 0))
                                listener?.onTrialActivationFailure(PhotoSyncApp.getAppContext().resources.getString(R.string.trial_already_requested))
                            } else {
                                listener?.onTrialActivationFailure(json.getString("error"))
                            }
                        } else if (json.has("found")) {
                            PhotoSyncPrefs.addTrial(json.getJSONObject("found").optString("sku", ""), json.getJSONObject("found").optLong("trialdate", 0))
                            listener?.onTrialActivationSuccess()
                        }
                    } catch (e: JSONException) {
                        listener?.onTrialActivationFailure(PhotoSyncApp.getExceptionMessage(e, "Error: "))
                    }
                }
            }
        }

        val headers = HashMap<String, String?>()
        val json = JSONObject()
        try {
            json.put("function", "activate")
            json.put("uuid", PhotoSyncPrefs.getUUID().toString())
            // A null sku removes the key, so the body then holds only "function" and "uuid".
            json.put("sku", sku)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        val json_string = json.toString()

        // Only the scheme, host and port of this URL are used, and lichk.php is appended as the
        // path.
        this.post("https://www.license-check.example/", "lichk.php", headers, "text/plain", json_string, callback)

    }

    /**
     * Sends the same kind of JSON request as activateTrial, with "function" set to "remove".
     * RemoveTrialCallback handles the reply.
     */
    fun removeTrial(sku: String?, listener: TrialActivationListener?) {
        val callback = RemoveTrialCallback(listener)

        val json = JSONObject()
        try {
            json.put("function", "remove")
            json.put("uuid", PhotoSyncPrefs.getUUID().toString())
            json.put("sku", sku)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        val headers = HashMap<String, String?>()
        val json_string = json.toString()

        this.post("https://www.license-check.example/", "lichk.php", headers, "text/plain", json_string, callback)
    }

    /**
     * Sends "function": "check" with the device UUID and no sku. QueryTrialsCallback reports the
     * reply to the listener.
     */
    fun queryTrials(listener: PhotoSyncRESTClientJSONListener?) {
        val callback = QueryTrialsCallback(listener)

        val json = JSONObject()
        try {
            json.put("function", "check")
            json.put("uuid", PhotoSyncPrefs.getUUID().toString())
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        val headers = HashMap<String, String?>()
        val json_string = json.toString()

        this.post("https://www.license-check.example/", "lichk.php", headers, "text/plain", json_string, callback)
    }

    fun isAlive(listener: PhotoSyncRESTClientIsAliveListener?) {
        // Does nothing, and never calls the listener, until setBaseURL has been called.
        baseUrl?.let {
            this.isAlive(listener, it)
        }
    }

    /**
     * Sends a GET to "createAlbum". createPhotosFolder differs only in using
     * "createFolderWithMetadata".
     */
    fun createPhotosAlbum(
        title: String,
        folderIds: String?,
        listener: PhotoSyncRESTClientCreateAlbumListener?
    ) {
        this.createPhotosCollection(title, folderIds, "createAlbum", listener)
    }

    fun createPhotosFolder(
        title: String,
        folderIds: String?,
        listener: PhotoSyncRESTClientCreateAlbumListener?
    ) {
        this.createPhotosCollection(title, folderIds, "createFolderWithMetadata", listener)
    }

    /**
     * Sends the request as collection type "folder". createPhotokitAlbum sends "album" instead.
     */
    fun createPhotokitFolder(
        title: String,
        parent: String?,
        listener: PhotoSyncRESTClientCreateAlbumListener?
    ) {
        this.createPhotokitCollection(title, parent, "folder", listener)
    }

    fun createPhotokitAlbum(
        title: String,
        parent: String?,
        listener: PhotoSyncRESTClientCreateAlbumListener?
    ) {
        this.createPhotokitCollection(title, parent, "album", listener)
    }

    /**
     * Creates a collection by a PUT to "createCollection" on the stored peer. Title, type and
     * parent travel as Base64 headers; NO_WRAP keeps each value on one line, as a header needs.
     * For example, the title "Trip" is sent as "VHJpcA==".
     */
    private fun createPhotokitCollection(
        collectionName: String,
        parentCollection: String?,
        collectionType: String,
        listener: PhotoSyncRESTClientCreateAlbumListener?
    ) {
        val callback = CreatePhotokitCollectionCallback(listener)

        val headers = HashMap<String, String?>()

        headers["X-CollectionTitle"] = Base64.encodeToString(collectionName.toByteArray(), Base64.NO_WRAP)
        headers["X-CollectionType"] = Base64.encodeToString(collectionType.toByteArray(), Base64.NO_WRAP)
        // A null or empty parent omits the header.
        if (parentCollection != null && parentCollection.isNotEmpty()) {
            headers["X-ParentCollectionId"] = Base64.encodeToString(parentCollection.toByteArray(), Base64.NO_WRAP)
        }

        this.put(newClient(), "createCollection", headers, "text/html", "create album", callback)
    }

    /**
     * Sends a GET to callName on the stored peer, with the title and, when non-empty, folderIds
     * Base64-encoded into headers.
     */
    private fun createPhotosCollection(
        collectionName: String,
        folderIds: String?,
        callName :String,
        listener: PhotoSyncRESTClientCreateAlbumListener?
    ) {
        val callback = CreatePhotosCollectionCallback(listener)

        val headers = HashMap<String, String?>()
        headers["X-CollectionTitle"] = Base64.encodeToString(collectionName.toByteArray(), Base64.NO_WRAP)
        if (folderIds != null && folderIds.isNotEmpty()) {
            headers["X-FolderIds"] = Base64.encodeToString(folderIds.toByteArray(), Base64.NO_WRAP)
        }

        this.get(callName, headers, "create album", callback)
    }

    /**
     * A case-insensitive "get" sends a GET to albumList with the history's non-empty paths as a
     * Base64 JSON array. Any other method sends a PUT with no headers.
     */
    fun getAlbumsInPhotosMode(
        method: String,
        history: ArrayList<DirEntry>,
        listener: PhotoSyncRESTClientGetAlbumsListener?
    ) {
        val callback = GetAlbumsInPhotosModeCallback(listener)

        if (method.lowercase() == "get") {
            val headers = HashMap<String, String?>()

            val jsonArray = JSONArray()
            for (item in history) {
                // Empty paths are dropped, so history paths "", "a", "b" become ["a","b"] before
                // encoding.
                if (item.path.isNotEmpty()) {
                    jsonArray.put(item.path)
                }
            }

            // With no non-empty paths, the X-FolderIds header is left out entirely.
            if (jsonArray.length() > 0) {
                val jsonArrayString = jsonArray.toString()
                headers["X-FolderIds"] = Base64.encodeToString(jsonArrayString.toByteArray(), Base64.NO_WRAP)
            }

            this@PhotoSyncRESTClient.get("albumList", headers, "Get album", callback)
        } else {
            // Default fetch albums
            val headers = HashMap<String, String?>()

            this@PhotoSyncRESTClient.put(newClient(), "albumList", headers, "application/json", "Get album", callback)
        }
    }

    /**
     * Lists the albums under a parent collection by a PUT to "albumListPhotoKit". The parent id,
     * when non-empty, is sent as a Base64 header.
     */
    fun getAlbumsFromPhotokit(
            parentCollection: String?,
            listener: PhotoSyncRESTClientGetAlbumsListener?) {
        val callback = GetAlbumsFromPhotokitCallback(listener)

        val headers = HashMap<String, String?>()

        if (parentCollection != null && parentCollection.isNotEmpty()) {
            headers["X-ParentCollectionId"] = Base64.encodeToString(parentCollection.toString().toByteArray(), Base64.NO_WRAP)
        }
        this@PhotoSyncRESTClient.put(newClient(), "albumListPhotoKit", headers, "text/html", "Get album list", callback)

    }

    fun getAlbums(method: String, listener: PhotoSyncRESTClientGetAlbumsListener?) {
        getAlbumsDefault(method, listener)
    }

    /**
     * Same choice between GET and PUT as getAlbumsInPhotosMode, but with no folder header in
     * either case.
     */
    private fun getAlbumsDefault(method: String, listener: PhotoSyncRESTClientGetAlbumsListener?) {
        val callback = GetAlbumsDefaultCallback(listener)
        if (method.lowercase() == "get") {
            val headers = HashMap<String, String?>()
            this@PhotoSyncRESTClient.get("albumList", headers, "Get album", callback)
        } else {
            val headers = HashMap<String, String?>()
            this@PhotoSyncRESTClient.put(newClient(), "albumList", headers, "application/json", "Get album", callback)
        }
    }

}
