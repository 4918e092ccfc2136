/*
 * On successful reauthorization, writes the returned account ID, API and download URLs, token and
 * part sizes into the client's service configuration, stamps an expiry, saves, and only then
 * notifies the refresh listener; failures pass straight through.
 */
package com.elsavo.photosync.services.backblaze

import com.elsavo.photosync.services.backblaze.BackblazeRESTClient.IB2AuthorizationListener
import com.elsavo.photosync.services.backblaze.BackblazeRESTClient.IB2RefreshAccessTokenListener
import com.elsavo.photosync.settings.PhotoSyncPrefs

import java.util.Date

class RefreshAccessTokenAuthorizationListener(
    val listener: IB2RefreshAccessTokenListener,
    val client: BackblazeRESTClient
) : IB2AuthorizationListener {
    override fun onAuthorizationFailure(e: java.lang.Exception) {
        listener.onRefreshAccessTokenFailure(e)
    }

    override fun onAuthorizationSuccess(result: B2Authorization) {
        PhotoSyncPrefs.setPreference(client.serviceConfiguration,"accountId", result.accountId)
        PhotoSyncPrefs.setPreference(client.serviceConfiguration,"apiUrl", result.apiUrl)
        PhotoSyncPrefs.setPreference(client.serviceConfiguration,"authorizationToken", result.authorizationToken)
        PhotoSyncPrefs.setPreference(client.serviceConfiguration,"downloadUrl",result.downloadUrl)
        PhotoSyncPrefs.setPreference(client.serviceConfiguration,"absoluteMinimumPartSize",result.absoluteMinimumPartSize)
        PhotoSyncPrefs.setPreference(client.serviceConfiguration,"recommendedPartSize",result.recommendedPartSize)
        // Expiry is one hour ahead in epoch milliseconds: 3600*1000 = 3,600,000 ms added to the
        // current time.
        PhotoSyncPrefs.setPreference(client.serviceConfiguration,"validUntil", Date().time + (3600*1000))
        // If serviceConfiguration is null the save is skipped, yet the listener is still told of
        // success.
        client.serviceConfiguration?.save()
        listener.onRefreshAccessTokenSuccess()
    }
}
