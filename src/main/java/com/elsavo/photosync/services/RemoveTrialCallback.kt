/*
 * Handles the server's reply to a trial removal request. Network errors, bad statuses, unparsable
 * bodies and non-empty error fields reach the listener as failure text, while a found entry
 * removes its sku's trial from preferences before success is reported.
 */
package com.elsavo.photosync.services

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.inapp.maintenance.TrialActivationListener
import com.elsavo.photosync.settings.PhotoSyncPrefs

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

internal class RemoveTrialCallback(private val listener: TrialActivationListener?) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        listener?.onTrialActivationFailure(PhotoSyncApp.getExceptionMessage(e, "Error: "))
    }

    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response) {
        if (response.isSuccessful) {
            try {
                response.body?.let {
                    val body = it.string()
                    response.close()
                    val jsonObject = JSONObject(body)
                    // An error field holding an empty string is not treated as a failure, so
                    // processing goes on to the found check.
                    if (jsonObject.has("error")) {
                        if (jsonObject.getString("error").isNotEmpty()) {
                            listener?.onTrialActivationFailure(jsonObject.getString("error"))
                            return
                        }
                    }
                    // With neither a found object nor a non-empty error, neither listener method
                    // is called.
                    if (jsonObject.has("found")) {
                        PhotoSyncPrefs.removeTrial(jsonObject.getJSONObject("found").optString("sku", ""))
                        listener?.onTrialActivationSuccess()
                    }
                }
            } catch (e: JSONException) {
                listener?.onTrialActivationFailure(PhotoSyncApp.getExceptionMessage(e, "Error: "))
            }
        } else {
            // This reports the HTTP reason phrase, not the numeric code as the query callback
            // does.
            listener?.onTrialActivationFailure(response.message)
        }
    }
}
