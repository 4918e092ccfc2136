/*
 * Completes an AppAuth token refresh for the client and reports the outcome to an optional
 * listener.
 */
package com.elsavo.photosync.services.googleplus

import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationException

class RefreshAccessTokenAuthStateAction(private val listener: AbstractPhotoSyncTransferClient.OAuthAccessTokenListener?, private val client: GooglePlusRESTClient) : AuthState.AuthStateAction {
    override fun execute(accessToken: String?, idToken: String?, ex: AuthorizationException?) {
        // An error goes to the listener with the exception's code and its description, or a fixed
        // text when the description is null.
        if (ex != null && listener != null) {
            listener.onReceivedAccessTokenFailed(ex.code, ex.errorDescription?: "Error refreshing access token")
        } else {
            // Otherwise the refreshed auth state is persisted before the listener is told the
            // token was received.
            client.saveAuthState()
            listener?.onReceivedAccessToken()
        }
    }
}
