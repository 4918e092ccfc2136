/*
 * Starts the AppAuth exchange of an authorization code for tokens. It sends the client secret in
 * the POST body through ClientSecretPost and hands the reply to TokenRequestCallback, which stores
 * the tokens.
 */
package com.elsavo.photosync.services.box

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.ClientAuthentication
import net.openid.appauth.ClientSecretPost

/*
* Exchanges the authorization code for tokens
* */

internal fun getAccessTokenBody(response: AuthorizationResponse?, boxClient: BoxRESTClient, listener: AbstractPhotoSyncTransferClient.OAuthAccessTokenListener?) {
    // With a null response no request is made, and the listener gets no callback at all.
    if (response != null) {
        val clientAuthentication: ClientAuthentication = ClientSecretPost(boxClient.clientSecret)
        PhotoSyncApp.authorizationService().performTokenRequest(response.createTokenExchangeRequest(), clientAuthentication, TokenRequestCallback(boxClient, listener))
    }
}
