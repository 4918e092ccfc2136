/*
 * Exchanges an OAuth authorization code for tokens through the client's oauthService, after
 * pointing its PCloudApi at the given hostname. The access and refresh tokens are stored encrypted
 * with textEncryptor, together with the expiry time, user id, location id and hostname. Settings
 * are saved before userInfo continues the sign-in with a PCloudUserInfoAccessListener. Any
 * exception is logged and reported with its message, or with a generic text when it has none.
 */
package com.elsavo.photosync.services.pcloud

import com.github.scribejava.core.model.OAuth2AccessToken
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import java.util.Calendar
import org.apache.log4j.Logger
import org.json.JSONException
import org.json.JSONObject

suspend fun PCloudRESTClient.requestAccessToken(authcode: String?, listener: AbstractPhotoSyncTransferClient.OAuthAccessTokenListener?, hostname: String?) {
    try {
        if (authcode == null) {
            listener?.onReceivedAccessTokenFailed(-1, "Cannot receive access token")
            return
        }

        // Without an oauthService the function returns without notifying the listener.
        val service = oauthService ?: return

        val api = service.api as PCloudApi
        api.apiurl = hostname!!
        val response : OAuth2AccessToken? = service.getAccessToken(authcode)

        if (response == null) {
            listener?.onReceivedAccessTokenFailed(-1, "Cannot receive access token")
            return
        }

        try {
            val json = JSONObject(response.rawResponse)
            val refreshToken = json.optString("refresh_token")
            val accessToken = json.optString("access_token")
            val expiresIn = json.optInt("expires_in")
            val expiresIn_calendar = Calendar.getInstance()
            // An expires_in of 3600 stores a time one hour after now, in epoch milliseconds; a
            // missing value stores the current time.
            expiresIn_calendar.add(Calendar.SECOND, expiresIn)
            setPreference("access_token", textEncryptor!!.encrypt(accessToken))
            setPreference("refresh_token", textEncryptor!!.encrypt(refreshToken))
            setPreference("expires", expiresIn_calendar.timeInMillis)
            setPreference("pref-user-id", json.optLong("uid", 0))
            setPreference("pref-location-id", json.optInt("locationid", 1))
            setPreference("pref-api-hostname", hostname)
            saveSettings()
            userInfo(PCloudUserInfoAccessListener(this, listener))
        } catch (e: JSONException) {
            listener?.onReceivedAccessTokenFailed(-1, "Cannot receive access token")
        }

    } catch (e: Exception) {
        val message = e.message ?: "Cannot receive access token"
        Logger.getLogger(PCloudRESTClient.TAG).error(PhotoSyncApp.logInfo + message)
        listener?.onReceivedAccessTokenFailed(-1, message)
    }
}
