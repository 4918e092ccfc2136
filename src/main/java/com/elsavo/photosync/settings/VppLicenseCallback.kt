/*
 * OkHttp callback that handles the license server's JSON reply to the request sent by
 * checkVPPLicense. An error field is logged and ends the handling. A message of exactly Success
 * stamps the local user id onto the reply, keeps it in memory and stores an encrypted copy as a
 * preference. Any other reply is ignored, and parse or state failures are logged rather than
 * rethrown.
 */
package com.elsavo.photosync.settings

import com.elsavo.photosync.PhotoSyncApp
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.apache.log4j.Logger
import org.json.JSONException
import org.json.JSONObject

class VppLicenseCallback : Callback {

    override fun onFailure(
        call: Call,
        e: IOException,
    ) {
        Logger.getLogger(PhotoSyncPrefs.TAG)
            .debug(PhotoSyncApp.logInfo + "Cannot connect to vendor.example to check the vpp license")
    }

    override fun onResponse(
        call: Call,
        response: Response,
    ) {
        // A non-success status is only logged; the body is closed unread and nothing is stored.
        if (!response.isSuccessful) {
            Logger.getLogger(PhotoSyncPrefs.TAG)
                .debug(PhotoSyncApp.logInfo + "Cannot connect to vendor.example to check the vpp license")
            response.close()
        } else {
            try {
                val responseData: String = response.body!!.string()
                if (responseData != null) Logger.getLogger(PhotoSyncPrefs.TAG).debug("license response received")
                val json = JSONObject(responseData)
                response.close()
                // An error field wins over any message: a reply {error, message: expired} logs
                // expired and returns before anything is stored.
                if (json.has("error")) {
                    var errorMessage = ""
                    if (json.has("message")) {
                        errorMessage = json.getString("message")
                    } else {
                        errorMessage = "License not found"
                    }
                    Logger.getLogger(PhotoSyncPrefs.TAG)
                        .error(PhotoSyncApp.logInfo + errorMessage)
                    return
                }
                if (json.has("message") && (json.getString("message") == "Success")) {
                    // Adding the user id before storing means the saved license carries the same
                    // user id that the request sent.
                    json.put("user_id", PhotoSyncPrefs.getUUID().toString())
                    PhotoSyncPrefs.vpplicense = json
                    // The preference holds the encrypted JSON text, while the in-memory copy keeps
                    // the plain object.
                    PhotoSyncPrefs.setStringPreference("vpp_license", PhotoSyncApp.encrypt(json.toString()))
                }
            } catch (je: JSONException) {
                Logger.getLogger(PhotoSyncPrefs.TAG)
                    .error(
                        PhotoSyncApp.logInfo + PhotoSyncApp
                            .getExceptionMessage(je, "checkVPPLicense: "),
                    )
            } catch (npe: NullPointerException) {
                // A missing body makes the !! above throw, and that exception is logged here.
                Logger.getLogger(PhotoSyncPrefs.TAG)
                    .error(
                        PhotoSyncApp.logInfo + PhotoSyncApp
                            .getExceptionMessage(npe, "checkVPPLicense: "),
                    )
            } catch (ise: IllegalStateException) {
                Logger.getLogger(PhotoSyncPrefs.TAG)
                    .error(
                        PhotoSyncApp.logInfo + PhotoSyncApp
                            .getExceptionMessage(ise, "checkVPPLicense: "),
                    )
            }
        }
    }
}
