/*
 * Turns a query response into a JSONObject for an optional listener. A successful body is parsed
 * and passed to onSuccess, while network errors, non-2xx statuses and unparsable bodies reach
 * onFailure as text.
 */
package com.elsavo.photosync.services

import com.elsavo.photosync.PhotoSyncApp

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

internal class QueryTrialsCallback(private val listener: PhotoSyncRESTClientJSONListener?) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        listener?.onFailure(PhotoSyncApp.getExceptionMessage(e, "Error: "))
    }

    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response) {
        // A non-2xx status reports only its code, so 404 gives "Error 404" and the body is not
        // read.
        if (response.isSuccessful) {
            try {
                // If a successful response has a null body, neither listener method is called.
                response.body?.let {
                    val body = it.string()
                    response.close()
                    val jsonObject = JSONObject(body)
                    listener?.onSuccess(jsonObject)
                }
            } catch (e: JSONException) {
                listener?.onFailure(PhotoSyncApp.getExceptionMessage(e, "Error: "))
            }
        } else {
            listener?.onFailure("Error " + response.code)
        }
    }
}
