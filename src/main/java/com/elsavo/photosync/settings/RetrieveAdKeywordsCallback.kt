/*
 * OkHttp callback that replaces the shared ad keyword list with the keywords array from a JSON
 * response. Connection failures and non-success statuses are only logged, and the existing list
 * stays untouched.
 */
package com.elsavo.photosync.settings

import com.elsavo.photosync.PhotoSyncApp
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.apache.log4j.Logger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class RetrieveAdKeywordsCallback : Callback {
    override fun onFailure(
        call: Call,
        e: IOException,
    ) {
        Logger.getLogger(PhotoSyncPrefs.TAG)
            .debug(PhotoSyncApp.logInfo + "Cannot connect to vendor.example to get the adwords list")
    }

    override fun onResponse(
        call: Call,
        response: Response,
    ) {
        if (!response.isSuccessful) {
            Logger.getLogger(PhotoSyncPrefs.TAG)
                .debug(PhotoSyncApp.logInfo + "Cannot connect to vendor.example to get the adwords list")
            response.close()
        } else {
            try {
                val responseData: String = response.body!!.string()
                val json = JSONObject(responseData)
                response.close()
                // org.json's get throws JSONException for a missing key, so a reply without
                // keywords ends in the silent catch and keeps the old list.
                if (json["keywords"] != null) {
                    val array = json["keywords"] as JSONArray
                    // Clearing first makes the reply replace the list instead of adding to it.
                    PhotoSyncPrefs.adKeywords.clear()
                    for (i in 0 until array.length()) {
                        PhotoSyncPrefs.adKeywords.add(array.getString(i))
                    }
                }
            } catch (je: JSONException) {
            }
        }
    }
}
