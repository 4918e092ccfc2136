/*
 * Bridges the listtokens step to the OAuth listener. A successful token list is ignored, while a
 * failure is reported as a failed access-token request with the same code and text.
 */
package com.elsavo.photosync.services.pcloud

import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.services.pcloud.data.Token

/**
 * Listener for the listtokens call
 */
class PCloudListTokensAccessListener(private var listener: AbstractPhotoSyncTransferClient.OAuthAccessTokenListener?): PCloudRESTClient.ListTokensListener {

    override fun onListTokensSuccess(tokens: List<Token>) {
        // the tokens are not used
    }

    override fun onListTokensFailure(statusCode: Int, statusText: String) {
        listener?.onReceivedAccessTokenFailed(statusCode, statusText)
    }

}
