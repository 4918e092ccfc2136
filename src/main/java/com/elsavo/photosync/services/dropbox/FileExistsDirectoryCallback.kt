/*
 * Sends the result of a Dropbox metadata request to the FileExistsListener, if one was given:
 * success with the returned JSON, or failure with a code and a message. onFailure handles
 * transport errors. onResponse handles HTTP errors, an error_summary in the body, malformed JSON,
 * and an entry whose kind (folder or file) is not the kind that isDirectory asks for. Errors are
 * logged except for non-successful HTTP replies.
 */
package com.elsavo.photosync.services.dropbox

import com.elsavo.photosync.PhotoSyncApp
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.apache.log4j.Logger
import org.json.JSONException
import org.json.JSONObject

/**
 * OkHttp callback to a file exists requests
 *
 */
class FileExistsDirectoryCallback(listener: DropboxRESTClient.FileExistsListener?, accessToken: String?, isDirectory: Boolean) : Callback {
    /**
     * All three fields are set once in init. With a null listener no outcome is reported, but the
     * checks and logging still run.
     */
    private val listener: DropboxRESTClient.FileExistsListener?
    private val accessToken: String?
    private val isDirectory: Boolean
    /**
     * A transport error has no HTTP reply, so -1 is passed as the code, a value that no HTTP
     * status takes.
     */
    override fun onFailure(call: Call, e: IOException) {
        // Handle the error
        Logger.getLogger(DropboxRESTClient.TAG).error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(e, "Error checking for file: "))
        if (listener != null) {
            listener.onFileExistsFailure(-1, PhotoSyncApp.getExceptionMessage(e, "Error checking for file: "))
        }
    }

    override fun onResponse(call: Call, response: Response) {
        if (!response.isSuccessful) {
            // Without an access token the failure is reported as an authorization problem
            if (listener != null) {
                listener.onFileExistsFailure(if (accessToken != null && !accessToken.isEmpty()) response.code else DropboxRESTClient.DROPBOX_EXCEPTION_UNAUTHORIZED, "Path not found")
            }
            response.close()
            return
        }
        try {
            // The body is read whole into a string before parsing, because an OkHttp body can be
            // consumed only once.
            val responseString = response.body!!.string()
            val json = JSONObject(responseString)

            // Close the response to release resources
            response.close()

            // Check for API level error
            val errorSummary = json.optString("error_summary", "")
            // An error_summary in a successful reply is an API-level failure. It is reported with
            // the HTTP status code, not with a Dropbox error code.
            if (errorSummary.length > 0) {
                Logger.getLogger(DropboxRESTClient.TAG).error(PhotoSyncApp.getLogInfo() + json.optString("error_summary"))
                if (listener != null) {
                    listener.onFileExistsFailure(response.code, json.optString("error_summary"))
                }
                return
            }

            // Check if entry found is as expected
            val dropboxFile = DropboxFile(json)
            // The entry matches only if its kind equals the requested kind. For example, asking
            // for a folder and getting a file fails with 400 and "not found", and so does the
            // reverse.
            if (isDirectory) {
                if (dropboxFile.isDirectory) {
                    if (listener != null) {
                        listener.onFileExistsSuccess(json)
                    }
                } else {
                    if (listener != null) {
                        listener.onFileExistsFailure(400, "not found")
                    }
                }
            } else {
                if (dropboxFile.isDirectory) {
                    if (listener != null) {
                        listener.onFileExistsFailure(400, "not found")
                    }
                } else {
                    if (listener != null) {
                        listener.onFileExistsSuccess(json)
                    }
                }
            }
        } catch (e: JSONException) {
            // A malformed response is reported as a failure
            Logger.getLogger(DropboxRESTClient.TAG).error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(e, "Error checking for file: "))
            if (listener != null) {
                listener.onFileExistsFailure(response.code, PhotoSyncApp.getExceptionMessage(e, "Error checking for file: "))
            }
        }
    } // end onResponse

    /**
     * Copies the constructor parameters into the fields. This is allowed because the vals declared
     * above have no initializer.
     */
    init {
        this.listener = listener
        this.accessToken = accessToken
        this.isDirectory = isDirectory
    }
}
