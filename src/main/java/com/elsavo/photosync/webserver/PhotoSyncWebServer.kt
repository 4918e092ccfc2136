/*
 * Runs an embedded HTTP server by overriding serve, which branches first on the HTTP method and
 * then on the URI. PUT requests carry the transfer protocol: a client lists albums, opens a
 * session with startTransfer, uploads files that are stored into a resolved media bucket, and
 * closes the session with stopTransfer. Each session's TransferSettings live in the app's
 * running-transfers map, and failures collect in receiveErrors. GET requests serve keep-alive
 * JSON, byte-range media streams and thumbnails, and, once web sharing is enabled and Basic
 * authentication passes, HTML pages filled from named templates by placeholder replacement. POST
 * receives browser uploads, and ZIP downloads are built into temporary files whose paths are
 * recorded in generatedZipFiles, so only those files can be fetched later.
 */
package com.elsavo.photosync.webserver

import android.content.Intent
import android.content.res.AssetManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.media.ThumbnailUtils
import android.text.Html
import android.text.InputFilter
import android.util.Base64
import com.bumptech.glide.request.FutureTarget
import com.elsavo.android.Foreground
import com.elsavo.extensions.httpByteRangeToPair
import com.elsavo.extensions.filenameWithoutExtension
import com.elsavo.extensions.lastPathComponent
import com.elsavo.extensions.pathCompontentFollowing
import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.NotificationHelper
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.Selections
import com.elsavo.photosync.TransferSettings
import com.elsavo.photosync.VisualMediaStore
import com.elsavo.photosync.administration.TemporaryDataManager
import com.elsavo.photosync.data.CameraRecording
import com.elsavo.photosync.glide.GlideApp
import com.elsavo.photosync.media.CastInputStreamManager
import com.elsavo.photosync.media.MediaBucket
import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.media.RemoteInputStreamManager
import com.elsavo.photosync.services.RemoteFileHelper
import com.elsavo.photosync.services.smb.SMBFile
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.util.FileUtil
import org.apache.log4j.Logger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.Serializable
import java.io.UnsupportedEncodingException
import java.net.URLConnection
import java.net.URLEncoder
import java.util.Collections
import java.util.Locale
import java.util.Properties
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.zip.Deflater
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.text.Charsets

/**
 * Passes null as the second NanoHTTPD constructor argument. serverPort keeps a copy of the
 * constructor port, and all request handling goes through serve.
 */
class PhotoSyncWebServer(port: Int) : NanoHTTPD(port, null) {
    /**
     * Cached display name of the fallback target album. The defaultBucket getter fills it lazily,
     * and each startTransfer resets it to null so the first bucket is looked up again.
     */
    var _defaultBucket: String? = null
    /**
     * Cached identifier paired with _defaultBucket. The defaultBucketId getter turns null into
     * "new", which the upload path treats as a request to build a new bucket.
     */
    var _defaultBucketId: String? = null
    /**
     * Error messages gathered during one transfer session. startTransfer clears the list, failing
     * uploads append to it, and stopTransfer counts it for the error broadcast. Each write locks
     * on the list itself.
     */
    private val receiveErrors = ArrayList<String>()
    /**
     * Absolute paths of the ZIP files built by zipResponse. downloadZipResponse refuses any path
     * not in this set, so a /downloadZip request can only fetch archives this server produced. The
     * set is synchronized because adds and lookups happen in separate requests.
     */
    private val generatedZipFiles: MutableSet<String> = Collections.synchronizedSet(HashSet<String>())
    var serverPort: Int
    /**
     * Opens files for the /assets route. It stays null when getAssets throws during init.
     */
    var assetMgr: AssetManager? = null

    init {
        serverPort = port

        // A failure to get the assets only prints the stack trace, so construction still
        // completes.
        try {
            assetMgr = PhotoSyncApp.getAssets()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns a Response for every request. Each branch assigns response, and any path that leaves
     * it null ends as 404 at the bottom. The method is upper-cased with Locale.ROOT before
     * comparing, so "put" and "PUT" are handled alike.
     */
    override fun serve(uri: String, method: String, header: Properties,
                       parms: Properties, files: Properties): Response {
        // Starts as not found, so any route that assigns nothing, such as an unknown GET path with
        // web sharing on, answers 404.
        var response: Response? = notFoundResponse()
        // When no transfer is running, the app is not in the foreground and it is marked
        // unannounced, every request gets the short background page instead of being routed.
        if (PhotoSyncApp.isTransferring() == false && Foreground.isForeground() == false && PhotoSyncApp.isUnannounced()) {
            return backgroundResponse()
        }
        for ((key1, value1) in header) {
        }
        // PUT carries the device-to-device transfer protocol. The three named endpoints are
        // matched with endsWith, and every other PUT URI is taken as a file upload.
        if (method.uppercase(Locale.ROOT) == "PUT") {
            // JSON albumList response
            if (uri.endsWith("albumList")) {
                // Keeps the screen from locking for a while, then builds the bucket list. A null
                // JSON result becomes an empty HTML 200 page rather than JSON.
                PhotoSyncApp.preventScreenLockTemporary()
                val json = MediaBucket.Companion.bucketsToJSON()
                if (json == null) {
                    response = emptyResponse()
                } else {
                    response = Response("200 OK", "application/json", json)
                }
            } else if (uri.endsWith("startTransfer")) {
                // Each new transfer starts with an empty error list, so the count sent at
                // stopTransfer covers only this session.
                synchronized(receiveErrors) { receiveErrors.clear() }
                // Without write permission the request fails with 403 whether or not the app is
                // visible. The storage-missing broadcast is also sent only when the app is in the
                // foreground.
                if (!PhotoSyncPrefs.hasWritePermissions()) {
                    // inform user that there is no storage directory!
                    if (Foreground.isForeground()) {
                        val broadcast = Intent("com.elsavo.photosync.storagedirectorymissing-broadcast")
                        PhotoSyncApp.getAppContext().sendBroadcast(broadcast)
                        return errorNoStoragePermissionResponse()
                    } else {
                        return errorNoStoragePermissionResponse()
                    }
                }
                // Clearing both cached defaults makes the getters below look up the current first
                // bucket again for this transfer.
                _defaultBucket = null
                _defaultBucketId = null
                // Resets the app-wide receive counter and bucket and marks receiving. stopTransfer
                // later decides from this count whether to post a notification.
                PhotoSyncApp.setReceiveCount(0)
                PhotoSyncApp.setReceiveBucket(null)
                PhotoSyncApp.setReceiving(true)
                val settings = TransferSettings()
                settings.receivedphotos = 0
                settings.receivedvideos = 0
                // Header values are read by lowercase names. A missing mount point is stored as
                // "-1".
                val mountPoint = header.getProperty("x-photosync-targetmountpoint", "-1")
                settings.mountpoint = mountPoint

                // Text headers arrive as Base64 (NO_WRAP) of UTF-8 bytes and are decoded here
                // before being stored in the settings.
                val albumName = String(
                    Base64.decode(
                        header.getProperty("x-photosync-albumname", ""),
                        Base64.NO_WRAP
                    ), Charsets.UTF_8
                )
                settings.albumName = albumName

                // Kotlin evaluates the default argument before the call, so defaultBucketId runs
                // even when the header is present. After the reset above it has no cached id and
                // returns "new". Because this runs before defaultBucket below fills the id from
                // the first bucket, a client that sends no target id gets "new".
                val targetAlbumId = header.getProperty("x-photosync-targetalbumid", defaultBucketId)
                settings.targetAlbumId = targetAlbumId

                // When the client sends no target name, the current default bucket name is
                // Base64-encoded as the default, so the same decode step yields the plain name.
                val targetAlbumName = String(Base64.decode(header.getProperty("x-photosync-targetalbumname", Base64.encodeToString(
                    defaultBucket.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)), Base64.NO_WRAP), Charsets.UTF_8)
                settings.targetAlbumName = targetAlbumName
                val device = String(
                    Base64.decode(
                        header.getProperty("x-photosync-devicename", ""),
                        Base64.NO_WRAP
                    ), Charsets.UTF_8
                )
                settings.device = device
                // Without x-session, a random UUID becomes the session key. stopTransfer, the
                // uploads and alive look the settings up by this same header.
                val session = header.getProperty("x-session", UUID.randomUUID().toString())
                settings.session = session
                val filecountStr = header.getProperty("x-photosync-filecount", "0")
                // Parses the expected file count as a decimal integer, defaulting to 0.
                settings.filecount = Integer.parseInt(filecountStr)
                settings.increaseActiveTransfer()

                // Settings are registered under the session only when the app-wide map exists.
                // Uploads that cannot find this entry later fail with "Missing transfer settings".
                val runningTransfers = PhotoSyncApp.getRunningTransfers()
                if (runningTransfers != null) {
                    if (settings.session != null) {
                        runningTransfers[session] = settings
                    }
                }
                // The JSON acknowledgement is returned whether or not the settings could be
                // registered.
                response = standardDataResponse()
                // Only a visible app gets the start broadcast. The settings travel in it as a
                // Serializable extra.
                if (Foreground.isForeground()) {
                    // send transfer initiated broadcast
                    val broadcast = Intent("com.elsavo.photosync.receivingshow-broadcast")
                    broadcast.putExtra("settings", settings as Serializable)
                    PhotoSyncApp.getAppContext().sendBroadcast(broadcast)
                }
            } else if (uri.endsWith("stopTransfer")) {
                // Looks up the settings before removing them, so the notification below can still
                // report this session.
                val session = header.getProperty("x-session", UUID.randomUUID().toString())
                var settings: TransferSettings? = null
                val runningTransfers = PhotoSyncApp.getRunningTransfers()
                if (runningTransfers != null) {
                    if (runningTransfers[session] != null) {
                        settings = runningTransfers[session]!!
                    }
                    // remove also runs for unknown sessions. The stop broadcast, the receiving
                    // flag and the acknowledgement follow whenever the map exists, while a missing
                    // map leaves the default 404.
                    runningTransfers.remove(session)
                    response = standardDataResponse()
                    // send transfer finished broadcast
                    val broadcast = Intent("com.elsavo.photosync.receiving-broadcast")
                    broadcast.putExtra(TRANSFER_STATE, TRANSFER_STATE_STOPTRANSFER)
                    PhotoSyncApp.getAppContext().sendBroadcast(broadcast)

                    PhotoSyncApp.setReceiving(false)

                    // A notification is posted only when the app is in the background and at least
                    // one file arrived. For an unknown session, settings may be null here.
                    if (!Foreground.isForeground() && PhotoSyncApp.getReceiveCount() > 0) {
                        NotificationHelper.sendReceiveNotification(settings)
                    }
                    // Only the number of collected errors is broadcast, not the messages. The list
                    // is kept until the next startTransfer clears it.
                    if (receiveErrors.size > 0) {
                        // send error message broadcast
                        val errors = Intent("com.elsavo.photosync.receiveerrors-broadcast")
                        errors.putExtra(TRANSFER_ERRORS, receiveErrors.size)
                        PhotoSyncApp.getAppContext().sendBroadcast(errors)
                    }
                }
            } else { // upload
                // Any other PUT URI is a file upload that must belong to an existing session.
                val session = header.getProperty("x-session", UUID.randomUUID().toString())
                var settings: TransferSettings? = null
                val runningTransfers = PhotoSyncApp.getRunningTransfers()
                if (runningTransfers != null) {
                    settings = runningTransfers[session]
                    // An upload without registered settings is recorded as a receive error and
                    // rejected with 403 before anything is stored.
                    if (settings == null) {
                        // error
                        synchronized(receiveErrors) { receiveErrors.add("Missing transfer settings") }
                        return errorStoreDataResponse()
                    }
                    settings.increaseActiveTransfer()
                    // recording timestamp, sent in seconds
                    var recordingTimestamp: Long = 0
                    var value = header.getProperty("x-recordtime")
                    if (value != null) {
                        if (!value.isEmpty()) {
                            try {
                                recordingTimestamp = value.toDouble().toLong() * 1000
                            } catch (e: NumberFormatException) {
                            }
                        }
                    }
                    // x-photosync-creationdate is read second, so when both headers parse it wins
                    // over x-recordtime. If neither header is present the timestamp stays 0.
                    value = header.getProperty("x-photosync-creationdate")
                    if (value != null) {
                        if (!value.isEmpty()) {
                            try {
                                recordingTimestamp = value.toDouble().toLong() * 1000
                            } catch (e: NumberFormatException) {
                            }
                        }
                    }

                    // pre-set with the selected album in device
                    val albumPropStr = Base64.encodeToString(
                        getDefaultNormalBucket().toByteArray(
                            Charsets.UTF_8
                        ), Base64.NO_WRAP)
                    // The parent folder name defaults to the fixed default album name. It is
                    // encoded above and decoded here, so the header value and the default share
                    // one decode.
                    val albumProp = Base64.decode(
                        header.getProperty("x-photosync-parentfolder", albumPropStr),
                        Base64.NO_WRAP
                    )
                    var calculatedAlbumName = String(albumProp, Charsets.UTF_8)
                    // Only the last segment of the URI is used later, as the fallback file name.
                    val file = File(uri)

                    // if there is a target bucket ID that is returned, we use that one
                    var targetBucket: MediaBucket? =
                        VisualMediaStore.getBucketWithId(settings.targetAlbumId)

                    // A target id from startTransfer is used directly only for buckets of type 0
                    // or 9. Buckets of other types are discarded and resolved by name below.
                    if (targetBucket != null) {
                        if (targetBucket.bucketType != 0 && targetBucket.bucketType != 9) { // only these bucket types can be targeted directly
                            targetBucket = null
                        }
                    }

                    // Resolves by name. The use-parent-folder resource string selects the parent
                    // folder name, the id "new" builds a bucket, "standard" means the default
                    // album, and any other name must match an existing type-0 bucket. Example: if
                    // the target name equals that resource string and the parent header decodes to
                    // "Trip", bucket_name becomes "Trip".
                    if (targetBucket == null) { // not a special case
                        var bucket_name = settings.targetAlbumName

                        if (bucket_name == PhotoSyncApp.getAppContext().getResources()
                                .getString(R.string.use_parent_folder_name)
                        ) {
                            // An empty parent folder becomes "standard", which below maps to a new
                            // bucket carrying the default album name.
                            if (calculatedAlbumName.isEmpty()) {
                                calculatedAlbumName = "standard" // no parent folder given
                            }
                            bucket_name = calculatedAlbumName // use parent folder name
                        }
                        var bucket_id = settings.targetAlbumId
                        // The id "new" builds a MediaBucket with the resolved name and id "new"
                        // instead of looking one up.
                        if (bucket_id == "new") {
                            if (bucket_name == PhotoSyncApp.getAppContext().getResources()
                                    .getString(R.string.use_parent_folder_name)
                            ) bucket_name =
                                calculatedAlbumName // use parent folder name
                            targetBucket = MediaBucket(bucket_name, bucket_id, 0)
                        }

                        if (targetBucket == null) {
                            // "standard" maps to a fresh default-album bucket rather than a lookup
                            // by name.
                            if (bucket_name == "standard") {
                                targetBucket = MediaBucket("PhotoSync", "new", 0)
                            } else {
                                // The name lookup accepts only type-0 buckets. A match of any
                                // other type falls through to the default album.
                                targetBucket = MediaBucket.Companion.bucketWithName(bucket_name)
                                if (targetBucket != null) {
                                    if (targetBucket.bucketType != 0) { // other bucket types fall back to the PhotoSync bucket
                                        targetBucket = null
                                    }
                                }
                            }
                        }

                        // Last fallback: use the existing default album, or build a new one with
                        // id "new". The session's target name and id are rewritten only when the
                        // album must be built, so later uploads in this session take the "new"
                        // branch with that name.
                        if (targetBucket == null) {
                            targetBucket = MediaBucket.Companion.bucketWithName("PhotoSync")
                            if (targetBucket == null) {
                                targetBucket = MediaBucket("PhotoSync", "new", 0)
                                settings.targetAlbumName = "PhotoSync"
                                settings.targetAlbumId = "new"
                            }
                        }
                    }

                    // The "content" entry of files gives the path of the temporary file that holds
                    // the uploaded body. That file is deleted below once storing has been tried.
                    val fileContent = files["content"].toString()
                    // The stored name comes from the Base64 x-photosync-filename header, falling
                    // back to the URI's last segment, and then goes through FileUtil.sanitize.
                    var fileName: String? =
                        String(
                            Base64.decode(
                                header.getProperty("x-photosync-filename", Base64.encodeToString(file.name.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)),
                                Base64.NO_WRAP
                            ), Charsets.UTF_8
                        )
                    fileName = FileUtil.sanitize(fileName)

                    if (fileContent != null && fileName != null) {
                        val tempfile = File(fileContent)
                        val copyErrors = ArrayList<String?>()

                        // storeTempfile gets false and the parsed timestamp and fills copyErrors
                        // on failure. The temporary file is deleted right afterwards, whether
                        // storing succeeded or not.
                        val storeRetVal =
                            targetBucket.storeTempfile(tempfile, fileName, false, recordingTimestamp, copyErrors)
                        tempfile.delete()

                        // On failure only the first copy error is kept in receiveErrors and
                        // logged. The reply is 403 in either case.
                        if (!storeRetVal) {
                            if (copyErrors.size > 0) {
                                synchronized(receiveErrors) { receiveErrors.add(copyErrors.get(0) ?: "") }
                                Logger.getLogger(TAG).error(PhotoSyncApp.logInfo+copyErrors.get(0))
                            }
                            return errorStoreDataResponse()
                        }
                    }

                    // Counts photos and videos per session by the file name's type, and raises the
                    // app-wide receive count that stopTransfer checks.
                    if (settings != null) {
                        if (FileUtil.isVideo(fileName!!)) {
                            settings.receivedvideos = settings.receivedvideos + 1
                        } else {
                            settings.receivedphotos = settings.receivedphotos + 1
                        }
                    }
                    PhotoSyncApp.increaseReceiveCount()
                    response = standardDataResponse()
                }
            }
        } else if (method.uppercase(Locale.ROOT) == "POST") {
            // POST serves only browser uploads. It checks web sharing first and then
            // authentication, and with sharing off it returns an empty page.
            if (!PhotoSyncApp.isWebSharingEnabled()) {
                response = emptyResponse()
            } else if (needsAuthentication(header, parms)) {
                response = authenticationResponse()
            } else if (uri.startsWith("/fileupload")) {
                // jquery-file-upload
                val direntry = Base64.decode(File(uri).getName(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
                val filename = String(direntry, Charsets.UTF_8)
                val storePath = File(uri).getParentFile().getName()
                val session = File(uri).getParentFile().getParentFile().getName()
                // The receive count grows before the file is saved, so it also counts uploads that
                // later fail.
                PhotoSyncApp.increaseReceiveCount()
                // send progress broadcast
                val runningTransfers = PhotoSyncApp.getRunningTransfers()
                // The progress broadcast reports a fixed 100 of 100 and carries settings that may
                // be null when the session is unknown.
                if (runningTransfers != null) {
                    val settings = runningTransfers[session]
                    if (settings != null) {
                        settings.increaseActiveTransfer()
                    }
                    val broadcast = Intent("com.elsavo.photosync.receiving-broadcast")
                    broadcast.putExtra("transfer-state", "transfer-state-progress")
                    broadcast.putExtra("settings", settings as Serializable?)
                    broadcast.putExtra("transfer-file-current", 100L)
                    broadcast.putExtra("transfer-file-total", 100L)
                    PhotoSyncApp.getAppContext().sendBroadcast(broadcast)
                }
                // storePath is passed as the bucket id and the decoded name as the album title.
                // jQueryUploadResponse reads the actual file name from the form field.
                response = jQueryUploadResponse(header, parms, files, storePath, filename)
            }
        } else if (method.uppercase(Locale.ROOT) == "GET") {
            //
            // API
            //
            if (uri.endsWith("alive")) {
                // endsWith is case-sensitive, so "keepAlive" with its capital A does not land
                // here. alive broadcasts a keep-alive, with the session's settings when they are
                // known, and answers JSON describing this device.
                val broadcast = Intent("com.elsavo.photosync.receiving-broadcast")
                broadcast.putExtra(TRANSFER_STATE, TRANSFER_STATE_KEEP_ALIVE)
                val session = header.getProperty("x-session", UUID.randomUUID().toString())
                val runningTransfers = PhotoSyncApp.getRunningTransfers()
                if (runningTransfers != null) {
                    broadcast.putExtra(TRANSFER_SETTINGS, runningTransfers[session] as Serializable?)
                }
                PhotoSyncApp.getAppContext().sendBroadcast(broadcast)
                val json = JSONObject()
                try {
                    json.put("system", "Android");
                    json.put("devicetype", PhotoSyncApp.getDeviceType());
                    json.put("servicename", PhotoSyncPrefs.getDeviceName());
                } catch (e: JSONException) {
                    e.printStackTrace();
                }
                val jsonStr = json.toString()
                response = Response("200 OK", "application/json", jsonStr.toString())
            } else if (uri.endsWith("keepAlive")) {
                // keepAlive only acknowledges and sends no broadcast.
                response = standardDataResponse()
            } else if (uri.startsWith("/api/1.0/cast/")) {
                /* Chromecast end-point:
                     *
                     * api/1.0/cast/<cmd>
                     * 
                     * possible cmd values:
                     * 
                     * placeholder.png - get a placeholder image for a video
                     * file/<id> - delivers the camera recording with that id
                     */
                var id: String? = null
                // cmd is the path component that follows "cast". If there is none, the reply is
                // errorResponse.
                val cmd = uri.pathCompontentFollowing("cast")
                if (cmd == null) {
                    response = errorResponse()
                } else {
                    if (cmd == "placeholder.png") {
                        try {
                            // The placeholder is the raw app icon, streamed as PNG.
                            val resource = PhotoSyncApp.getAppContext().getResources()
                                .openRawResource(R.raw.appicon)
                            response = Response("200 OK", "image/png", resource)
                        } catch (nfe: Resources.NotFoundException) {
                            response = errorResponse()
                        }
                    } else if (cmd == "file") {
                        // The segment after "file" is parsed as the numeric recording id for
                        // AppPreferences.
                        id = uri.pathCompontentFollowing("file")
                        if (id != null) {
                            val mediaId = id.toLong()
                            val e = AppPreferences.cameraRecordingWithId(mediaId)
                            if (e != null) {
                                // The stream comes from CastInputStreamManager, while the length
                                // used for the range arithmetic comes from the file at the
                                // recording's full path.
                                val inputStream = CastInputStreamManager.cameraRecordingAsInputStream(e)
                                val filepath = e.fullpath
                                val file = File(filepath)
                                var offset: Long = -1
                                var endRequest: Long = -1
                                var offsetEndPair = Pair(offset, endRequest)
                                // A Range header switches the reply to 206. httpByteRangeToPair
                                // yields (start, end) with -1 for a missing side, and a missing
                                // start is read as a suffix of "end" bytes. Example: for a
                                // 10000-byte file, the pair (-1, 500) gives offset 9500,
                                // endRequest stays 9999, and the headers say Content-Length 500
                                // and bytes 9500-9999/10000.
                                val isPartialRequest = header.containsKey("range")
                                if (isPartialRequest) {
                                    val partialRequest = header["range"].toString()
                                    offsetEndPair = partialRequest.httpByteRangeToPair()

                                    val fileLength = file.length()
                                    endRequest = fileLength - 1

                                    offset = offsetEndPair.first
                                    if (offset == -1L) {
                                        offset = fileLength - offsetEndPair.second
                                    }
                                    if (offsetEndPair.second != -1L && offsetEndPair.first != -1L) {
                                        endRequest = offsetEndPair.second
                                    }
                                    // The stream is advanced to the first requested byte before it
                                    // is wrapped in the response.
                                    inputStream?.skip(offset)
                                    if (e.mediaType == CameraRecording.Companion.MEDIATYPE_PHOTO) {
                                        response = Response("206 Partial Content", "image/jpg", inputStream)
                                    } else {
                                        response = Response("206 Partial Content", "video/mp4", inputStream)
                                    }
                                    // An open-ended range longer than 64 KiB is announced as one
                                    // 65536-byte chunk. Example: start 1000 with no end on a
                                    // 200000-byte file gives Content-Length 65536 and
                                    // Content-Range bytes 1000-66535/200000.
                                    if (offsetEndPair.second == -1L
                                        && ((endRequest - offset + 1) > 64 * 1024)
                                    ) {
                                        response.addHeader("Content-Length", "" + 65536)
                                        response.addHeader(
                                            "Content-Range", "bytes "
                                                    + offset + "-" + (65536 + offset - 1) + "/"
                                                    + fileLength
                                        )
                                    } else {
                                        // Otherwise the headers announce the exact span, so (1000,
                                        // 1999) gives Content-Length 1000 and bytes
                                        // 1000-1999/<length>.
                                        response.addHeader("Content-Length", "" + (endRequest - offset + 1))
                                        response.addHeader(
                                            "Content-Range", "bytes "
                                                    + offset + "-" + endRequest + "/" + fileLength
                                        )
                                    }
                                } else {
                                    // Without a Range header the whole recording is sent as 200
                                    // with the file length. The type is image/jpg for photos and
                                    // video/mp4 for everything else.
                                    if (e.mediaType == CameraRecording.Companion.MEDIATYPE_PHOTO) {
                                        response = Response("200 OK", "image/jpg", inputStream)
                                    } else {
                                        response = Response("200 OK", "video/mp4", inputStream)
                                    }
                                    response.addHeader("Content-Length", "" + file.length())
                                }
                            } else {
                                response = errorResponse()
                            }
                        } else {
                            response = errorResponse()
                        }
                    } else {
                        response = errorResponse()
                    }
                }
            } else if (uri.startsWith("/api/1.0/stream/service/")) {
                /* Stream end-point:
                     *
                     * api/1.0/stream/service/<serviceID>/id/<id>
                     * 
                     * possible values for serviceID:
                     * 
                     * 0 - local service, the id stands for the media store id
                     * any other value - remote files
                     */
                val service = uri.pathCompontentFollowing("service")
                // Service "0" means a media-store file. Any other value is resolved through
                // RemoteFileHelper.
                if (service == null) {
                    response = errorResponse()
                } else {
                    val id = uri.pathCompontentFollowing("id")
                    if (id != null) {
                        var processed = false
                        if (service == "0") {
                            // stream local file
                            try {
                                // A NumberFormatException from this lookup or from the range code
                                // below is answered with errorResponse.
                                val currentObject = MediaFile.mediaFileWithIdOrUri(id)
                                if (currentObject != null) {
                                    var offset: Long = -1
                                    var endRequest: Long = -1
                                    var offsetEndPair = Pair(offset, endRequest)
                                    val isPartialRequest = header.containsKey("range")
                                    val inputStream = currentObject.asInputStream
                                    if (isPartialRequest) {
                                        val partialRequest = header["range"].toString()
                                        offsetEndPair = partialRequest.httpByteRangeToPair()

                                        // The length comes from calculateLength on the media file.
                                        // The range arithmetic that follows is the same as in the
                                        // cast branch.
                                        val fileLength = currentObject.calculateLength()
                                        endRequest = fileLength - 1

                                        offset = offsetEndPair.first
                                        if (offset == -1L) {
                                            offset = fileLength - offsetEndPair.second
                                        }
                                        if (offsetEndPair.second != -1L && offsetEndPair.first != -1L) {
                                            endRequest = offsetEndPair.second
                                        }
                                        inputStream?.skip(offset)
                                        response = Response(
                                            "206 Partial Content",
                                            currentObject.mimetype,
                                            inputStream
                                        )
                                        if (offsetEndPair.second == -1L
                                            && ((endRequest - offset + 1) > 64 * 1024)
                                        ) {
                                            response.addHeader("Content-Length", "" + 65536)
                                            response?.addHeader("Content-Range", "bytes " + offset + "-" + (65536 + offset - 1) + "/" + fileLength)
                                        } else {
                                            response.addHeader("Content-Length", "" + (endRequest - offset + 1))
                                            response?.addHeader("Content-Range", "bytes " + offset + "-" + endRequest + "/" + fileLength)
                                        }
                                    } else {
                                        response = Response("200 OK", currentObject.mimetype, inputStream)
                                    }
                                    // processed marks a local file that was found. An unknown id
                                    // leaves it false, so the request ends with errorResponse.
                                    processed = true
                                }
                            } catch (nfe: NumberFormatException) {
                                response = errorResponse()
                            }
                        } else {
                            // stream remote (smb/http) file
                            val currentObject = RemoteFileHelper.remoteFileWithId(id)
                            if (currentObject != null) {
                                var offset: Long = -1
                                var endRequest: Long = -1
                                var offsetEndPair = Pair(offset, endRequest)
                                val isPartialRequest = header.containsKey("range")
                                // Only non-HTTP remote files are streamed here. An HTTP-based file
                                // gets no response assignment, and the request ends with the
                                // default 404.
                                if (currentObject.isHttpBased() == false) {
                                    val inputStream = RemoteInputStreamManager.remoteFileAsInputStream(currentObject)
                                    if (isPartialRequest) {
                                        val partialRequest = header["range"].toString()
                                        offsetEndPair = partialRequest.httpByteRangeToPair()

                                        val fileLength = currentObject.length
                                        endRequest = fileLength - 1

                                        offset = offsetEndPair.first
                                        if (offset == -1L) {
                                            offset = fileLength - offsetEndPair.second
                                        }
                                        if (offsetEndPair.second != -1L && offsetEndPair.first != -1L) {
                                            endRequest = offsetEndPair.second
                                        }
                                        inputStream?.skip(offset)
                                        response = Response(
                                            "206 Partial Content",
                                            currentObject.contentType,
                                            inputStream
                                        )

                                        // SMB files get a 64 KiB send buffer on the response.
                                        if (currentObject is SMBFile) {
                                            response.bufferSize = 64 * 1024
                                        }

                                        if (offsetEndPair.second == -1L
                                            && ((endRequest - offset + 1) > 64 * 1024)
                                        ) {
                                            response.addHeader("Content-Length", "" + 65536)
                                            response.addHeader("Content-Range", "bytes " + offset + "-" + (65536 + offset - 1) + "/" + fileLength)
                                        } else {
                                            response.addHeader("Content-Length", "" + (endRequest - offset + 1))
                                            response.addHeader("Content-Range", "bytes " + offset + "-" + endRequest + "/" + fileLength)
                                        }
                                    } else {
                                        response = Response("200 OK", currentObject.contentType, inputStream)

                                        if (currentObject is SMBFile) {
                                            response.bufferSize = 64 * 1024
                                        }
                                    }
                                }
                            } else {
                                response = errorResponse()
                            }
                            // Every remote id counts as processed, including one that was not
                            // found and already got errorResponse.
                            processed = true
                        }
                        if (processed == false) { // seems we received a non-supported service id
                            response = errorResponse()
                        }
                    } else {
                        response = errorResponse()
                    }
                }
            } else if (uri.startsWith("/api/1.0/stream/local/")) {
                // file serving handler for local files (even file:// and content://)
                val id = uri.lastPathComponent().filenameWithoutExtension()
                // stream local file
                try {
                    val currentObject = MediaFile.mediaFileWithIdOrUri(id)
                    if (currentObject != null) {
                        // The stream is opened from the media file's uri through the content
                        // resolver rather than through asInputStream. A file without a uri gets
                        // errorResponse.
                        val uri = currentObject.uri
                        if (uri != null) {
                            var offset: Long = -1
                            var endRequest: Long = -1
                            var offsetEndPair = Pair(offset, endRequest)
                            val isPartialRequest = header.containsKey("range")
                            if (isPartialRequest) {
                                // The range is parsed before the stream is opened. The offset
                                // arithmetic below matches the other stream routes.
                                val partialRequest = header["range"].toString()
                                offsetEndPair = partialRequest.httpByteRangeToPair()
                            }
                            val inputStream = PhotoSyncApp.getContentResolver().openInputStream(uri)
                            if (isPartialRequest) {
                                val fileLength = currentObject.calculateLength()
                                endRequest = fileLength - 1

                                offset = offsetEndPair.first
                                if (offset == -1L) {
                                    offset = fileLength - offsetEndPair.second
                                }
                                if (offsetEndPair.second != -1L && offsetEndPair.first != -1L) {
                                    endRequest = offsetEndPair.second
                                }
                                inputStream?.skip(offset)
                                response = Response(
                                    "206 Partial Content",
                                    currentObject.mimetype,
                                    inputStream
                                )

                                if (offsetEndPair.second == -1L
                                    && ((endRequest - offset + 1) > 64 * 1024)
                                ) {
                                    response.addHeader("Content-Length", "" + 65536)
                                    response.addHeader("Content-Range", "bytes " + offset + "-" + (65536 + offset - 1) + "/" + fileLength)
                                } else {
                                    response.addHeader("Content-Length", "" + (endRequest - offset + 1))
                                    response.addHeader("Content-Range", "bytes " + offset + "-" + endRequest + "/" + fileLength)
                                }
                            } else {
                                response = Response("200 OK", currentObject.mimetype, inputStream)
                            }
                        } else {
                            response = errorResponse()
                        }
                    } else {
                        response = errorResponse()
                    }
                } catch (nfe: NumberFormatException) {
                }
            } else if (uri.startsWith("/posterImageRemote/")) {
                // /posterImageRemote/<bucketId> is checked before the web-sharing and
                // authentication gates. It also comes before the /posterImage route further down,
                // whose prefix it shares.
                val id = File(uri).getName()
                val album = VisualMediaStore.getBucketWithId(id)
                var image: Bitmap? = null
                if (album != null) {
                    val mediaObject = album.firstObject
                    if (mediaObject != null) {
                        // future.get blocks this request's thread until Glide has loaded the
                        // bucket's first item. Cancellation, failure or interruption leave image
                        // null, and a themed album icon is used instead.
                        val future: FutureTarget<Bitmap> = GlideApp.with(PhotoSyncApp.getAppContext())
                            .asBitmap()
                            .load(mediaObject)
                            .placeholder(R.drawable.photo_grid_small_dark)
                            .onlyRetrieveFromCache(false)
                            .submit()
                        try {
                            image = future.get()
                        } catch (ce: CancellationException) {
                        } catch (ee: ExecutionException) {
                        } catch (ie: InterruptedException) {
                        }
                    }
                }
                val fromLoader = image != null
                if (image == null) {
                    if (PhotoSyncApp.getThemeValue() == PhotoSyncApp.THEME_DARK) {
                        image = BitmapFactory.decodeResource(
                            PhotoSyncApp.getAppContext().getResources(),
                            R.drawable.album_list_dark)
                    } else {
                        image = BitmapFactory.decodeResource(
                            PhotoSyncApp.getAppContext().getResources(),
                            R.drawable.album_list_light)
                    }
                }
                val baos = ByteArrayOutputStream()
                // This poster is always PNG at quality 100. Only the locally decoded fallback is
                // recycled; the bitmap Glide returned is left alone.
                image!!.compress(Bitmap.CompressFormat.PNG, 100, baos)
                if (!fromLoader) image.recycle()
                val array = baos.toByteArray()
                val bais = ByteArrayInputStream(array)
                response = Response("200 OK", "image/png", bais)
            } else if (!PhotoSyncApp.isWebSharingEnabled()) {
                response = emptyResponse()
            } else if (needsAuthentication(header, parms)) {
                response = authenticationResponse()
            } else {
                // Each access to a shared web page is broadcast to the app before routing.
                val broadcast = Intent("com.elsavo.photosync.wsaccess-broadcast")
                PhotoSyncApp.getAppContext().sendBroadcast(broadcast)
                if (uri.startsWith("/assets")) {
                    var inputStream: InputStream? = null
                    try {
                        // The MIME type is guessed from the URI name, and the asset path is the
                        // URI minus its /assets/ prefix. An I/O failure sets response to null,
                        // which becomes 404 at the end.
                        val mimetype = URLConnection.guessContentTypeFromName(uri)
                        inputStream = assetMgr!!.open(uri.substring("/assets/".length))
                        response = Response("200 OK", mimetype, inputStream)
                    } catch (e: IOException) {
                        response = null
                    }
                } else if (uri.startsWith("/posterImage")) {
                    // Renders a 110x110 centre-cropped thumbnail of the album's first item as JPEG
                    // at quality 75. For the id "selected" it draws the selected-thumbs drawable
                    // instead, and any other unknown id leaves the 404.
                    val id = File(uri).getName()
                    var image: Bitmap? = null
                    val album: MediaBucket? =
                        VisualMediaStore.getBucketWithId(id)
                    if (album != null) {
                        val mediaObject = album.firstObject
                        if (mediaObject != null) {
                            val future: FutureTarget<Bitmap> = GlideApp.with(PhotoSyncApp.getAppContext())
                                .asBitmap()
                                .load(mediaObject)
                                .placeholder(R.drawable.photo_viewer_dark)
                                .onlyRetrieveFromCache(false)
                                .submit()
                            try {
                                image = future.get()

                                // fancy thumbnail
                                if (image != null) {
                                    image = ThumbnailUtils.extractThumbnail(
                                        image,
                                        110,
                                        110
                                    )
                                }
                            } catch (ce: CancellationException) {
                            } catch (ee: ExecutionException) {
                            } catch (ie: InterruptedException) {
                            }
                        }
                        if (image == null) {
                            if (PhotoSyncApp.getThemeValue() == PhotoSyncApp.THEME_DARK) {
                                image = BitmapFactory.decodeResource(
                                    PhotoSyncApp.getAppContext().getResources(),
                                    R.drawable.album_list_dark)
                            } else {
                                image = BitmapFactory.decodeResource(
                                    PhotoSyncApp.getAppContext().getResources(),
                                    R.drawable.album_list_light)
                            }
                        }
                    } else if ("selected" == id) {
                        val d: Drawable =
                            PhotoSyncApp.getAppContext().getResources().getDrawable(R.drawable.selected_thumbs)
                        // The drawable is rendered at its intrinsic size into a new ARGB bitmap.
                        image =
                            Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888)
                        val canvas = Canvas(image)
                        d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight())
                        d.draw(canvas)
                    }

                    if (image != null) {
                        val baos = ByteArrayOutputStream()
                        image.compress(Bitmap.CompressFormat.JPEG, 75, baos)
                        val array = baos.toByteArray()
                        val bais = ByteArrayInputStream(array)
                        // Unlike the remote poster route, this one recycles the bitmap after
                        // compression in every case.
                        image.recycle()
                        response = Response("200 OK", "image/jpg", bais)
                    }
                } else if (uri.startsWith("/albumImage")) {
                    // Loads the media file by id through Glide and returns JPEG at quality 75,
                    // falling back to the small grid placeholder. An unknown id leaves the 404.
                    val id = File(uri).getName()
                    val mediaFile = MediaFile.mediaFileWithIdOrUri(id)
                    if (mediaFile != null) {
                        var image: Bitmap? = null
                        val future: FutureTarget<Bitmap> = GlideApp.with(PhotoSyncApp.getAppContext())
                            .asBitmap()
                            .load(mediaFile)
                            .placeholder(R.drawable.photo_grid_small_dark)
                            .onlyRetrieveFromCache(false)
                            .submit()
                        try {
                            image = future.get()
                        } catch (ce: CancellationException) {
                        } catch (ee: ExecutionException) {
                        } catch (ie: InterruptedException) {
                        }
                        val fromLoader = image != null
                        if (image == null) {
                            image = BitmapFactory.decodeResource(PhotoSyncApp.getAppContext().getResources(),
                                R.drawable.photo_grid_small_dark)
                        }
                        val baos = ByteArrayOutputStream()
                        image!!.compress(Bitmap.CompressFormat.JPEG, 75, baos)
                        val array = baos.toByteArray()
                        val bais = ByteArrayInputStream(array)
                        if (!fromLoader) image.recycle()
                        response = Response("200 OK", "image/jpg", bais)
                    }
                } else if (uri.startsWith("/selectedImage")) {
                    // Takes the same steps as /albumImage. Pages built for the selection view link
                    // here instead.
                    val id = File(uri).getName()
                    val mediaFile = MediaFile.mediaFileWithIdOrUri(id)
                    if (mediaFile != null) {
                        var image: Bitmap? = null
                        val future: FutureTarget<Bitmap> = GlideApp.with(PhotoSyncApp.getAppContext())
                            .asBitmap()
                            .load(mediaFile)
                            .placeholder(R.drawable.photo_grid_small_dark)
                            .onlyRetrieveFromCache(false)
                            .submit()
                        try {
                            image = future.get()
                        } catch (ce: CancellationException) {
                        } catch (ee: ExecutionException) {
                        } catch (ie: InterruptedException) {
                        }
                        val fromLoader = image != null
                        if (image == null) {
                            image = BitmapFactory.decodeResource(PhotoSyncApp.getAppContext().getResources(),
                                R.drawable.photo_grid_small_dark)
                        }
                        val baos = ByteArrayOutputStream()
                        image!!.compress(Bitmap.CompressFormat.JPEG, 75, baos)
                        val array = baos.toByteArray()
                        val bais = ByteArrayInputStream(array)
                        if (!fromLoader) image.recycle()
                        response = Response("200 OK", "image/jpg", bais)
                    }
                } else if (uri.startsWith("/fullImage")) {
                    // download=1 in the query makes the full image an attachment; otherwise it is
                    // served inline with caching.
                    val longId = File(uri).getName()
                    val mediaFile = MediaFile.mediaFileWithIdOrUri(longId)
                    if (mediaFile != null) {
                        val downloadfile = parms.getProperty("download", "0")
                        val download = downloadfile == "1"
                        response = fullImageResponse(mediaFile, download)
                    }
                } else if (uri.equals("/", ignoreCase = true)) {
                    // The root path lists all albums.
                    response = albumsResponse()
                } else if (uri.startsWith("/listAlbum")) {
                    val id = File(uri).getName()
                    response = albumContentResponse(id, header, parms)
                } else if (uri.startsWith("/uploadImageAlbumSelect")) {
                    // /uploadImageAlbumSelect must be tested before /uploadImage because the
                    // latter is its prefix.
                    val album_id = File(uri).getName()
                    response = uploadImageAlbumSelectResponse(album_id, header, parms)
                } else if (uri.startsWith("/uploadImage")) {
                    // An empty album id becomes "new", and a non-empty albumtitle parameter
                    // overrides the newalbum name as the shown title.
                    val newalbumName = parms.getProperty("newalbum", "")
                    var selected_bucket_id = parms.getProperty("album", "")
                    val albumname = parms.getProperty("albumtitle", "")
                    if (selected_bucket_id.length <= 0) { // something went wrong
                        selected_bucket_id = "new"
                    }
                    var select_title = newalbumName
                    if (albumname.isEmpty() == false) { // we have a selected album to load
                        select_title = albumname
                    }
                    response = uploadImageResponseNew(selected_bucket_id, select_title, header, parms)
                } else if (uri.startsWith("/downloadSelected") || uri.startsWith("/downloadAll")) {
                    // zipResponse returns null when there is neither an album nor any selection,
                    // which leaves the 404.
                    val imgParameter = zipResponse(header, parms)
                    if (imgParameter != null) {
                        response = imgParameter
                    }
                } else if (uri.startsWith("/downloadZip")) {
                    val direntry1 = Base64.decode(File(uri).getName(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
                    val filename = String(direntry1, Charsets.UTF_8)
                    val direntry2 = Base64.decode(File(uri).getParentFile().getName(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
                    val albumname = String(direntry2, Charsets.UTF_8)
                    File(filename)
                    response = downloadZipResponse(filename, albumname)
                } else if (uri.startsWith("/embedImage")) {
                    // The id must be a number. The image page is built in album mode here and in
                    // selection mode for /embedSelectedImage.
                    val id = java.lang.Long.valueOf(File(uri).getName())
                    val imgParameter = imageResponse(id, header, parms, false)
                    if (imgParameter != null) {
                        response = imgParameter
                    }
                } else if (uri.startsWith("/embedSelectedImage")) {
                    val id = java.lang.Long.valueOf(File(uri).getName())
                    val imgParameter = imageResponse(id, header, parms, true)
                    if (imgParameter != null) {
                        response = imgParameter
                    }
                }
            }
        }
        // A null response from a failed asset open is mapped to 404, so serve never returns null.
        if (response == null) {
            response = notFoundResponse()
        }
        return response
    }

    /**
     * Name of the default album, used as the fallback upload target and as the default parent
     * folder.
     */
    fun getDefaultNormalBucket(): String  {
        return "PhotoSync"
    }

    /**
     * Returns the cached default album name, or else takes the first media bucket's name and id. A
     * missing or empty name falls back to the default album with id "new". Calling it also fills
     * _defaultBucketId, overwriting any value set earlier.
     */
    val defaultBucket: String
        get() {
            if (_defaultBucket != null) {
                return _defaultBucket!!
            }
            if (_defaultBucket == null || _defaultBucket!!.isEmpty()) {
                val bucket: MediaBucket? = MediaBucket.Companion.firstBucket()
                if (bucket != null) {
                    _defaultBucket = bucket.displayName
                    _defaultBucketId = bucket.identifier
                }
            }
            if (_defaultBucket != null) {
                if (_defaultBucket!!.isEmpty()) {
                    _defaultBucket = "PhotoSync"
                    _defaultBucketId = "new"
                }
            } else {
                _defaultBucket = "PhotoSync"
                _defaultBucketId = "new"
            }

            return _defaultBucket as String
        }

    /**
     * Returns the cached id, or caches and returns "new". It never consults the buckets, so its
     * result depends on whether defaultBucket has already run.
     */
    val defaultBucketId: String
        get() {
            if (_defaultBucketId != null) {
                return _defaultBucketId!!
            }
            _defaultBucketId = "new"
            return _defaultBucketId as String
        }

    /**
     * Generic JSON acknowledgement returned by the transfer endpoints.
     */
    private fun standardDataResponse(): Response {
        val json = JSONObject()
        try {
            json.put("message", "Action received")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        val jsonStr = json.toString()
        return Response("200 OK", "application/json", jsonStr)
    }

    /**
     * 403 JSON reply for startTransfer when nothing is writable. The error text is fixed English,
     * not a string resource.
     */
    private fun errorNoStoragePermissionResponse(): Response {
        val json = JSONObject()
        try {
            json.put("message", "Error")
            json.put("error",
                "PhotoSync on your Android device has no permission to store files. Please choose a storage directory in the Expert settings.")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        val jsonStr = json.toString()
        return Response("403 Forbidden", "application/json", jsonStr)
    }

    /**
     * 403 JSON reply for uploads that could not be stored or that had no session.
     */
    private fun errorStoreDataResponse(): Response {
        val json = JSONObject()
        try {
            json.put("message", "Error: Could not store file")
            json.put("error", "Could not store file")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        val jsonStr = json.toString()
        return Response("403 Forbidden", "application/json", jsonStr)
    }

    /**
     * Small HTML error page used by the streaming and cast routes and by uploadResponse.
     */
    private fun errorResponse(): Response {
        val html = "<html><head><title>PhotoSync</title></head><body>ERROR</body></html>"
        return Response("304 Not Modified", "text/html", html)
    }

    private fun okResponse(): Response {
        val html = "<html><head><title>PhotoSync</title></head><body>Success</body></html>"
        return Response("200 OK", "text/html", html)
    }

    private fun notFoundResponse(): Response {
        val html = "<html><head><title>PhotoSync</title></head><body>File not found</body></html>"
        return Response("404 Not Found", "text/html", html)
    }

    /**
     * Blank HTML page with status 200, used when web sharing is off or albumList has no JSON.
     */
    private fun emptyResponse(): Response {
        val html = "<html><head></head><body></body></html>"
        return Response("200 OK", "text/html", html)
    }

    /**
     * Formats the background message resource with the app name, HTML-escapes it and places it
     * between the head and body elements of the template.
     */
    private fun backgroundResponse(): Response {
        val template = "<html><head></head>%1\$s<body></body></html>"
        val originalContent = PhotoSyncApp.getAppContext().getResources()
            .getString(R.string.backgroundmessage)
        val content = java.lang.String.format(originalContent,
            PhotoSyncPrefs.appName())
        val finalContent = java.lang.String.format(template, Html.escapeHtml(content))

        return Response("200 OK", "text/html", finalContent)
    }

    /**
     * Saves one browser upload and answers in the JSON shape the upload widget reads: a files
     * array with one entry holding name and size, plus an error on failure. Form field files[] (or
     * files) gives the name, and the files property gives the temporary path. A missing name or
     * path, a non-media type and a failed save each produce an error entry, all with status 200.
     */
    private fun jQueryUploadResponse(header: Properties, parms: Properties,
                                     files: Properties,
                                     bucket_id: String, albumtitle: String): Response {
        val fileName = FileUtil.sanitize(parms.getProperty("files[]", parms.getProperty("files", "")))!!
        val fileLocation = files.getProperty("files[]", files.getProperty("files", ""))

        val html: Response
        if (!fileName.isEmpty() && !fileLocation.isEmpty()) {
            val mimetype = MediaFile.mimeType(fileName)
            // A type counts as media when its MIME type contains "video" or "image/". The RAW
            // lookup is consulted only when the first lookup says no.
            var isMedia = if (mimetype != null) (mimetype.contains("video") || (mimetype.contains("image/"))) else false
            if (isMedia == false) {
                val mimetype2 = FileUtil.mimeTypeRAW(fileName)
                if (mimetype2 != null) isMedia = (mimetype2.contains("video") || (mimetype2.contains("image/")))
            }
            if (isMedia) {
                var error = false

                // The size is read before saveFile, because saveFile deletes the temporary file.
                val uploadedSize = File(fileLocation).length()
                // saveFile returns true on failure. The bucket may be null here, in which case
                // saveFile builds one named albumtitle.
                error = saveFile(fileLocation, fileName,
                    VisualMediaStore.getBucketWithId(bucket_id),
                    albumtitle, 0, ArrayList())
                if (!error) {
                    val json = JSONObject()
                    try {
                        val files = JSONArray()
                        val file = JSONObject()
                        file.put("name", fileName)
                        file.put("size", uploadedSize)
                        file.put("url", "http://www.google.de")
                        file.put("thumbnailUrl", "http://www.google.de")
                        file.put("deleteUrl", "http://www.google.de")
                        file
                            .put("deleteType", "DELETE")
                        files.put(file)
                        json.put("files", files)
                    } catch (e: JSONException) {
                    }
                    val jsonStr = json.toString()
                    html = Response("200 OK", "application/json", jsonStr)
                } else {
                    val json = JSONObject()
                    try {
                        val files = JSONArray()
                        val file = JSONObject()
                        file.put("name", fileName)
                        file.put("size", uploadedSize)
                        file
                            .put(
                                "error",
                                PhotoSyncApp.getAppContext().getResources()
                                    .getString(R.string.error_saving_file))
                        files.put(file)
                        json.put("files", files)
                    } catch (e: JSONException) {
                    }
                    val jsonStr = json.toString()
                    html = Response("200 OK", "application/json", jsonStr)
                }
            } else {
                val json = JSONObject()
                try {
                    val files = JSONArray()
                    val file = JSONObject()
                    file.put("name", fileName)
                    file.put("size", File(fileLocation).length())
                    file.put("error", PhotoSyncApp.getAppContext().getResources()
                        .getString(R.string.file_type_not_allowed))
                    files.put(file)
                    json.put("files", files)
                } catch (e: JSONException) {
                }
                val jsonStr = json.toString()
                html = Response("200 OK", "application/json", jsonStr)
            }
        } else {
            val json = JSONObject()
            try {
                val files = JSONArray()
                val file = JSONObject()
                file.put("name", fileName)
                file.put("size", File(fileLocation).length())
                file.put("error",
                    PhotoSyncApp.getAppContext().getResources().getString(R.string.file_no_size))
                files.put(file)
                json.put("files", files)
            } catch (e: JSONException) {
            }
            val jsonStr = json.toString()
            html = Response("200 OK", "application/json", jsonStr)
        }
        return html
    }

    /**
     * Form-field upload variant: Filename or file gives the name, and Filedata or file gives the
     * temporary path. The reply is a plain success page or errorResponse.
     */
    private fun uploadResponse(header: Properties, parms: Properties, files: Properties,
                               bucket_id: String, albumtitle: String): Response {
        val fileName = FileUtil.sanitize(parms.getProperty("Filename", parms.getProperty("file", "")))!!
        val fileLocation = files.getProperty("Filedata", files.getProperty("file", ""))

        val html: Response
        if (!fileName.isEmpty() && !fileLocation.isEmpty()) {
            val error: Boolean

            error = saveFile(fileLocation, fileName, VisualMediaStore.getBucketWithId(bucket_id),
                albumtitle, 0, ArrayList())
            if (!error) {
                html = okResponse()
            } else {
                html = errorResponse()
            }
        } else {
            html = errorResponse()
        }
        return html
    }

    // returns true if the file could not be stored
    private fun saveFile(tempFile: String?, fileName: String?, bucket: MediaBucket?,
                         albumname: String, timestamp_ms: Long,
                         errorMessages: ArrayList<String?>): Boolean {
        // A null path or name counts as failure without touching the disk. Otherwise the temporary
        // file is deleted after the store attempt, whatever its outcome.
        var error = false

        if (tempFile != null && fileName != null) {
            var targetBucket = bucket

            val file = File(tempFile)

            // A missing bucket is replaced by a new one named albumname with id "new".
            if (targetBucket == null) {
                targetBucket = MediaBucket(albumname, "new", 0)
            }
            error = !targetBucket.storeTempfile(file, fileName, false, timestamp_ms, errorMessages)
            file.delete()
        } else {
            error = true
        }
        return error
    }

    private fun uploadImageResponseNew(bucket_id: String, albumname: String,
                                       header: Properties,
                                       parms: Properties): Response {
        // Fills the upload_new template by plain string replacement; each placeholder is replaced
        // everywhere it occurs.
        var html = PhotoSyncApp.getTemplateWithName("upload_new")
        html = html.replace("\$strAlbums", resourceTranslation(R.string.albums), false)
        html = html.replace("\$strDragFiles", resourceTranslation(R.string.drag_files),
            false)
        html = html.replace("\$strAdd", resourceTranslation(R.string.add), false)
        html = html.replace("\$title", "PhotoSync", false)
        html = html.replace("\$strDone", resourceTranslation(R.string.done), false)
        html = html.replace("\$error", resourceTranslation(R.string.error), false)
        // The computer label is inserted Base64-encoded (NO_WRAP), unlike the other labels.
        html = html.replace(
            "\$computer",
            Base64.encodeToString(
                resourceTranslation(R.string.computer).toByteArray(Charsets.UTF_8), Base64.NO_WRAP
            ),
            false
        )
        html = html.replace("\$upload_image", resourceTranslation(R.string.upload_image), false)
        html = html.replace("\$change", resourceTranslation(R.string.change), false)
        html = html.replace("\$selectedalbum", resourceTranslation(R.string.selected_album), false)
        // The album id and title are HTML-escaped for markup, Base64 URL-safe without padding for
        // $albumtitle_base, and URL-encoded for $albumtitle.
        html = html.replace("\$albumid", Html.escapeHtml(bucket_id), false)
        html = html.replace("\$albumtitle_unencoded", Html.escapeHtml(albumname), false)
        html = html.replace(
            "\$albumtitle_base",
            Base64.encodeToString(albumname.toByteArray(Charsets.UTF_8), Base64.NO_WRAP or Base64.URL_SAFE or Base64.NO_PADDING),
            false
        )
        // $albumtitle is replaced after $albumtitle_unencoded and $albumtitle_base because it is
        // their prefix; replacing it first would break those two placeholders.
        try {
            val selected_val = URLEncoder.encode(albumname, "UTF-8");
            html = html.replace("\$albumtitle", selected_val, false)
        } catch (e: UnsupportedEncodingException) {
            html = html.replace("\$albumtitle", "", false)
        }
        // The multiple-upload hint differs for user agents containing "macintosh".
        if (isMac(header)) {
            html = html.replace("\$multiple_upload",
                resourceTranslation(R.string.multiple_upload_mac), false)
        } else {
            html = html.replace("\$multiple_upload",
                resourceTranslation(R.string.multiple_upload), false)
        }
        html = html.replace("\$nodisplay", "", false)
        html = html.replace("\$submit", resourceTranslation(R.string.submit), false)

        return Response("200 OK", "text/html", html)
    }

    /**
     * Builds the album picker page with one option per media bucket from album_select_option. The
     * bucket whose id equals bucket_id gets selected="selected". An unknown bucket_id leaves no
     * option selected and shows the default album name as the title.
     */
    private fun uploadImageAlbumSelectResponse(bucket_id: String, header: Properties,
                                               parms: Properties): Response {
        val selectedBucket: MediaBucket? =
            VisualMediaStore.getBucketWithId(bucket_id)
        var html = PhotoSyncApp.getTemplateWithName("album_select")
        html = html.replace("\$album_select", "PhotoSync", false)
        html = html.replace("\$bucket_id", Html.escapeHtml(bucket_id), false)
        html = html.replace("\$error", resourceTranslation(R.string.error), false)
        var albumOptions = ""
        for (bucket in VisualMediaStore.getAllMediaBuckets()) {
            var option = PhotoSyncApp.getTemplateWithName("album_select_option")
            val identifier = bucket.identifier
            if (identifier != null) {
                option = option.replace("\$album", identifier, false)
            } else {
                option = option.replace("\$album", "", false)
            }
            if (selectedBucket != null) {
                if (bucket.identifier == selectedBucket.identifier) {
                    option = option.replace("\$selected", " selected=\"selected\"", false)
                } else {
                    option = option.replace("\$selected", "", false)
                }
            } else {
                option = option.replace("\$selected", "", false)
            }
            option = option.replace("\$name", Html.escapeHtml(bucket.displayName), false)
            // The trimIndent wrapper puts a line break after each option.
            option = """
                ${option}
                
                """.trimIndent()
            albumOptions += option
        }
        html = html.replace("\$options", albumOptions, false)
        html = html.replace("\$strBack", resourceTranslation(R.string.back), false)
        html = html.replace("\$uploadtoalbum",
            resourceTranslation(R.string.please_select_album),
            false)
        html = html.replace("\$createnewalbum",
            resourceTranslation(R.string.or_create_new_album),
            false)
        html = html.replace("\$select", resourceTranslation(R.string.select), false)
        if (selectedBucket == null) {
            html = html.replace("\$albumtitle", "PhotoSync", false)
        } else {
            html = html.replace("\$albumtitle", Html.escapeHtml(selectedBucket.displayName),
                false)
        }
        html = html.replace("\$create", resourceTranslation(R.string.create), false)
        html = html.replace("\$or", resourceTranslation(R.string.or), false)
        return Response("200 OK", "text/html", html)
    }

    /**
     * Renders one page of an album or, for bucket_id "selected", of the current selections.
     * Unknown ids fall back to the album list, and so does an empty selection in selected-only
     * mode. Page and count come from the query, default to 1 and 66, and must parse as integers.
     */
    private fun albumContentResponse(bucket_id: String, header: Properties, parms: Properties): Response {
        val bucket: MediaBucket? =
            VisualMediaStore.getBucketWithId(bucket_id)
        if (null == bucket && "selected" != bucket_id) {
            return albumsResponse()
        } else {
            // In selected-only mode an empty selection returns the album list instead.
            if (PhotoSyncPrefs.getBoolPreference("pref_key_web_selected_only", false)) {
                if (Selections.size() == 0) return albumsResponse()
            }
            var html = PhotoSyncApp.getTemplateWithName("album_content")
            html = html.replace("\$back", resourceTranslation(R.string.back), false)
            var title: String
            if (null != bucket) {
                title = Html.escapeHtml(bucket.displayName)
            } else {
                title = resourceTranslation(R.string.selected_thumbnails)
            }
            html = html.replace("\$title", title, false)
            html = html.replace("\$strAlbums", resourceTranslation(R.string.albums),
                false)
            html = html.replace("\$strSelect", resourceTranslation(R.string.select),
                false)
            html = html.replace("\$strCancel", resourceTranslation(R.string.cancel),
                false)
            html = html.replace("\$strPrevious", resourceTranslation(R.string.previous),
                false)
            html = html.replace("\$strNext", resourceTranslation(R.string.next), false)
            html = html.replace("\$strDownloadCount", resourceTranslation(R.string.download_count), false)
            html = html.replace("\$strDownloadAll", resourceTranslation(R.string.download_all), false)
            // Selected-only mode blanks the upload label.
            if (PhotoSyncPrefs.getBoolPreference("pref_key_web_selected_only", false)) {
                html = html.replace("\$strUpload", "", false)
            } else {
                html = html.replace("\$strUpload", resourceTranslation(R.string.upload), false)
            }
            val currentPageStr = parms.getProperty("page", "1")
            val currentPage = currentPageStr.toInt()
            val countPerPageStr = parms.getProperty("count", "66")
            val countPerPage = countPerPageStr.toInt()
            html = html.replace("\$bucket_id", bucket_id, false)
            html = html.replace("\$count", countPerPage.toString(), false)
            
            val count: Int
            if (null == bucket) {
                count = Selections.size()
            } else {
                count = bucket.size()
            }
            html = html.replace("\$albumCount", count.toString(), false)
            // Page
            html = html.replace("\$page", currentPage.toString(), false)
            // Poster Image
            if (null == bucket) {
                html = html.replace("\$albumImage", "selectedImage", false)
            } else {
                html = html.replace("\$albumImage", "albumImage", false)
            }

            // Navigation
            var nextPage: String
            // The previous page never goes below 1, and the next page advances only while the
            // pages so far don't cover all items. Example: page 2 at 66 per page with 150 items
            // gives prev 1 and next 3, because 132 < 150.
            nextPage = Integer.toString(
                (if (currentPage > 1)
                    (currentPage - 1)
                else
                    1))
            html = html.replace("\$prevpage", nextPage, false)
            nextPage = Integer
                .toString(
                    (if ((currentPage * countPerPage
                                < count))
                        (currentPage + 1)
                    else
                        currentPage))
            html = html.replace("\$nextpage", nextPage, false)
            // Paginator
            var translateResult: String
            translateResult = PhotoSyncApp.getAppContext().getResources().getString(R.string.paginator)
            var paginator: String
            // The paginator shows the first and last position on this page and the total. For page
            // 2 of 150 at 66 per page it is filled with 67, 132 and 150.
            paginator = String
                .format(
                    translateResult,
                    (currentPage - 1) * countPerPage
                            + 1,
                    (if ((currentPage * countPerPage
                                < count))
                        currentPage * countPerPage
                    else
                        count),
                    count)
            html = html.replace("\$paginator", paginator, false)
            // The download warning reuses the paginator resource through resourceTranslation with
            // the same three numbers, and $showWarning is set to false.
            translateResult = resourceTranslation(R.string.paginator)
            val scount = count
            val warningText = String
                .format(
                    translateResult,
                    (currentPage - 1) * countPerPage
                            + 1,
                    (if ((currentPage * countPerPage
                                < count))
                        currentPage * countPerPage
                    else
                        count),
                    scount)
            html = html.replace("\$serverWarningText", warningText, false)
            html = html.replace("\$serverWarningButtonOK",
                resourceTranslation(R.string.continue_with_download),
                false)
            html = html.replace("\$serverWarningButtonCancel",
                resourceTranslation(R.string.cancel),
                false)
            html = html.replace("\$pleaseWait",
                resourceTranslation(R.string.generating_zip),
                false)
            html = html.replace("\$downloadFile",
                resourceTranslation(R.string.download_file),
                false)
            html = html.replace("\$showWarning", "false", false)
            html = html.replace("\$rootpath", "", false)
            // The unselected block, with its upload link, is filled only for real albums, not for
            // the selection view.
            if (null != bucket) {
                var unselected = PhotoSyncApp.getTemplateWithName("album_content_unselected")
                unselected = unselected.replace("\$bucket_id", bucket_id, false)
                if (PhotoSyncPrefs.getBoolPreference("pref_key_web_selected_only", false)) {
                    unselected = unselected.replace("\$strUpload", "", false)
                } else {
                    val upload = PhotoSyncApp.getAppContext().getResources()
                        .getString(R.string.upload)
                    unselected = unselected.replace("\$strUpload", upload, false)
                }
                html = html.replace("\$unselected", unselected, false)
            }
            // The index range is 0-based and end-exclusive: page 3 at 66 per page with 150 items
            // covers i = 132 to 149.
            val index = (currentPage - 1) * countPerPage
            val endOfSublistIndex = if ((index + countPerPage >= count)) count else index + countPerPage

            // build objects list
            var mediaObjects = ""
            for (i in index..<endOfSublistIndex) {
                var mediaObject = PhotoSyncApp.getTemplateWithName("album_content_mediaobject")
                var currentObject: MediaFile?
                if (null == bucket) { // bucket is nil, which means it is selected bucket
                    // Selections are indexed from 0, while getObjectAtPosition is 1-based, hence i
                    // + 1 in the album case.
                    val _selectionId = Selections.getSelections()[i]
                    currentObject = MediaFile.mediaFileWithIdOrUri(_selectionId)
                } else {
                    currentObject = VisualMediaStore.getObjectAtPosition(bucket, i + 1)
                }
                // The item id is the last segment of the file's uri, or "0" when it has no uri. A
                // missing file still emits an entry with id "0" and the same index.
                if (currentObject != null) {
                    mediaObject = mediaObject
                        .replace(
                            "\$mediaobject.id",
                            currentObject.uri?.lastPathSegment ?: "0",
                            false)
                    mediaObject = mediaObject.replace("\$mediaobject.index", i.toString(), false)
                    // Poster Image
                    if (null == bucket) {
                        mediaObject = mediaObject.replace("\$albumImage", "selectedImage", false)
                    } else {
                        mediaObject = mediaObject.replace("\$albumImage", "albumImage", false)
                    }
                    mediaObject = mediaObject.replace("\$count", Integer.toString(countPerPage), false)
                    mediaObject = mediaObject.replace("\$page", Integer.toString(currentPage), false)
                    mediaObject = """
                    $mediaObject
                    
                    """.trimIndent()
                } else {
                    mediaObject = mediaObject.replace("\$mediaobject.id", "0", false)
                    mediaObject = mediaObject.replace("\$mediaobject.index", i.toString(), false)
                    // Poster Image
                    if (null == bucket) {
                        mediaObject = mediaObject.replace("\$albumImage", "selectedImage", false)
                    } else {
                        mediaObject = mediaObject.replace("\$albumImage", "albumImage", false)
                    }
                    mediaObject = mediaObject.replace("\$count", Integer.toString(countPerPage), false)
                    mediaObject = mediaObject.replace("\$page", Integer.toString(currentPage), false)
                    mediaObject = """
                    $mediaObject
                    
                    """.trimIndent()
                }
                mediaObjects += mediaObject
            }
            html = html.replace("\$mediaobjects", mediaObjects, false)
            // Prev/Next
            if (currentPage == 1) {
                var noprev = PhotoSyncApp.getTemplateWithName("album_content_noprev")
                nextPage = PhotoSyncApp.getAppContext().getResources().getString(R.string.previous)
                noprev = noprev.replace("\$strPrevious", nextPage, false)
                html = html.replace("\$prevtemplate", noprev, false)
            } else {
                var prev = PhotoSyncApp.getTemplateWithName("album_content_prev")
                nextPage = PhotoSyncApp.getAppContext().getResources().getString(R.string.previous)
                prev = prev.replace("\$strPrevious", nextPage, false)
                prev = prev.replace("\$bucket_id", bucket_id, false)
                nextPage = Integer.toString((if (currentPage > 1) (currentPage - 1) else 1))
                prev = prev.replace("\$prevpage", nextPage, false)
                nextPage = Integer.toString(countPerPage)
                prev = prev.replace("\$count", nextPage, false)
                html = html.replace("\$prevtemplate", prev, false)
            }

            // A next link appears only while currentPage * countPerPage is below the total.
            if ((currentPage * countPerPage < count)) {
                var next = PhotoSyncApp.getTemplateWithName("album_content_next")
                nextPage = PhotoSyncApp.getAppContext().getResources().getString(R.string.next)
                next = next.replace("\$strNext", nextPage, false)
                next = next.replace("\$bucket_id", bucket_id, false)
                nextPage = Integer
                    .toString(
                        (if ((currentPage * countPerPage
                                    < count))
                            (currentPage + 1)
                        else
                            currentPage))
                next = next.replace("\$nextpage", nextPage, false)
                nextPage = Integer.toString(countPerPage)
                next = next.replace("\$count", nextPage, false)
                html = html.replace("\$nexttemplate", next, false)
            } else {
                var nonext = PhotoSyncApp.getTemplateWithName("album_content_nonext")
                nextPage = PhotoSyncApp.getAppContext().getResources().getString(R.string.next)
                nonext = nonext.replace("\$strNext", nextPage, false)
                html = html.replace("\$nexttemplate", nonext, false)
            }
            html = html.replace("\$mediaobjects", mediaObjects, false)
            html = html.replace("\$rootpath", "", false)
            return Response("200 OK", "text/html", html)
        }
    }

    /**
     * Case-insensitive check for "macintosh" in the user agent.
     */
    private fun isMac(header: Properties): Boolean {
        var userAgent = header.getProperty("user-agent", "")
        userAgent = userAgent.lowercase(Locale.ROOT)
        return userAgent.contains("macintosh") == true
    }

    /**
     * Case-sensitive check for "AppleWebKit" in the user agent.
     */
    private fun isWebkit(header: Properties): Boolean {
        val userAgent = header.getProperty("user-agent", "")
        return userAgent.contains("AppleWebKit")
    }

    /**
     * Builds the single-item HTML page for a media-store id, with previous and next links inside
     * its album or inside the selection list. Returns null, leaving the 404, when the item or its
     * container cannot be found.
     */
    private fun imageResponse(id: Long, header: Properties, parms: Properties,
                              selectedView: Boolean): Response? {
        val currentObject = MediaFile.mediaFileWithIdOrUri(id.toString())
        if (currentObject == null) {
            return null
        }
        val currentBucket = currentObject.getContainer()
        if (currentBucket == null) {
            return null
        }

        isWebkit(header)

        var sblock = PhotoSyncApp.getTemplateWithName("image")

        var prevObject: MediaFile? = null
        var nextObject: MediaFile? = null

        // In selection mode the neighbours are the entries before and after the first selection
        // whose id parses to this item's media-store id. The loop stops at that match.
        if (selectedView == true) {

            for (i in 0..<Selections.size()) {
                val currentIdentifier = currentObject.mediaStoreId
                val checkId = Selections.getSelections()[i]
                if (currentIdentifier == java.lang.Long.parseLong(checkId)) {
                    if (i < Selections.size() - 1) {
                        nextObject = MediaFile.mediaFileWithIdOrUri(Selections.getSelections()[i + 1])
                    }
                    if (i > 0) {
                        prevObject = MediaFile.mediaFileWithIdOrUri(Selections.getSelections()[i - 1])
                    }
                    break
                }
            }
        } else {
            // In album mode positions are 1-based: there is a previous item when the position is
            // above 1, and a next one when it is below size().
            val currentPosition = currentBucket.getPositionOfObjectWithId(currentObject.mediaStoreId)
            if (currentPosition > 1) {
                prevObject = VisualMediaStore.getObjectAtPosition(currentBucket, currentPosition - 1)
            }
            if (currentPosition < currentBucket.size()) {
                nextObject = VisualMediaStore.getObjectAtPosition(currentBucket, currentPosition + 1)
            }
        }

        // page and count are only written into the template.
        val currentPageStr = parms.getProperty("page", "1")
        val currentPage = currentPageStr.toInt()
        val countPerPageStr = parms.getProperty("count", "66")
        val countPerPage = Integer.parseInt(countPerPageStr)

        sblock = sblock.replace("\$count", Integer.toString(countPerPage), false)
        sblock = sblock.replace("\$page", Integer.toString(currentPage), false)
        sblock = sblock.replace("\$title", "PhotoSync", false)
        sblock = sblock.replace("\$rootpath", "", false)

        // $embedImage in the main block is replaced before the previous and next blocks are
        // inserted, so those blocks replace their own copies below.
        if (selectedView == true) {
            sblock = sblock.replace("\$embedImage", "embedSelectedImage", false)
        } else {
            sblock = sblock.replace("\$embedImage", "embedImage", false)
        }
        // The back link targets "selected" in selection mode, otherwise the album id, or an empty
        // id when the album has none.
        var bucket_id: String? = currentBucket.identifier
        if (bucket_id != null) {
            if (selectedView == true) bucket_id = "selected"
            sblock = sblock.replace("\$bucket_id", bucket_id, false)
        } else {
            if (selectedView == true) bucket_id = "selected" else bucket_id = ""
            sblock = sblock.replace("\$bucket_id", bucket_id, false)
        }
        var tString: String
        tString = PhotoSyncApp.getAppContext().getResources().getString(R.string.back)
        sblock = sblock.replace("\$strBack", tString, false)
        tString = PhotoSyncApp.getAppContext().getResources().getString(R.string.location)
        sblock = sblock.replace("\$strLocation", tString, false)
        tString = PhotoSyncApp.getAppContext().getResources().getString(R.string.download_original)
        sblock = sblock.replace("\$strDownloadOriginal", tString, false)
        tString = PhotoSyncApp.getAppContext().getResources().getString(R.string.previous_picture)
        sblock = sblock.replace("\$strPrevious", tString, false)
        tString = PhotoSyncApp.getAppContext().getResources().getString(R.string.next_picture)
        sblock = sblock.replace("\$strNext", tString, false)
        // A location block with lat and lon is inserted only when the item has a location.
        if (currentObject.hasLocation()) {
            var cur_image_location = PhotoSyncApp.getTemplateWithName("image_location")
            cur_image_location = cur_image_location
                .replace("\$currentMediaObject.lat", currentObject.lat.toString(),
                    false)
            cur_image_location = cur_image_location
                .replace("\$currentMediaObject.lon", currentObject.lon.toString(),
                    false)
            tString = PhotoSyncApp.getAppContext().getResources()
                .getString(R.string.location)
            cur_image_location = cur_image_location.replace("\$strLocation", tString, false)
            sblock = sblock.replace("\$imagelocation", cur_image_location, false)
        } else {
            sblock = sblock.replace("\$imagelocation", "", false)
        }
        if (currentObject.isVideo()) {
            val image_video_import = PhotoSyncApp
                .getTemplateWithName("image_video_import")
            sblock = sblock.replace("\$videoimport", image_video_import, false)
        } else {
            sblock = sblock.replace("\$videoimport", "", false)
        }
        if (prevObject != null) {
            var prev = PhotoSyncApp.getTemplateWithName("image_prev")
            prev = prev
                .replace("\$prevMediaObject.id", java.lang.Long.toString(prevObject.mediaStoreId),
                    false)
            if (selectedView == true) {
                prev = prev.replace("\$embedImage", "embedSelectedImage", false)
            } else {
                prev = prev.replace("\$embedImage", "embedImage", false)
            }
            tString = PhotoSyncApp.getAppContext().getResources()
                .getString(R.string.previous_picture)
            prev = prev.replace("\$strPrevious", tString, false)
            sblock = sblock.replace("\$prevtemplate", prev, false)
        } else {
            var prev = PhotoSyncApp.getTemplateWithName("image_noprev")
            tString = PhotoSyncApp.getAppContext().getResources()
                .getString(R.string.previous_picture)
            prev = prev.replace("\$strPrevious", tString, false)
            sblock = sblock.replace("\$prevtemplate", prev, false)
        }

        if (nextObject != null) {
            var next = PhotoSyncApp.getTemplateWithName("image_next")
            next = next
                .replace("\$nextMediaObject.id", java.lang.Long.toString(nextObject.mediaStoreId),
                    false)
            if (selectedView == true) {
                next = next.replace("\$embedImage", "embedSelectedImage", false)
            } else {
                next = next.replace("\$embedImage", "embedImage", false)
            }
            tString = PhotoSyncApp.getAppContext().getResources()
                .getString(R.string.next_picture)
            next = next.replace("\$strNext", tString, false)
            sblock = sblock.replace("\$nexttemplate", next, false)
        } else {
            var next = PhotoSyncApp.getTemplateWithName("image_nonext")
            tString = PhotoSyncApp.getAppContext().getResources()
                .getString(R.string.next_picture)
            next = next.replace("\$strNext", tString, false)
            sblock = sblock.replace("\$nexttemplate", next, false)
        }

        // This replacement runs before the current-object block is inserted, so that block fills
        // its own $currentMediaObject.id.
        sblock = sblock.replace("\$currentMediaObject.id",
            java.lang.Long.toString(currentObject.mediaStoreId), false)
        var cur_image_template: String = ""
        if (currentObject.isVideo()) {
            // Videos get a box 480 high, whose width is 480 divided by the aspect ratio, or by its
            // inverse when the ratio is below 1. For 1920x1080 and for 1080x1920 alike, this gives
            // width 270 and height 480.
            val aspect_ratio = currentObject.retrieveWidth() * 1.0 / currentObject
                .retrieveHeight() * 1.0
            // 480 max
            var height = 480.0
            var width = 480.0 / (if (aspect_ratio < 1) (1 / aspect_ratio) else aspect_ratio)
            if (width > 800) {
                height = height * (800.0 / width)
                width = 800.0
            }

            // Sizes are written with zero decimals as width and height attributes.
            val newsize = String.format(" width=\"%1\$.0f\" height=\"%2\$.0f\"",
                width, height)
            cur_image_template = PhotoSyncApp.getTemplateWithName("image_current_video")
            cur_image_template = cur_image_template.replace("\$newsize", newsize, false)
            cur_image_template = cur_image_template.replace("\$currentMediaObject.id",
                java.lang.Long.toString(currentObject.mediaStoreId), false)
            sblock = sblock.replace("\$currentobject", cur_image_template, false)
        } else {
            cur_image_template = PhotoSyncApp
                .getTemplateWithName("image_current_image")
            var img_width: Double
            var img_height: Double
            // Photos rotated by 90 or 270 degrees swap their stored width and height, so the
            // fitting below works on the displayed shape.
            val current_orientation = currentObject.orientation

            if (current_orientation == 90 || current_orientation == 270) {
                img_width = currentObject.retrieveHeight().toDouble()
                img_height = currentObject.retrieveWidth().toDouble()
            } else {
                img_width = currentObject.retrieveWidth().toDouble()
                img_height = currentObject.retrieveHeight().toDouble()
            }

            var resized_width: Double
            var resized_height: Double
            var style = ""
            val max_height = 490
            val max_width = 910
            // Fits the photo inside 910x490. Landscape 4000x3000 first becomes 910x682.5, then
            // 653.3x490, shown as 653x490. Portrait images are limited by height first and then by
            // width.
            if (img_height < img_width) {
                if (img_width > max_width) {
                    img_height = img_height * max_width / img_width
                    img_width = max_width.toDouble()
                }
                if (img_height > max_height) {
                    img_width = img_width * max_height / img_height
                    img_height = max_height.toDouble()
                }

                resized_height = img_height
                resized_width = img_width
            } else {
                if (img_height > max_height) {
                    img_width = img_width * max_height / img_height
                    img_height = max_height.toDouble()
                }
                if (img_width > max_width) {
                    img_height = img_height * max_width / img_width
                    img_width = max_width.toDouble()
                }

                resized_height = img_height
                resized_width = img_width
            }

            // For 90 and 270 degrees the fitted box is swapped back, and a padding-top and height
            // style is added. Example: 4000x3000 at 90 degrees fits to 367.5x490, swaps to
            // 490x367.5, and gets padding-top 71 (10 + 61.25) and height 438 (500 - 61.25).
            if (current_orientation == 90 || current_orientation == 270) {
                //
                // Rotate Box
                // SWAP WIDTH/HEIGHT
                //
                img_width = resized_width
                img_height = resized_height
                resized_width = img_height
                resized_height = img_width

                // shift the rotated frame by half the difference between width and height,
                // plus 10px for the rim around the photo
                val topDistance = (10 + Math.abs(img_width - img_height) / 2).toInt()
                style = String
                    .format(
                        " style=\"padding-top: %1\$dpx; height: %2\$dpx;\"",
                        topDistance, (500 - Math.abs(img_width - img_height) / 2).toInt())
            }

            cur_image_template = cur_image_template.replace("\$style", style, false)

            // Rotation degrees map to the template's orientation codes: 90 to 3, 180 to 1, 270 to
            // 2, and anything else to 0.
            var orientation = "0"
            if (current_orientation == 90) {
                orientation = "3"
            } else if (current_orientation == 180) {
                orientation = "1"
            } else if (current_orientation == 270) {
                orientation = "2"
            }
            cur_image_template = cur_image_template.replace("\$orientation", orientation,
                false)

            // The displayed width and height are rounded to whole pixels.
            cur_image_template = cur_image_template.replace("\$imageWidth",
                Math.round(resized_width).toString(), false)
            cur_image_template = cur_image_template.replace("\$imageHeight",
                Math.round(resized_height).toString(), false)
            cur_image_template = cur_image_template.replace("\$currentMediaObject.id",
                java.lang.Long.toString(currentObject.mediaStoreId), false)
            sblock = sblock.replace("\$currentobject", cur_image_template, false)
        }
        return Response("200 OK", "text/html", sblock)
    }

    /**
     * Builds the album list: a "selected" row when selections exist, then one row per media bucket
     * unless selected-only mode is on. Bucket titles are HTML-escaped, and counts come from
     * size().
     */
    private fun albumsResponse(): Response {
        var html = PhotoSyncApp.getTemplateWithName("albums")
        html = html.replace("\$title", "PhotoSync", false)
        html = html.replace("\$devicename", PhotoSyncPrefs.getDeviceName(), false)
        html = html.replace("\$rootpath", "", false)
        var row = ""

        val hasSelected = Selections.size() > 0

        if (hasSelected) {
            // Selected
            var selectedRow = PhotoSyncApp.getTemplateWithName("albums_album")
            selectedRow = selectedRow.replace("\$album.bucket_id", "selected", false)
            val selectedTitle = PhotoSyncApp.getAppContext().getResources()
                .getString(R.string.selected_thumbnails)
            selectedRow = selectedRow.replace("\$album.title", selectedTitle, false)
            selectedRow = selectedRow.replace("\$album.count", Selections.size().toString(), false)
            row = """
                ${selectedRow}
                
                """.trimIndent()
        }

        if (!PhotoSyncPrefs.getBoolPreference("pref_key_web_selected_only", false)) {
            // One template copy serves every row, because replace returns new strings and leaves
            // baseRow unchanged.
            val baseRow = PhotoSyncApp.getTemplateWithName("albums_album")
            for (bucket in VisualMediaStore.getAllMediaBuckets()) {
                val album = baseRow
                var br: String
                val identifier = bucket.identifier
                if (identifier != null) {
                    br = album.replace("\$album.bucket_id", identifier, false)
                } else {
                    br = album.replace("\$album.bucket_id", "", false)
                }
                br = br.replace("\$album.title", Html.escapeHtml(bucket.displayName),
                    false)
                br = br.replace("\$album.count", bucket.size().toString(), false)

                br = """
                    ${br}
                    
                    """.trimIndent()
                row += br
            }
        }
        html = html.replace("\$albums", row, false)
        html = html.replace("\$rootpath", "", false)
        var uploader: MediaBucket? = null
        // $firstalbum gets the first bucket's id, an empty string when that bucket or its id is
        // missing, or the default album name when no buckets exist.
        if (MediaBucket.Companion.count > 0) {
            uploader = MediaBucket.Companion.firstBucket()
            if (uploader != null) {
                val identifier = uploader.identifier
                if (identifier != null) {
                    html = html.replace("\$firstalbum", identifier, false)
                } else {
                    html = html.replace("\$firstalbum", "", false)
                }
            } else {
                html = html.replace("\$firstalbum", "", false)
            }
        } else {
            html = html.replace("\$firstalbum", "PhotoSync", false)
        }
        // Selected-only mode blanks the upload label.
        if (PhotoSyncPrefs.getBoolPreference("pref_key_web_selected_only", false)) {
            html = html.replace("\$upload", "", false)
        } else {
            val upload = PhotoSyncApp.getAppContext().getResources()
                .getString(R.string.upload)
            html = html.replace("\$upload", upload, false)
        }

        return Response("200 OK", "text/html", html)
    }

    /**
     * Builds a ZIP of an album or of the selections and answers JSON naming it. selection is a
     * comma-separated list of 0-based indices, and an empty list means all items. The items' sizes
     * are checked against free storage, the items are written uncompressed to a new temporary
     * file, and the path is recorded in generatedZipFiles before being returned as URL-safe Base64
     * together with the album name.
     */
    private fun zipResponse(header: Properties, parms: Properties): Response? {
        val selection_param = parms.getProperty("selection", "")

        var selection = selection_param.split(",").toTypedArray()

        val album_id_param = parms.getProperty("album", "")
        val album: MediaBucket? =
            VisualMediaStore.getBucketWithId(album_id_param)
        // With an unknown album and no selections there is nothing to zip, so null is returned and
        // the 404 stays.
        if (null == album && Selections.size() == 0) return null

        if (selection_param.isEmpty()) {
            // no selection given: use all objects
            val count: Int = if (null == album) Selections.size() else album.size()
            // A missing selection parameter means indices 0 to count-1, for example "0", "1", "2"
            // for three items.
            selection = Array(count) { i -> i.toString() }
        }

        // compute possible free space on device
        val available_i = FileUtil.getAvailableStorage(true)
        val available_e = FileUtil.getAvailableStorage(false)
        // The larger of the two figures from getAvailableStorage (called with true and with false)
        // is compared with the estimate.
        val available = Math.max(available_i, available_e)
        // compute actual file size to be zipped
        var selection_size: Double = 0.0
        run {
            var i = 0
            while (i < selection.size) {
                val selection_idx: Int
                var object_idx: MediaFile? = null
                try {
                    if (null == album) {
                        // Selection indices address Selections from 0, while album indices are
                        // shifted by 1 for the 1-based getObjectAtPosition. Bad or out-of-range
                        // entries are logged and left out of the size sum.
                        selection_idx = (if ((selection[i] != null)) Integer.parseInt(selection[i]) else 0)
                        val selected_obj_id = Selections.getSelections()[selection_idx]
                        object_idx = MediaFile.mediaFileWithIdOrUri(selected_obj_id)
                    } else {
                        selection_idx = (if ((selection[i] != null)) (Integer.parseInt(selection[i]) + 1) else 0)
                        object_idx = VisualMediaStore.getObjectAtPosition(album, selection_idx)
                    }
                    selection_size += object_idx!!.size.toDouble()
                } catch (e: Exception) {
                    Logger.getLogger(TAG).error(PhotoSyncApp.logInfo+e.message)
                }
                i++
            }
        }
        // Bytes are turned into decimal megabytes, 20 is added as a margin and the result is
        // truncated: 150000000 bytes gives 150 + 20 = 170.
        var selection_mb = selection_size / 1000000
        selection_mb = selection_mb + 20 // 20 MB rounding
        val selection_mb_i = (selection_mb.toInt())
        // When the storage figure is below the estimate, the reply is a JSON error whose message
        // is formatted from the ziperror resource with that figure and the app name.
        if (available < selection_mb_i) {
            val json = JSONObject()
            try {
                json.put("error", "true")
                val msg = PhotoSyncApp.getAppContext().getResources()
                    .getString(R.string.ziperror)
                val _msg = String.format(msg, available,
                    PhotoSyncPrefs.appName())
                json.put("msg", _msg)
            } catch (e: JSONException) {
            }
            val jsonStr = json.toString()
            return Response("200 OK", "text/html", jsonStr)
        }
        // Waits until the temporary directories are cleared before creating the new ZIP file, so
        // the clearing cannot remove it.
        TemporaryDataManager.clearTemporaryDirectories().join()
        var mediainfo = TemporaryDataManager.getTemporaryFile(".zip")
        val buffer = ByteArray(1024)
        var fos: FileOutputStream? = null
        var zos: ZipOutputStream? = null
        var firstEntry: ZipEntry? = null
        try {
            fos = FileOutputStream(mediainfo)
            // write the first entry, retry with a new temporary file until something has been written
            while (mediainfo!!.length() == 0L) {
                zos = ZipOutputStream(fos)
                // NO_COMPRESSION sets the deflate level to 0 for every entry written by this
                // stream.
                zos.setLevel(Deflater.NO_COMPRESSION)
                try {
                    val object_idx: MediaFile?
                    if (null == album) {
                        val selection_idx = (if ((selection[0] != null)) Integer.parseInt(selection[0]) else 0)
                        val selected_obj_id = Selections.getSelections()[selection_idx]
                        object_idx = MediaFile.mediaFileWithIdOrUri(selected_obj_id)
                    } else {
                        val selection_idx = (if ((selection[0] != null)) (Integer.parseInt(selection[0]) + 1) else 0)
                        object_idx = VisualMediaStore.getObjectAtPosition(album, selection_idx)
                    }
                    firstEntry = ZipEntry(object_idx!!.displayName)
                    zos.putNextEntry(firstEntry)
                } catch (e: IOException) {
                    e.printStackTrace()
                }
                // If no bytes reached the file, the stream is closed, the file deleted and a new
                // temporary file opened, and the loop tries the first entry again.
                if (mediainfo.length() == 0L) {
                    try {
                        zos.closeEntry()
                        zos.finish()
                        zos.close()
                        mediainfo.delete()
                        mediainfo = TemporaryDataManager.getTemporaryFile(".zip")
                        fos = FileOutputStream(mediainfo)
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
            }
            try {
                // Names already in the archive are tracked so that duplicate display names get
                // numbered variants. The first entry's name is added before the loop.
                val usedNames = HashSet<String>()
                firstEntry?.let { usedNames.add(it.name) }
                var i = 0
                while (i < selection.size) {
                    try {
                        var selection_idx: Int
                        val object_idx: MediaFile?
                        if (null == album) {
                            selection_idx = (if ((selection[i] != null)) Integer.parseInt(selection[i]) else 0)
                            val selected_obj_id = Selections.getSelections()[selection_idx]
                            object_idx = MediaFile.mediaFileWithIdOrUri(selected_obj_id)
                        } else {
                            selection_idx = (if ((selection[i] != null)) (Integer.parseInt(selection[i]) + 1) else 0)
                            object_idx = VisualMediaStore.getObjectAtPosition(album, selection_idx)
                        }
                        // the first entry has already been added
                        val ze = (if ((i == 0)) firstEntry else ZipEntry(uniqueZipEntryName(object_idx!!.displayName, usedNames)))
                        val __in = FileInputStream(object_idx!!.filePath)
                        try {
                            if (i > 0) zos!!.putNextEntry(ze)
                            var len: Int
                            // Copies in 1 KiB chunks until read returns 0 or -1.
                            while ((__in.read(buffer).also { len = it }) > 0) {
                                zos!!.write(buffer, 0, len)
                            }
                        } finally {
                            // closeEntry runs even when copying fails. A failing item is logged,
                            // and the loop moves on to the next one.
                            zos!!.closeEntry()
                            __in.close()
                        }
                    } catch (e: Exception) {
                        Logger.getLogger(TAG).error(PhotoSyncApp.logInfo+e.message)
                    }
                    i++
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                try {
                    // finish writes the ZIP central directory, which readers need to list the
                    // entries.
                    zos!!.finish()
                    zos.close()
                } catch (ioe: IOException) {
                    ioe.printStackTrace()
                }
            }
        } catch (e: FileNotFoundException) {
            return null
        }

        val json = JSONObject()
        try {
            // Recording the path here is what lets /downloadZip serve the file later.
            generatedZipFiles.add(mediainfo!!.absolutePath)
            var entry = mediainfo.absolutePath.toByteArray(Charsets.UTF_8)
            json.put("file", Base64.encodeToString(entry, Base64.NO_WRAP or Base64.URL_SAFE or Base64.NO_PADDING))
            // The album label is the selected-thumbnails string for selections, otherwise the
            // album's display name.
            entry = (if ((null == album))
                PhotoSyncApp.getAppContext().getResources().getString(R.string.selected_thumbnails)
            else
                album.displayName!!).toByteArray(Charsets.UTF_8)
            json.put("album", Base64.encodeToString(entry, Base64.NO_WRAP or Base64.URL_SAFE or Base64.NO_PADDING))
        } catch (e: JSONException) {
        }
        val jsonStr = json.toString()
        // The JSON is sent with text/html as its content type.
        return Response("200 OK", "text/html", jsonStr)
    }

    /**
     * Returns the name unchanged if it is unused, otherwise the first free name with _1, _2 and so
     * on before the last dot: "a.jpg" twice gives "a.jpg" and then "a_1.jpg". Without a dot, or
     * with only a leading dot, the counter goes at the end, as in ".x_1". Each returned name is
     * added to usedNames.
     */
    private fun uniqueZipEntryName(name: String?, usedNames: MutableSet<String>): String? {
        // A null name is passed back as null and not recorded.
        if (name == null) return name
        var candidate: String = name
        var counter = 1
        while (!usedNames.add(candidate)) {
            val dot = name.lastIndexOf('.')
            candidate = if (dot > 0) name.substring(0, dot) + "_" + counter + name.substring(dot) else name + "_" + counter
            counter++
        }
        return candidate
    }

    /**
     * RAW files are served from their custom thumbnail path instead of the original, while the
     * type stays the media file's MIME type. The attachment file name always comes from the
     * original file.
     */
    private fun fullImageResponse(mediaFile: MediaFile, download: Boolean): Response {
        val file = File(mediaFile.filePath)
        try {
            var fis: FileInputStream?
            if (mediaFile.isRAW() == false) {
                fis = FileInputStream(file)
            } else {
                fis = FileInputStream(mediaFile.customRAWThumbnailPath)
            }
            val response = Response("200 OK", mediaFile.mimetype, fis)
            if (download == true) {
                response.addHeader("Content-disposition", "attachment; filename=" + file.getName())
            } else {
                // Inline views may be cached privately for 3600 seconds.
                response.addHeader("Cache-Control", "private, max-age=" + 3600)
            }
            return response
        } catch (e: FileNotFoundException) {
            return notFoundResponse()
        }
    }

    /**
     * Serves a ZIP only if zipResponse recorded its absolute path. The download name is the
     * decoded album name plus .zip.
     */
    private fun downloadZipResponse(zipfile: String, albumname: String): Response {
        val file = File(zipfile)
        if (!generatedZipFiles.contains(file.absolutePath)) {
            return notFoundResponse()
        }
        try {
            val fis = FileInputStream(file)
            val response = Response("200 OK", "application/zip", fis)
            response.addHeader("Content-disposition", "attachment; filename=" + albumname + ".zip")
            return response
        } catch (e: FileNotFoundException) {
            return notFoundResponse()
        }
    }

    /**
     * 401 reply with a Basic challenge whose realm is the device name.
     */
    private fun authenticationResponse(): Response {
        val response = Response("401 Unauthorized", "text/html", "")
        val wwwAuthenticate = String.format("Basic realm=\"%1\$s\"", PhotoSyncPrefs.getDeviceName())
        response.addHeader("WWW-Authenticate", wwwAuthenticate)
        return response
    }

    /**
     * Returns false when hasWebSharingAuthentication is false or when Basic credentials match the
     * stored username and password. Every other case, including Digest headers and malformed
     * values, requires authentication.
     */
    private fun needsAuthentication(header: Properties, parms: Properties): Boolean {
        if (PhotoSyncPrefs.hasWebSharingAuthentication() == true) {
            val authorization = header.getProperty("authorization")
            if (authorization == null) {
                return true
            }
            if (authorization.startsWith("Basic")) {

                // Strips the scheme and surrounding whitespace before Base64 decoding. Decode
                // errors are caught and treated as failed authentication.
                val _auth = authorization.substring("Basic".length)
                val _authClean = _auth.trim { it <= ' ' }
                try {
                    val decoded = String(Base64.decode(_authClean, Base64.NO_WRAP), Charsets.UTF_8)

                    // Splits at the first colon only, so "user:pa:ss" yields the username "user"
                    // and the password "pa:ss".
                    val authSplit = decoded.split(":".toRegex(), 2).toTypedArray()
                    if (authSplit.size == 2) {

                        val username = authSplit[0]
                        val password = authSplit[1]

                        // An empty username or password never matches, even when the stored values
                        // are empty.
                        if (username != null && username.isEmpty() == false) {
                            if (password != null && password.isEmpty() == false) {
                                if (username == PhotoSyncPrefs.getStringPreference("pref_key_web_sharing_username", "") && password == PhotoSyncPrefs
                                        .getStringPreference("pref_key_web_sharing_password", "")) {
                                    return false
                                }
                            }
                        }
                    }
                    return true
                } catch (e: Exception) {
                    e.printStackTrace()
                    return true
                }
            } else if (authorization.startsWith("Digest")) {
                val _auth = authorization.substring("Digest".length)
                val _authClean = _auth.trim { it <= ' ' }
                return true
            } else {
                return true
            }
        }
        return false
    }

    /**
     * Keys and values for the transfer broadcasts. stopTransfer sends TRANSFER_STATE, alive sends
     * TRANSFER_STATE with TRANSFER_SETTINGS, and the error broadcast sends TRANSFER_ERRORS.
     */
    companion object {
        /**
         * Logger name used for the log4j error output.
         */
        private const val TAG: String = "PhotoSyncWebServer"

        const val TRANSFER_STATE_STARTTRANSFER: String = "startTransfer"

        const val TRANSFER_STATE_STOPTRANSFER: String = "stopTransfer"

        const val TRANSFER_STATE_PROGRESS: String = "progress"

        const val TRANSFER_STATE_TIMEOUT: String = "timeout"

        const val TRANSFER_STATE_RUNNING: String = "running"

        const val TRANSFER_STATE_KEEP_ALIVE: String = "alive"

        const val TRANSFER_FILE_COUNT: String = "fileCount"

        const val TRANSFER_FILE_ACTIVE: String = "activeFile"

        const val TRANSFER_FILE_CURRENTBYTES: String = "currentBytes"

        const val TRANSFER_FILE_TOTALBYTES: String = "totalBytes"

        const val TRANSFER_STATE: String = "transfer state"

        const val TRANSFER_DEVICE: String = "device"

        const val TRANSFER_SETTINGS: String = "settings"

        /**
         * Extra key whose value is the number of collected receive errors.
         */
        const val TRANSFER_ERRORS: String = "transfer errors"
    }

    /**
     * Looks only at the last character of the incoming text. If it is one of ? : " * | / \ < >,
     * the text is returned without that character; otherwise null keeps the input. Example: "ab?"
     * becomes "ab", while "a?b" passes unchanged.
     */
    private val filter = InputFilter { source, start, end, dest, dstart, dend ->
        // filters out characters that are reserved in file names

        if (source.length < 1) {
            return@InputFilter null
        }

         val lastChar = source[source.length - 1]
         val reservedChars = "?:\"*|/\\<>"
         if (reservedChars.indexOf(lastChar) > -1) {
             // return the entered text without the reserved character
             return@InputFilter source.subSequence(0, source.length - 1)
         }

         // Returning null tells the framework to accept characters.
         null
     }
}
