/*
 * Maps the OkHttp reply to a b2_get_upload_url request onto an optional IB2GetUploadUrlListener.
 * Transport errors and non-2xx statuses reach the failure method. A 2xx body is parsed as
 * B2GetUploadUrlResponse, and its upload URL and authorization token go to the success method.
 */
package com.elsavo.photosync.services.backblaze

import java.io.IOException

import com.elsavo.photosync.services.backblaze.BackblazeRESTClient.IB2GetUploadUrlListener

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class B2GetUploadUrlCallback(private val listener: IB2GetUploadUrlListener?, private val client: BackblazeRESTClient) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        listener?.onGetUploadUrlFailure(e)
    }

    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response) {
        // Any status outside 200 to 299, such as 401 or 503, is handled as a failure and returns
        // before the success parsing.
        if (response.code < 200 || response.code > 299) {
            if (response.body != null) {
                // runCatching turns a body that is not valid B2Error JSON into null, so the
                // generic message is reported instead of an exception escaping.
                val error = runCatching { client.kotlinJSONMapper.readValue(response.body!!.string(), B2Error::class.java) }.getOrNull()
                if (error != null && listener != null) {
                    listener.onGetUploadUrlFailure(Exception(error.code))
                } else {
                    listener?.onGetUploadUrlFailure(Exception("Error getting upload url"))
                }
            } else {
                listener?.onGetUploadUrlFailure(Exception("Error getting upload url"))
            }
            return
        }
        if (response.body != null) {
            val getUploadUrlResponse = client.kotlinJSONMapper.readValue(response.body!!.string(),
                    B2GetUploadUrlResponse::class.java)
            if (listener != null) {
                // Both fields are asserted non-null, so a 2xx body lacking either throws from
                // onResponse instead of reaching the listener.
                listener.onGetUploadUrlSuccess(getUploadUrlResponse.uploadUrl!!, getUploadUrlResponse.authorizationToken!!)
            } else {
                listener?.onGetUploadUrlFailure(Exception("Error getting upload url"))
            }
        } else {
            listener?.onGetUploadUrlFailure(Exception("Error getting upload url"))
        }
    }

}
