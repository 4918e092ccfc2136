/*
 * Turns the reply to a create-folder request into a call on the optional listener. It reports -1
 * on transport errors and the HTTP code on non-2xx statuses, bad JSON or a non-null "error" field.
 * On success it reports the new folder id.
 */
package com.elsavo.photosync.services.zenfolio

import com.elsavo.photosync.PhotoSyncApp
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.apache.log4j.Logger
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

class CreateFolderResponseCallback(private val createListener: ZenfolioRESTClient.CreateFolderListener?) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        Logger.getLogger(ZenfolioRESTClient.TAG).error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(e, "No files found: "))
        createListener?.onCreateFolderFailure(-1, PhotoSyncApp.getExceptionMessage(e, "No files found: "))
    }

    override fun onResponse(call: Call, response: Response) {
        if (response.isSuccessful) {
            try {
                val responseString = response.body!!.string()
                val json = JSONObject(responseString)
                response.close()
                // Only a JSON null "error" reads as "null". A missing field gives "" and is
                // reported as a failure.
                if (json.optString("error") == "null") {
                    // The id comes from result.Id as a string, so {"Id": 42} gives "42". A missing
                    // result gives "", and a result without Id gives "0".
                    val folderId: String = json.optJSONObject("result")?.optLong("Id")?.toString() ?: ""
                    createListener?.onCreateFolderSuccess(folderId)
                } else {
                    createListener?.onCreateFolderFailure(response.code, "Error creating folder")
                }
            } catch (e: JSONException) {
                createListener?.onCreateFolderFailure(response.code, PhotoSyncApp.getExceptionMessage(e, ""))
            }
        } else {
            response.close()
            createListener?.onCreateFolderFailure(response.code, response.message)
        }
    }
}
