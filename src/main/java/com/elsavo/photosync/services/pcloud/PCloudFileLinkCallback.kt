/*
 * Handles the response to a file-link request by parsing the body with the client's
 * kotlinJSONMapper into RESgetfilelink. Result code 0 leads to onFileLinkSuccess, and any other
 * code to onFileLinkFailure with the client's error text. A network error, a missing body, a parse
 * error caught as IOException or a missing result code ends in a failure with code -1.
 */
package com.elsavo.photosync.services.pcloud

import com.elsavo.photosync.PhotoSyncApp
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.apache.log4j.Logger

class PCloudFileLinkCallback(var listener: PCloudRESTClient.FileLinkListener?, private var client: PCloudRESTClient): Callback {
    override fun onFailure(call: Call, e: IOException) {
        Logger.getLogger(PCloudRESTClient.TAG).error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(e, "Cannot get file link"))
        listener?.onFileLinkFailure(-1, PhotoSyncApp.getExceptionMessage(e, "Cannot get file link"))
    }

    override fun onResponse(call: Call, response: Response) {
            // Stays false until a parsed result has been reported, so the fallback below fires
            // only when nothing else did.
            var executed = false

            // The HTTP status is not checked; only the JSON result field decides.
            val json : String? = response.body?.string()

            if (json != null) {
                val res : RESgetfilelink? = try { client.kotlinJSONMapper.readValue(json, RESgetfilelink::class.java) } catch (e: IOException) { null }
                val resultCode : Int? = res?.result
                if (res != null && resultCode != null) {
                    executed = true
                    if (resultCode == 0) {
                        listener?.onFileLinkSuccess(res)
                    } else {
                        listener?.onFileLinkFailure(resultCode, client.pCloudErrorText(resultCode))
                    }
                }
            }

            if(!executed) {
                listener?.onFileLinkFailure(-1, "Error getting file link")
            }
    }
}
