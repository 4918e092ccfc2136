/*
 * Completes the access-token flow after user info is fetched: a successful response stores its
 * display name and saves settings.
 */
package com.elsavo.photosync.services.googleplus

import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import org.json.JSONObject

internal class TokenUserInfoListener(private val client: GooglePlusRESTClient, private val listener: AbstractPhotoSyncTransferClient.OAuthAccessTokenListener?) : AbstractPhotoSyncTransferClient.JSONObjectResponseListener {

    override fun onJSONObjectResponseSuccess(response: JSONObject) {
        client.setPreference("pref-displayname", response.optString("pref-displayname"))
        client.saveSettings()
        if (listener != null) listener!!.onReceivedAccessToken()
    }

    /**
     * Failure still signals that the token was received, so the caller's flow finishes whether or
     * not the display name was stored.
     */
    override fun onJSONObjectResponseFailure(statusCode: Int, statusText: String) {
        if (listener != null) listener!!.onReceivedAccessToken()
    }

}
