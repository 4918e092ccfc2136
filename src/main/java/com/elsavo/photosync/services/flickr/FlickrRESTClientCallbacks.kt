/*
 * Builds the listener and OkHttp Callback objects that FlickrRESTClient's requests report through.
 * The OkHttp callbacks send a non-2xx status on with its code and message. A 2xx body is parsed
 * with the client's kotlinJSONMapper, and a stat of "fail" is reported with Flickr's own code and
 * message. In the JSON callbacks, a transport error or a parse exception becomes status 400. The
 * latch callbacks let a blocking caller wait for an asynchronous lookup, and they count down on
 * failure too, so the waiter is always released. downloadFlickrFileCallback writes the body to a
 * temp file and deletes that file on failure or cancellation.
 */
package com.elsavo.photosync.services.flickr

import com.elsavo.background.CoroutinesAsyncTask
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.CountDownLatch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.apache.log4j.Logger

/**
 * Stores the user's NSID once the user lookup after sign-in answers, then reports the login.
 */
internal fun userIdListener(listener: FlickrRESTClient.OAuthAccessTokenListener?, client: FlickrRESTClient) =
    object : FlickrRESTClient.UserIDListener {
        override fun onSuccess(obj: UserResult) {
            // Uses nsid first, then id. If the lookup returned neither, an empty string is stored
            // and the login is still reported as received.
            client.setPreference(FlickrRESTClient.PROPERTY_DISPLAY_USERID, obj.user?.nsid ?: obj.user?.id ?: "")
            // The id is saved before the listener hears of the login, so code that reacts to the
            // login can read the stored id.
            client.saveSettings()
            listener?.onReceivedAccessToken()
        }

        override fun onFailure(statusCode: Int, statusText: String) {
            listener?.onReceivedAccessTokenFailed(statusCode, statusText)
        }
    }

/**
 * Reply of flickr.photosets.create; the new photoset id is reported as the folder id.
 */
internal fun createPhotosetCallback(listener: FlickrRESTClient.CreateFolderListener?, client: FlickrRESTClient) = object : Callback {
    override fun onFailure(call: Call, e: IOException) {
        // An IOException means no HTTP reply arrived, so it is reported as 400 with the
        // exception's message or a fixed text.
        listener?.onCreateFolderFailure(400, e.message ?: "photosets.create error")
    }

    override fun onResponse(call: Call, response: Response) {
        if (!response.isSuccessful) {
            listener?.onCreateFolderFailure(response.code, response.message)
            // Closing here returns the connection before the early return, because the body is
            // never read on this path.
            response.close()
            return
        }
        // string() reads the whole body, so the response can be closed before parsing. A missing
        // body becomes an empty string, and the catch below handles it if it cannot be parsed.
        val string = response.body?.string() ?: ""
        response.close()
        try {
            val result = client.kotlinJSONMapper.readValue(string, CreatePhotosetResult::class.java)
            val photoset = result.photoset
            // A 2xx reply can still carry stat "fail". A reply without a photoset is treated the
            // same way, because there is no id to report.
            if (result.stat == "fail" || photoset == null) {
                Logger.getLogger(FlickrRESTClient.TAG).error(PhotoSyncApp.logInfo + "photosets.create error " + result.code + ": " + result.message)
                // If Flickr's code or message is null, 400 and the fixed text take its place. For
                // example, {"stat":"fail"} alone reports 400 and "photosets.create error".
                listener?.onCreateFolderFailure(result.code ?: 400, result.message ?: "photosets.create error")
            } else {
                listener?.onCreateFolderSuccess(photoset.id)
            }
        } catch (e: Exception) {
            // A body that cannot be mapped to CreatePhotosetResult is also reported as 400.
            listener?.onCreateFolderFailure(400, e.message ?: "photosets.create error")
        }
    }
}

/**
 * Reply of flickr.photosets.addPhoto.
 */
internal fun addPhotoToPhotosetCallback(listener: FlickrRESTClient.AddPhotoListener?, client: FlickrRESTClient) = object : Callback {
    override fun onFailure(call: Call, e: IOException) {
        listener?.onAddPhotoFailure(400, e.message ?: "photosets.addPhoto error")
    }

    override fun onResponse(call: Call, response: Response) {
        if (!response.isSuccessful) {
            listener?.onAddPhotoFailure(response.code, response.message)
            response.close()
            return
        }
        val string = response.body?.string() ?: ""
        response.close()
        try {
            val result = client.kotlinJSONMapper.readValue(string, AddPhotoResult::class.java)
            // Only stat decides the outcome here, because addPhoto returns no id to check.
            if (result.stat == "fail") {
                Logger.getLogger(FlickrRESTClient.TAG).error(PhotoSyncApp.logInfo + "photosets.addPhoto error " + result.code + ": " + result.message)
                listener?.onAddPhotoFailure(result.code ?: 400, result.message ?: "photosets.addPhoto error")
            } else {
                listener?.onAddPhotoSuccess()
            }
        } catch (e: Exception) {
            listener?.onAddPhotoFailure(400, e.message ?: "photosets.addPhoto error")
        }
    }
}

/**
 * Hands the photostream info to onResult and releases the waiting thread; a failure leaves the
 * result unset.
 */
internal fun getPhotosCallback(latch: CountDownLatch, onResult: (GetPhotosResult) -> Unit) =
    object : FlickrRESTClient.GetPhotosListener {
        override fun onSuccess(obj: GetPhotosResult) {
            // onResult runs before countDown, so the value is set before the waiting thread
            // returns from await.
            onResult(obj)
            latch.countDown()
        }

        override fun onFailure(statusCode: Int, statusText: String) {
            // onResult is never called, so the caller keeps whatever value it held before it
            // waited.
            latch.countDown()
        }
    }

/**
 * Hands the URL of the original rendition to onResult and releases the waiting thread. Without a
 * URL, the given default stays in place.
 */
internal fun downloadUrlCallback(downloadurl: String, client: FlickrRESTClient, latch: CountDownLatch, onResult: (String) -> Unit) =
    object : FlickrRESTClient.GetOriginalListener {
        override fun onGetOriginalSuccess(originalURL: String?) {
            // A null URL falls back to downloadurl. For example, a sizes reply without an original
            // rendition hands back the URL the caller passed in.
            onResult(originalURL ?: downloadurl)
            latch.countDown()
        }

        override fun onGetOriginalFailure(statusCode: Int, errorInfo: String?) {
            Logger.getLogger(FlickrRESTClient.TAG).error(PhotoSyncApp.logInfo + "getSizes error " + statusCode + ": " + errorInfo)
            // Only logs and releases the waiter. The caller's own default stays in place, because
            // onResult is not called.
            latch.countDown()
        }
    }

/**
 * Streams the download into tempfile. A cancelled task cancels the call and deletes the file.
 */
internal fun downloadFlickrFileCallback(
    tempfile: File,
    listener: AbstractPhotoSyncTransferClient.DownloadFileListener?,
    remoteFile: RemoteFile,
    task: CoroutinesAsyncTask<*, *, *>?,
    downloadCall: Call?
) = object : Callback {
    override fun onFailure(call: Call, e: IOException) {
        // Removes any partly written file, so no incomplete file is left behind.
        tempfile.delete()
        listener?.onFileDownloadFailure(remoteFile, -1, PhotoSyncApp.getExceptionMessage(e, "Cannot download file: "))
    }

    override fun onResponse(call: Call, response: Response) {
        if (!response.isSuccessful) {
            listener?.onFileDownloadFailure(remoteFile, response.code, "Cannot download file: " + response.message)
            response.close()
            return
        }
        try {
            val inputStream = response.body!!.byteStream()
            FileOutputStream(tempfile).use { outputStream ->
                val buf = ByteArray(4096)
                var downloaded = 0L
                var n: Int
                // also stores each read count in n. The loop ends when read returns -1 at the end
                // of the stream.
                while (inputStream.read(buf).also { n = it } != -1) {
                    outputStream.write(buf, 0, n)
                    downloaded += n
                    // Cancellation is checked after each chunk is written, so at most one more
                    // chunk of up to 4096 bytes lands in the file. Cancelling the call stops
                    // OkHttp from fetching the rest.
                    if (task != null && task.isCancelled) {
                        downloadCall?.cancel()
                        break
                    }
                    // downloaded is cumulative. After three full reads it is 12288, reported
                    // against remoteFile.length.
                    listener?.onFileDownloadProgress(remoteFile, downloaded, remoteFile.length)
                }
            }
            response.close()
            // break leaves the loop just as the end of the stream does, so cancellation is checked
            // again to tell the two cases apart. A task cancelled after the last chunk also ends
            // up here.
            if (task != null && task.isCancelled) {
                tempfile.delete()
                listener?.onFileDownloadFailure(remoteFile, -1, "Canceled")
            } else {
                listener?.onFileDownloadSuccess(remoteFile, 200, "success")
            }
        } catch (e: IOException) {
            // Covers read, write and file-open errors alike: the connection is released and the
            // partial file removed before the failure is reported.
            response.close()
            tempfile.delete()
            listener?.onFileDownloadFailure(remoteFile, -1, PhotoSyncApp.getExceptionMessage(e, "Cannot download file: "))
        }
    }
}

/**
 * Reply of flickr.photos.delete.
 */
internal fun deleteRemoteFileCallback(listener: AbstractPhotoSyncTransferClient.DeleteFileListener?, client: FlickrRESTClient) = object : Callback {
    override fun onFailure(call: Call, e: IOException) {
        listener?.onFileDeleteFailure(400, e.message ?: "photos.delete error")
    }

    override fun onResponse(call: Call, response: Response) {
        if (!response.isSuccessful) {
            listener?.onFileDeleteFailure(response.code, response.message)
            response.close()
            return
        }
        val string = response.body?.string() ?: ""
        response.close()
        try {
            // The delete reply is read with AddPhotoResult, and only its stat, code and message
            // decide the outcome.
            val result = client.kotlinJSONMapper.readValue(string, AddPhotoResult::class.java)
            if (result.stat == "fail") {
                listener?.onFileDeleteFailure(result.code ?: 400, result.message ?: "photos.delete error")
            } else {
                // A fixed 200 and "success" are reported, whatever status the reply carried.
                listener?.onFileDeleteSuccess(200, "success")
            }
        } catch (e: Exception) {
            listener?.onFileDeleteFailure(400, e.message ?: "photos.delete error")
        }
    }
}

/**
 * Prepares the downloaded original for the full-screen viewer and reports it.
 */
internal fun downloadListener(
    client: FlickrRESTClient,
    file: RemoteFile,
    fullscreenFile: File,
    listener: AbstractPhotoSyncTransferClient.CreateFullScreenPreviewListener?
) = object : AbstractPhotoSyncTransferClient.DownloadFileListener {
    override fun onFileDownloadSuccess(f: RemoteFile, statusCode: Int, statusText: String) {
        // The full-screen file is prepared before success is reported, so the preview listener
        // gets a file that is ready to show.
        client.processFileForFullScreenPreview(file, fullscreenFile)
        // Reports the file given to downloadListener, with status 0, rather than the f and
        // statusCode that the download passed in.
        listener?.onFileDownloadSuccess(file, 0, "success")
    }

    override fun onFileDownloadFailure(f: RemoteFile, statusCode: Int, statusText: String) {
        // Failure and progress are forwarded unchanged, except that the reported file is always
        // the one given to downloadListener.
        listener?.onFileDownloadFailure(file, statusCode, statusText)
    }

    override fun onFileDownloadProgress(f: RemoteFile, downloaded: Long, total: Long) {
        listener?.onFileDownloadProgress(file, downloaded, total)
    }
}
