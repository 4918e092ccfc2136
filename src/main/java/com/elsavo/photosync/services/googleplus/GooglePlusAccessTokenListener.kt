/*
 * Ends a token flow after a user-info request by storing the returned display name and saving
 * settings on success.
 */
package com.elsavo.photosync.services.googleplus

import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import org.json.JSONObject

internal class GooglePlusAccessTokenListener(private val listener: AbstractPhotoSyncTransferClient.OAuthAccessTokenListener?, private val client: GooglePlusRESTClient) : AbstractPhotoSyncTransferClient.JSONObjectResponseListener {

    override fun onJSONObjectResponseSuccess(response: JSONObject) {
        client.setPreference("pref-displayname", response.optString("pref-displayname"))
        client.saveSettings()
        if (listener != null) listener.onReceivedAccessToken()
    }

    /**
     * The failure is not passed on: the listener still hears that the token was received, so the
     * flow completes either way.
     */
    override fun onJSONObjectResponseFailure(statusCode: Int, statusText: String) {
        if (listener != null) listener.onReceivedAccessToken()
    }

}
