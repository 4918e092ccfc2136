/*
 * Bridges an AppAuth token callback to the app's token listener. On success a changed access token
 * is stored encrypted and the auth state is saved before the listener runs.
 */
package com.elsavo.photosync.services.dropbox

import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationException

class PerformActionAuthStateAction(private val dropboxClient: DropboxRESTClient,
                                   private val listener: AbstractPhotoSyncTransferClient.PerformActionWithAccessTokenListener
)
    : AuthState.AuthStateAction
{
    override fun execute(accessToken: String?, idToken: String?, ex: AuthorizationException?)
    {
        if (ex == null)
        {
            // Only a token that differs from the current one is written, so an unchanged token
            // causes no preference write.
            if (accessToken != null && (accessToken != dropboxClient.accessToken))
                dropboxClient.setPreference("access_token", dropboxClient.textEncryptor!!.encrypt(accessToken))
            dropboxClient.saveAuthState()
        }
        // The listener always runs, with "" when no token came back, and receives any error.
        listener.execute(accessToken ?: "", ex)
    }
}
