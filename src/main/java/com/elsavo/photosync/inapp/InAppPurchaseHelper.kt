/*
 * Declares the purchase operations as abstract methods whose results come back through the three
 * listener interfaces rather than as return values, so an implementation can answer later.
 */
package com.elsavo.photosync.inapp

import android.content.Intent
import com.elsavo.photosync.inapp.maintenance.AddOnPurchase

/**
 * The in-app purchase calls of the older screens (InAppPurchasesActivity,
 * RemoteFileBrowserBaseActivity). PlayStoreInAppPurchaseHelper answers them with the current
 * billing helper.
 */
abstract class InAppPurchaseHelper {

    interface InAppPurchaseSetupListener {
        fun onSetupFinished()
        fun onSetupFailure()
    }

    interface InAppPurchaseInventoryListener {
        fun onInventorySuccess(inappPurchases: ArrayList<AddOnPurchase>?)
        fun onInventoryFailure()
    }

    interface InAppPurchaseBuyListener {
        fun onBuySuccess(inAppPurchase: AddOnPurchase)
        fun onBuyFailure(inAppPurchase: AddOnPurchase, error: Int)
    }

    abstract fun getInventory(listener: InAppPurchaseInventoryListener)

    abstract fun buyInAppPurchase(inAppPurchase: AddOnPurchase, listener: InAppPurchaseBuyListener)

    /**
     * Returns true only when the implementation used the activity result.
     */
    abstract fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean
}
