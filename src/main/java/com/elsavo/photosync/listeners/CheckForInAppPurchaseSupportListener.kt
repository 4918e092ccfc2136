/*
 * Callback that receives a BillingHelper, or null, when a purchase-support check finishes.
 */
package com.elsavo.photosync.listeners

import com.elsavo.photosync.inapp.BillingHelper

interface CheckForInAppPurchaseSupportListener {
	fun onCheckFinished(helper: BillingHelper?)
}
