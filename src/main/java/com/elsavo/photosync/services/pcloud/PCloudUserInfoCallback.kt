package com.elsavo.photosync.services.pcloud

import com.elsavo.photosync.PhotoSyncApp
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.apache.log4j.Logger

/**
 * Bridges the OkHttp user info request to the listener. A code of -1 marks failures that carry no
 * pCloud result code.
 */
internal class PCloudUserInfoCallback(
    private val listener: PCloudRESTClient.UserInfoListener?,
    private val client: PCloudRESTClient
) : Callback {
    /**
     * Called when the user info request could not be executed due to cancellation, a
     * connectivity problem or timeout. Because networks can fail during an exchange, it is
     * possible that the remote server accepted the request before the failure.
     */
    override fun onFailure(call: Call, e: IOException) {
        Logger.getLogger(PCloudRESTClient.TAG).error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(e, "Cannot get user info"))
        // The same message is logged and passed on, so the log matches what the listener reports.
        listener?.onUserInfoFailure(-1, PhotoSyncApp.getExceptionMessage(e, "Cannot get user info"))
    }

    /**
     * Called when the HTTP response was successfully returned by the remote server. The callback may
     * proceed to read the response body with [Response.body]. 
     */
    override fun onResponse(call: Call, response: Response) {
        // A missing body is reported as failure -1 instead of being parsed.
        response.body?.let { body ->
            val json = body.string()
            val userInfo: UserInfo = try {
                client.kotlinJSONMapper.readValue(json, UserInfo::class.java)
            } catch (e: IOException) {
                Logger.getLogger(PCloudRESTClient.TAG).error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(e, "Cannot get user info"))
                listener?.onUserInfoFailure(-1, PhotoSyncApp.getExceptionMessage(e, "Cannot get user info"))
                return
            }
            // Only a present result field triggers the listener. Without it, neither success nor
            // failure is reported.
            userInfo.result?.let {
                val result = it.toInt()
                // Result 0 is success. Any other code is passed on with its text from
                // pCloudErrorText.
                if (result == 0) {
                    listener?.onUserInfoSuccess(userInfo)
                } else {
                    listener?.onUserInfoFailure(result, client.pCloudErrorText(result))
                }
            }
        } ?: listener?.onUserInfoFailure(-1, "Error getting user info")
    }

}
