/*
 * Exchanges an authorization response for tokens: it builds basic client-secret authentication and
 * two extra request parameters, then passes the exchange request to the shared authorization
 * service, which delivers the result to TokenResponseHandler with the same client and listener.
 */
package com.elsavo.photosync.services.googleplus

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.ClientAuthentication
import net.openid.appauth.ClientSecretBasic

suspend fun accessTokenCoroutine(response: AuthorizationResponse?, client: GooglePlusRESTClient, listener: AbstractPhotoSyncTransferClient.OAuthAccessTokenListener?
) {

    // A null response returns silently, so the listener gets no callback at all.
    if (response == null) return

    val clientAuth: ClientAuthentication = ClientSecretBasic(client.clientSecret)

    val param: MutableMap<String, String> = mutableMapOf()
    param["approval_prompt"] = "force"
    param["access_type"] = "offline"


    // Receiving the access token
    val service = PhotoSyncApp.authorizationService()
    service.performTokenRequest(response.createTokenExchangeRequest(param),  clientAuth, TokenResponseHandler(client, listener))
}
