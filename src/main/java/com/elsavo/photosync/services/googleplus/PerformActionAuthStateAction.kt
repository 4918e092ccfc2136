/*
 * Adapts an AppAuth token callback to the app's listener. The auth state is saved only when no
 * AuthorizationException occurred. The listener is then called in every case with the access
 * token, or an empty string if there is none, together with any exception.
 */
package com.elsavo.photosync.services.googleplus

import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationException

class PerformActionAuthStateAction(
    private val client: GooglePlusRESTClient,
    private val listener: AbstractPhotoSyncTransferClient.PerformActionWithAccessTokenListener
) : AuthState.AuthStateAction {
    override fun execute(accessToken: String?, idToken: String?, ex: AuthorizationException?) {
        if (ex == null) {
            client.saveAuthState()
        }
        listener.execute(accessToken ?: "", ex)
    }
}
