/*
 * Stores the result of the restricted-API check in the client's usesApi2025 field and then
 * releases a latch, so a thread waiting on the latch can read the stored value.
 */
package com.elsavo.photosync.services.googleplus

import com.elsavo.photosync.services.googleplus.GooglePlusRESTClient.RestrictedApiListener
import java.util.concurrent.CountDownLatch

internal class RestrictedApiCountdownListener(
    private val client: GooglePlusRESTClient,
    private val countdownlatch: CountDownLatch
) : RestrictedApiListener {

    override fun onRestrictedApiSuccess(isRestricted: Boolean) {
        // Store result
        client.usesApi2025 = if (isRestricted) 2025 else 1

        // countDown follows the assignment so that a thread released from await sees the new
        // value.
        countdownlatch.countDown()
    }

    override fun onRestrictedApiFailure(statusCode: Int) {
        // Default to restricted api
        client.usesApi2025 = 2025

        countdownlatch.countDown()
    }
}
