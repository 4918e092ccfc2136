/*
 * Takes the reply to the drive-info request and reshapes it into a flat settings object: display
 * name, total, used and remaining quota, a fixed root directory and an account type. Transport
 * errors are logged and reach the listener with code -1. Non-2xx replies pass on their HTTP code
 * and message. Malformed or incomplete JSON is reported with the reply's code.
 */
package com.elsavo.photosync.services.onedrive

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.apache.log4j.Logger
import org.json.JSONException
import org.json.JSONObject

class GetUserInfoCallback(private val listener: AbstractPhotoSyncTransferClient.JSONObjectResponseListener?) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        Logger.getLogger(OneDriveRESTClient.TAG).error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(e, "Cannot update file date: "))
        listener?.onJSONObjectResponseFailure(-1, PhotoSyncApp.getExceptionMessage(e, ""))
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            if (!response.isSuccessful) {
                response.close()
                if (listener != null) {
                    listener.onJSONObjectResponseFailure(response.code, response.message)
                    return
                }
            } else {
                val responseBody = response.body!!
                val jsonData = JSONObject(responseBody.string())
                response.close()
                val photoSyncJsonObject = JSONObject()
                // optJSONObject returns null when owner, user or quota is absent, so the chained
                // call throws NullPointerException, which is caught below and reported as a
                // failure.
                photoSyncJsonObject.put("pref-displayname", jsonData.optJSONObject("owner").optJSONObject("user").optString("displayName"))
                // Each quota figure defaults to 0 when its key is missing from an existing quota
                // object.
                photoSyncJsonObject.put("pref-quota", jsonData.optJSONObject("quota").optLong("total", 0L))
                photoSyncJsonObject.put("pref-quota-used", jsonData.optJSONObject("quota").optLong("used", 0L))
                photoSyncJsonObject.put("pref-quota-remaining", jsonData.optJSONObject("quota").optLong("remaining", 0L))
                photoSyncJsonObject.put("rootDirectory", "root")

                // A missing driveType counts as business and maps to adal; any other value, for
                // example personal, maps to msa.
                val driveType = jsonData.optString("driveType", "business")
                val photoSyncAccountType = if (driveType == "business") {
                    "adal"
                } else {
                    "msa"
                }
                photoSyncJsonObject.put("account_type", photoSyncAccountType)

                if (listener != null) {
                    listener.onJSONObjectResponseSuccess(photoSyncJsonObject)
                    return
                }
            }
        } catch (e: JSONException) {
            listener?.onJSONObjectResponseFailure(response.code, PhotoSyncApp.getExceptionMessage(e, ""))

        } catch (e: NullPointerException) {
            listener?.onJSONObjectResponseFailure(response.code, PhotoSyncApp.getExceptionMessage(e, ""))

        }
    }
}
