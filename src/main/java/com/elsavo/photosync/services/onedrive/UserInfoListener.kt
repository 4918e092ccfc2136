/*
 * Completes account setup after the user-info response arrives. It copies the display name, the
 * root directory and the account type into stored settings, marks the configuration as configured
 * and saves. Only then does it tell the OAuth listener that the token is ready; a failure is
 * logged and its status is forwarded instead.
 */
package com.elsavo.photosync.services.onedrive

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.settings.PhotoSyncPrefs
import org.apache.log4j.Logger
import org.json.JSONObject

class UserInfoListener(private val config: ServiceConfiguration,
                       private val client: OneDriveRESTClient,
                       private val listener: AbstractPhotoSyncTransferClient.OAuthAccessTokenListener?) : AbstractPhotoSyncTransferClient.JSONObjectResponseListener {

    override fun onJSONObjectResponseSuccess(userInfoResponse: JSONObject) {
        // optString returns an empty string for keys missing from the response, so any absent
        // value is stored as empty.
        PhotoSyncPrefs.setPreference(config, "pref-displayname", userInfoResponse.optString("pref-displayname"))
        PhotoSyncPrefs.setPreference(config, "rootDirectory", userInfoResponse.optString("rootDirectory"))
        client.setPreference("account_type", userInfoResponse.optString("account_type"))
        config.isConfigured = true

        // Saving comes before the callback, so the listener is told of success only after
        // saveSettings has run.
        client.saveSettings()

        listener?.onReceivedAccessToken()
    }

    override fun onJSONObjectResponseFailure(statusCode: Int, statusText: String) {
        Logger.getLogger(OneDriveRESTClient.TAG).error(PhotoSyncApp.getLogInfo() + "authorizationCodeForServiceEndpoint failure: $statusText")
        listener?.onReceivedAccessTokenFailed(statusCode, statusText)
    }
}
