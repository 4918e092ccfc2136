/*
 * Completes a OneDrive sign-in by trading an AppAuth authorization response for tokens and writing
 * them into the given client. exchange() hands the request to the app's shared
 * AuthorizationService and does all of its work in the callback. The callback stores the encrypted
 * tokens and an absolute expiry in milliseconds, saves settings, updates and saves the client's
 * auth state, and then starts the user-info lookup through a UserInfoListener.
 */
package com.elsavo.photosync.services.onedrive

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import java.util.Calendar
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationService
import net.openid.appauth.TokenResponse

/**
 * Trades an AppAuth authorization response for tokens, stores them, then loads user info. With a
 * null authorization response nothing is stored and the listener is not called; a null token
 * response is reported to the listener as a failure.
 */
internal class AccessTokenExchange(
    private val authorizationResponse: AuthorizationResponse?,
    private val client: OneDriveRESTClient,
    private val listener: AbstractPhotoSyncTransferClient.OAuthAccessTokenListener?
) {
    fun exchange() {
        authorizationResponse?.let {
            // AppAuth performs the token request asynchronously, so exchange() returns before any
            // token is stored.
            PhotoSyncApp.authorizationService().performTokenRequest(
                authorizationResponse.createTokenExchangeRequest(),
                object : AuthorizationService.TokenResponseCallback {
                    override fun onTokenRequestCompleted(response: TokenResponse?, ex: AuthorizationException?) {
                        response?.let {
                            val refreshToken = it.refreshToken
                            val accessToken = it.accessToken
                            val accessTokenExpirationTime = it.accessTokenExpirationTime

                            // The 3600-second default matters only when AppAuth gives no
                            // expiration time, and it is used only in the else branch below.
                            var expires_in = accessTokenExpirationTime
                            if (expires_in == null) {
                                expires_in = 3600L
                            }
                            // The stored expiry is always absolute: either AppAuth's own
                            // expiration instant, or now plus 3600 seconds (10:00 gives 11:00).
                            val cal = Calendar.getInstance()
                            if (accessTokenExpirationTime != null) {
                                cal.timeInMillis = accessTokenExpirationTime
                            } else {
                                cal.add(Calendar.SECOND, expires_in.toInt())
                            }

                            // Tokens are encrypted before they reach preferences, so textEncryptor
                            // must be set before the callback runs.
                            client.setPreference("access_token", client.textEncryptor!!.encrypt(accessToken))
                            client.setPreference("refresh_token", client.textEncryptor!!.encrypt(refreshToken))
                            client.setPreference("expires", cal.timeInMillis)
                            client.saveSettings()

                            // The auth state is updated before it is saved, so the saved copy
                            // holds the new tokens.
                            client.authState?.let {
                                it.update(response, ex)
                            }
                            client.saveAuthState()

                            client.serviceConfiguration?.let {
                                val instance = OneDriveRESTClient.getInstance(it)
                                // The user-info call is chained only when a service configuration
                                // exists, and the same outer listener is passed on.
                                instance!!.getUserInfo(UserInfoListener(it, client, listener), false)
                            }
                        }
                        // A failed exchange gives no token response: the listener is told.
                        if (response == null) listener?.onReceivedAccessTokenFailed(-1, "Cannot receive access token")
                    }
                }
            )
        }
    }
}
