/*
 * Exchanges an OAuth authorization response for access and refresh tokens through the app's shared
 * AppAuth AuthorizationService, using the client secret as client authentication. On success it
 * stores both tokens as preferences, marks the service configuration as configured, saves
 * settings, rebuilds the Drive service and then starts an about request whose listener wraps the
 * caller's listener. When the response is null, nothing is sent and no callback fires.
 */
package com.elsavo.photosync.services.googledrive

import com.elsavo.photosync.PhotoSyncApp

import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationService
import net.openid.appauth.ClientAuthentication
import net.openid.appauth.ClientSecretBasic
import net.openid.appauth.TokenResponse

internal class AccessTokenExchange(
    private val result: AuthorizationResponse?,
    private val client: GoogleDriveRESTClient,
    private val listener: GoogleDriveRESTClient.OAuthAccessTokenListener?
) {

    fun execute() {
        if (result != null) {
            // ClientSecretBasic sends the client credentials in an HTTP Basic Authorization header
            // on the token request.
            val clientAuth: ClientAuthentication = ClientSecretBasic(client.clientSecret)
            // These entries are added as extra parameters to the token exchange request built from
            // the authorization response.
            val params: MutableMap<String, String> = HashMap()
            params["approval_prompt"] = "force"
            params["access_type"] = "offline"
            PhotoSyncApp.authorizationService()
                .performTokenRequest(
                    result.createTokenExchangeRequest(params),
                    clientAuth,
                    object : AuthorizationService.TokenResponseCallback {
                        override fun onTokenRequestCompleted(
                            tokenResponse: TokenResponse?,
                            ex: AuthorizationException?
                        ) {
                            if (tokenResponse != null) {
                                client.setPreference("pref-accesstoken", tokenResponse.accessToken)
                                client.setPreference("pref-refreshtoken", tokenResponse.refreshToken)
                                // The config flag is set and settings are saved only after both
                                // tokens are in the preferences, and the Drive service is rebuilt
                                // after that.
                                val config = client.serviceConfiguration
                                config?.isConfigured = true
                                client.saveSettings()
                                client.driveService = client.getDriveService()
                                client.about(AccessTokenAboutListener(client, listener))
                            } else {
                                listener?.onReceivedAccessTokenFailed(-1, "Cannot receive access token")
                            }

                            // This runs on both the success and the failure path, so the auth
                            // state gets whichever of the response and the exception is non-null.
                            val authState = client.authState
                            authState?.update(tokenResponse, ex)
                        }
                    }
                )
        }
    }
}
