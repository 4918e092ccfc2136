/*
 * Exchanges an authorization response for an access token, stores the token encrypted in the
 * client's preferences, then fetches account info to record the display name, account id and raw
 * account JSON before marking the service configured. Outcomes reach the optional listener: a
 * failed token exchange reports -1, and an account info failure passes on its status. In every
 * case the token callback then updates the client's auth state with the response or exception and
 * saves it.
 */
package com.elsavo.photosync.services.dropbox

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import net.openid.appauth.AuthorizationResponse
import org.json.JSONObject

internal class AccessTokenTask(private val response: AuthorizationResponse?, private val client: DropboxRESTClient, private val listener: AbstractPhotoSyncTransferClient.OAuthAccessTokenListener?) {

    suspend fun run() {
        // With a null response nothing is requested and the listener is never called.
        if (response != null) {
            val authService = PhotoSyncApp.authorizationService()
            authService.performTokenRequest(
                    response.createTokenExchangeRequest()
            ) { response, ex ->
                if (response != null) {
                    // exchange succeeded
                    val encryptor = client.textEncryptor
                    // textEncryptor must be set before run; if it is null, the !! throws inside
                    // the token callback.
                    client.setPreference("access_token", encryptor!!.encrypt(response.accessToken))
                    client.saveSettings()

                    // Store some information from the account
                    client.getAccountInfo(object : DropboxRESTClient.AccountInfoListener {
                        override fun onAccountInfoSuccess(response: JSONObject) {
                            // Store name and uid, then mark the service as configured
                            client.setPreference("pref-displayname", response.optJSONObject("name").optString("display_name", ""))
                            client.setPreference("pref-uid", response.optString("account_id", ""))
                            client.setPreference("pref-accountdata", response.toString())
                            // isConfigured is set to true only here, after both the token exchange
                            // and the account info request succeed.
                            client.serviceConfiguration!!.isConfigured = true
                            client.saveSettings()
                            listener?.onReceivedAccessToken()
                        }

                        override fun onAccountInfoFailure(statusCode: Int, statusText: String) {
                            // The encrypted access token has already been saved when this failure
                            // is reported.
                            listener?.onReceivedAccessTokenFailed(statusCode, statusText)
                        }
                    })
                } else {
                    // authorization failed, check ex for more details
                    listener?.onReceivedAccessTokenFailed(-1, "Cannot receive access token")
                }

                // update the state with response after request
                val authState = client.authState
                // This runs after both branches, so the auth state records a failed exchange as
                // well as a successful one.
                authState?.update(response, ex)
                client.saveAuthState()
            }
        }
    }
}
