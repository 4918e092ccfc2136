/*
 * Used by TokenResponseHandler once tokens are saved, it copies the display name from the
 * user-info response into preferences and persists them.
 */
package com.elsavo.photosync.services.googleplus

import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import org.json.JSONObject

internal class UserInfoResponseListener(private val client: GooglePlusRESTClient, private val listener: AbstractPhotoSyncTransferClient.OAuthAccessTokenListener?) : AbstractPhotoSyncTransferClient.JSONObjectResponseListener {

    override fun onJSONObjectResponseSuccess(response: JSONObject) {
        client.setPreference("pref-displayname", response.optString("pref-displayname"))
        client.saveSettings()
        if (listener != null) listener!!.onReceivedAccessToken()
    }

    /**
     * The status and text are discarded; the listener hears the same success callback as above,
     * since the tokens are already stored.
     */
    override fun onJSONObjectResponseFailure(statusCode: Int, statusText: String) {
        if (listener != null) listener!!.onReceivedAccessToken()
    }

}
