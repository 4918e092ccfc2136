package com.elsavo.photosync.services.onedrive

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.media.RemoteFile
import java.io.IOException
import java.util.ArrayList
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.apache.log4j.Logger
import org.json.JSONException
import org.json.JSONObject

/**
 * Turns the sharedWithMe listing into OneDriveFile entries. They are appended to the caller's
 * list, and that same list goes to the listener.
 */
class SharedWithMeResponseCallback(
    private val listener: OneDriveRESTClient.LoadDirectoryListener?,
    private val files: ArrayList<RemoteFile>,
    private val foldersOnly: Boolean
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        Logger.getLogger(OneDriveRESTClient.TAG).error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(e, "Cannot get shared folders"))
        listener?.onLoadDirectoryFailure(-1, PhotoSyncApp.getExceptionMessage(e, ""))
    }

    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response) {
        try {
            if (!response.isSuccessful) {
                response.close()
                listener?.onLoadDirectoryFailure(response.code, response.message)
                return
            }
            // The body is read fully into a string before the response is closed, because it can
            // be consumed only once.
            val obj = JSONObject(response.body!!.string())
            response.close()
            // A reply with no "value" array still counts as success, and the list is left as it
            // was.
            if (obj.optJSONArray("value") != null) {
                val directories = obj.optJSONArray("value")
                val len = directories.length()
                for (l in 0 until len) {
                    val dirObject = directories.optJSONObject(l)
                    val fo = OneDriveFile(dirObject)
                    // Hidden items are always skipped. With foldersOnly, non-folders are skipped
                    // too.
                    if (foldersOnly) {
                        if (fo.isDirectory && !fo.isHidden()) files.add(fo)
                    } else if (!fo.isHidden()) {
                        files.add(fo)
                    }
                }
            }
            // The unchecked cast only holds while the list has nothing but OneDriveFile entries,
            // which is all this loop adds.
            @Suppress("UNCHECKED_CAST")
            listener?.onLoadDirectorySuccess(files as ArrayList<OneDriveFile>)
        } catch (e: JSONException) {
            // Parse errors carry the HTTP status code. Transport failures use -1.
            listener?.onLoadDirectoryFailure(response.code, PhotoSyncApp.getExceptionMessage(e, ""))
        }
    }
}
