package com.elsavo.photosync.services.box

import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import org.json.JSONObject

/*
* Implementation of the Callback to return result of user info
* */

internal class UserInfoCompletionListener(private val boxClient: BoxRESTClient, private val listener: AbstractPhotoSyncTransferClient.OAuthAccessTokenListener?) : BoxRESTClient.UserInfoListener {

    /**
     * Absent keys store "" for the names and 0 for max upload size, because optString and optLong
     * return those defaults.
     */
    override fun onUserInfoSuccess(response: JSONObject) {
        boxClient.setPreference("pref-username", response.optString("login"))
        boxClient.setPreference("pref-displayname", response.optString("name"))

        boxClient.setPreference("pref-max-upload-size", response.optLong("max_upload_size"))

        // Set configuration to enabled
        val serviceConfiguration = boxClient.serviceConfiguration
        // The configured flag is set before saving so it is persisted, and the listener hears
        // success only after the save.
        serviceConfiguration?.isConfigured = true

        // Save settings
        boxClient.saveSettings()

        // Send back message that we are done getting and storing the token
        listener?.onReceivedAccessToken()
    }

    override fun onUserInfoFailure(statusCode: Int, statusText: String) {
        listener?.onReceivedAccessTokenFailed(statusCode, statusText)
    }

}
