/*
 * Turns challenge outcomes into a PerformActionWithAccessTokenListener call: success passes
 * client.authToken with no exception, while any failure passes a null token and a translated
 * reauthenticate error, dropping the status code and text.
 */
package com.elsavo.photosync.services.zenfolio

import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.R
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient

class ZenfolioPerformActionListener(private val listener: AbstractPhotoSyncTransferClient.PerformActionWithAccessTokenListener, private val client: ZenfolioRESTClient) : ZenfolioRESTClient.ZenfolioChallengeListener {
    override fun onAuthorizeFailure(statusCode: Int, statusText: String) {
        listener.execute(null, Exception(R.string.error_zenfolio_reauthenticate.resourceTranslation()))
    }

    override fun onAuthorizeSuccess() {
        listener.execute(client.authToken, null)
    }
}
