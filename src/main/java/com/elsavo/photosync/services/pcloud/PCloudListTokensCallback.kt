/*
 * Parses the listtokens response with org.json. A result of 0 turns every element of the tokens
 * array into a Token and hands the list to the listener. Any other result reports that code with
 * the error text, and a transport or JSON error reports -1.
 */
package com.elsavo.photosync.services.pcloud

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.services.pcloud.data.Token
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import okhttp3.ResponseBody
import org.apache.log4j.Logger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class PCloudListTokensCallback(private var listener: PCloudRESTClient.ListTokensListener?): Callback {

    override fun onFailure(call: Call, e: IOException) {
        Logger.getLogger(PCloudRESTClient.TAG).error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(e, "Cannot list tokens"))
        listener?.onListTokensFailure(-1, PhotoSyncApp.getExceptionMessage(e, "Cannot list tokens"))
    }

    override fun onResponse(call: Call, response: Response) {
        // A non-success HTTP status is only logged; parsing still goes ahead and the JSON result
        // field decides the outcome.
        if (!response.isSuccessful) {
            Logger.getLogger(PCloudRESTClient.TAG).error(PhotoSyncApp.logInfo + "Cannot list tokens: " + response.message)
        }

        // If the body is not a JSON object, the listener gets a failure callback.
        try {
            val responseBody: ResponseBody? = response.body
            val json = JSONObject(responseBody!!.string())

            response.close()

            // A missing result field defaults to 0 and counts as success.
            if (json.optInt("result", 0) == 0) {

                // A missing or non-array tokens field leaves the list empty, and success is still
                // reported.
                val tokens: JSONArray? = json.optJSONArray("tokens")
                val tokenlist: MutableList<Token> = mutableListOf()

                if (tokens != null) {
                    val n : Int = tokens.length()
                    (0 until n).forEachIndexed { index, _ ->
                        val token: Token = Token(tokens.get(index) as JSONObject)
                        tokenlist.add(token);
                    }
                }

                listener?.onListTokensSuccess(tokenlist);

            } else {
                Logger.getLogger(PCloudRESTClient.TAG).error(PhotoSyncApp.logInfo + json.optString("error"))
                // A missing error field is passed on as an empty string.
                listener?.onListTokensFailure(json.optInt("result"), json.optString("error"))
            }

        } catch (e: JSONException) {
            Logger.getLogger(PCloudRESTClient.TAG).error(PhotoSyncApp.logInfo + "Cannot list tokens: " + e.message)
            listener?.onListTokensFailure(-1, "Cannot list tokens: " + e.message)
        }
    }
}
