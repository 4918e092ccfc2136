package com.elsavo.photosync.services

import com.elsavo.photosync.PhotoSyncApp

import java.io.IOException
import java.util.ArrayList

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

/**
 * The "alive" answer is a JSON object: servicename, system, devicetype, an optional "mac" array
 * and an optional "photokit" flag.
 */
internal class BaseUrlIsAliveCallback(private val listener: PhotoSyncRESTClientIsAliveListener?) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        listener?.onFailure(PhotoSyncApp.getExceptionMessage(e, "Error: "))
    }

    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response) {
        if (response.isSuccessful) {
            try {
                val body = response.body?.string() ?: ""
                response.close()
                val json = JSONObject(body)
                val macs = ArrayList<String>()
                json.optJSONArray("mac")?.let {
                    for (i in 0 until it.length()) {
                        macs.add(it.optString(i))
                    }
                }
                listener?.onSuccess(
                    json.optString("servicename", ""),
                    macs,
                    json.optString("system", ""),
                    json.optString("devicetype", ""),
                    json.optBoolean("photokit", false)
                )
            } catch (e: JSONException) {
                listener?.onFailure(PhotoSyncApp.getExceptionMessage(e, "Error: "))
            }
        } else {
            listener?.onFailure("Error " + response.code)
            response.close()
        }
    }
}
