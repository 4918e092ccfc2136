package com.elsavo.photosync.inapp.playstore

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.elsavo.photosync.inapp.InAppOfferingsQueryListener
import com.elsavo.photosync.inapp.InAppPurchaseHelper
import com.elsavo.photosync.inapp.SkuObject
import com.elsavo.photosync.inapp.maintenance.AddOnPurchase
import com.elsavo.photosync.settings.PhotoSyncPrefs

/**
 * Answers the older in-app purchase calls with the current billing helper
 * (PhotoSyncPrefs.billingHelper()), which checks the purchases itself. The inventory lists the
 * products on sale with their prices and marks none as paid; a purchase is handed to the current
 * helper's makePurchase, which keeps what was bought, so no buy success is reported from here.
 */
class PlayStoreInAppPurchaseHelper(private val activity: Activity, setupListener: InAppPurchaseSetupListener) : InAppPurchaseHelper() {

    private var skuObjects: List<SkuObject> = emptyList()

    init {
        // Posted, so that the caller has stored this helper before its listener uses it.
        Handler(Looper.getMainLooper()).post { setupListener.onSetupFinished() }
    }

    override fun getInventory(listener: InAppPurchaseInventoryListener) {
        PhotoSyncPrefs.billingHelper().queryInAppPurchases(object : InAppOfferingsQueryListener {
            override fun onQueryResult(skuObjectsForSale: List<SkuObject>) {
                skuObjects = skuObjectsForSale
                val inventory = ArrayList<AddOnPurchase>()
                for (skuObject in skuObjectsForSale) {
                    val iap = AddOnPurchase()
                    iap.sku = skuObject.sku
                    iap.title = skuObject.title
                    iap.description = skuObject.description
                    iap.price = skuObject.price
                    inventory.add(iap)
                }
                listener.onInventorySuccess(inventory)
            }

            override fun onQueryError(error: Error) {
                listener.onInventoryFailure()
            }
        })
    }

    override fun buyInAppPurchase(inAppPurchase: AddOnPurchase, listener: InAppPurchaseBuyListener) {
        val skuObject = PhotoSyncPrefs.billingHelper().skuObjectForId(inAppPurchase.sku, skuObjects)
        if (skuObject != null) {
            PhotoSyncPrefs.billingHelper().makePurchase(skuObject, activity)
        } else {
            listener.onBuyFailure(inAppPurchase, BillingClient.BillingResponseCode.ITEM_UNAVAILABLE)
        }
    }

    /**
     * Purchase results reach the current helper through its own callbacks, not through
     * onActivityResult.
     */
    override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        return false
    }
}
