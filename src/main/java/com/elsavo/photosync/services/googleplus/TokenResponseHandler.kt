/*
 * Receives the result of the token exchange. On success it stores the encrypted access and refresh
 * tokens with an expiry time, resets the user name, display name and target folder, marks the
 * service configured, saves settings and requests user info, whose listener then notifies the
 * caller. On failure it reports -1 to the listener. In both cases the auth state is updated with
 * the response or exception and saved.
 */
package com.elsavo.photosync.services.googleplus

import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import java.util.Calendar
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationService
import net.openid.appauth.TokenResponse

internal class TokenResponseHandler(private val client: GooglePlusRESTClient, private val listener: AbstractPhotoSyncTransferClient.OAuthAccessTokenListener?) : AuthorizationService.TokenResponseCallback {

    override fun onTokenRequestCompleted(
        response: TokenResponse?,
        ex: AuthorizationException?
    ) {
        if (response != null) {
            // exchange succeeded
            val expires_in = response.accessTokenExpirationTime
            val expires = Calendar.getInstance()
            // Uses the token's absolute expiration in milliseconds when present; otherwise expiry
            // is one hour from now, because 3600 seconds are added to the current time.
            if (expires_in != null) expires.setTimeInMillis(expires_in) else expires.add(Calendar.SECOND, 3600)

            client.setPreference("pref-accesstoken", client.textEncryptor!!.encrypt(response.accessToken))
            client.setPreference("pref-refreshtoken", client.textEncryptor!!.encrypt(response.refreshToken))
            client.setPreference("pref-expires", expires.getTimeInMillis())
            client.setPreference("pref-username", "default")
            client.setPreference("pref-displayname", "default")
            client.setPreference("pref-targetfoldername","")

            client.serviceConfiguration!!.targetFolder = ""
            client.serviceConfiguration!!.isConfigured = true

            client.saveSettings()
            client.userInfo(UserInfoResponseListener(client, listener))
        } else {
            // authorization failed, check ex for more details
            if (listener != null) listener!!.onReceivedAccessTokenFailed(-1, "Cannot receive access token")
        }
        client.authState?.update(response, ex)
        client.saveAuthState()
    }

}
