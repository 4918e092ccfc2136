/*
 * Finishes sign-in once user info arrives. The email is stored as the username, the service
 * configuration is marked configured and saved, and the listener is told the token was received.
 * Then listtokens runs with a listener that only forwards failures.
 */
package com.elsavo.photosync.services.pcloud

import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient

/**
 * Listener for the userInfo call
 */
class PCloudUserInfoAccessListener(private var client: PCloudRESTClient, private var listener: AbstractPhotoSyncTransferClient.OAuthAccessTokenListener?): PCloudRESTClient.UserInfoListener {
    override fun onUserInfoSuccess(userinfo: UserInfo) {
        client.setPreference("pref-username", userinfo.email)
        client.serviceConfiguration?.isConfigured = true
        client.saveSettings()
        listener?.onReceivedAccessToken()
        // always invoke listtokens once successfully got access token
        client.listtokens(PCloudListTokensAccessListener(listener))
    }

    override fun onUserInfoFailure(statusCode: Int, statusText: String) {
        listener?.onReceivedAccessTokenFailed(statusCode, statusText)
    }
}
