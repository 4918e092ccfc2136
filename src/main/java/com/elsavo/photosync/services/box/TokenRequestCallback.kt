/*
 * Completes the Box sign-in after the token exchange by storing the encrypted access and refresh
 * tokens, recording when the access token expires, updating and saving the AppAuth state, and then
 * requesting the user's profile. The listener hears about success only through
 * UserInfoCompletionListener, after the profile details are stored. A null token response goes
 * straight to onReceivedAccessTokenFailed.
 */
package com.elsavo.photosync.services.box

import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationService
import net.openid.appauth.TokenResponse
import org.jasypt.util.text.BasicTextEncryptor
import java.util.Calendar

/*
* Implementation of the Callback to return result of token request
 * */

internal class TokenRequestCallback(private val boxClient: BoxRESTClient, private val listener: AbstractPhotoSyncTransferClient.OAuthAccessTokenListener?,) : AuthorizationService.TokenResponseCallback {
    override fun onTokenRequestCompleted(resp: TokenResponse?, ex: AuthorizationException?) {
        // A null response is reported to the listener as a failure.
        if (resp != null) {
            boxClient.let {
                val refresh_token = resp.refreshToken
                val access_token = resp.accessToken
                val expires = resp.accessTokenExpirationTime
                val expiryDate = Calendar.getInstance()
                // accessTokenExpirationTime is in epoch milliseconds; without it, expiry is taken
                // as one hour from now, so a token received at 10:00:00 expires at 11:00:00.
                if (expires != null) expiryDate.timeInMillis = expires else expiryDate.add(Calendar.SECOND, 3600)

                // Encrypt the tokens using Jasypt
                val encryptor: BasicTextEncryptor = it.textEncryptor!!
                // textEncryptor must be set before a token arrives, because it is read with !!.
                it.setPreference("access_token", encryptor.encrypt(access_token))
                it.setPreference("refresh_token", encryptor.encrypt(refresh_token))
                it.setPreference("expires", expiryDate.timeInMillis)

                // Make sure settings are saved
                it.saveSettings()

                // The settings were saved before this point, so the tokens stay stored even if the
                // user info request later fails.
                val authState = it.authState
                authState?.update(resp, ex)
                it.saveAuthState()

                it.userInfo(UserInfoCompletionListener(boxClient, listener))
            }
        } else {
            listener?.onReceivedAccessTokenFailed(-1, "Cannot receive access token")
        }
    }
}
