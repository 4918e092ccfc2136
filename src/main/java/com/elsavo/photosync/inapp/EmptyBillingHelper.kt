/*
 * A billing back end that grants nothing and does nothing. Every entitlement flag is false, and
 * the four purchase and query methods return without calling their listeners. Because it overrides
 * neither the promo fields nor loadJSON with real work, the promo values stay at the base class
 * defaults.
 */
package com.elsavo.photosync.inapp

import android.app.Activity
import android.content.Context

class EmptyBillingHelper(c: Context, listener: BillingHelperInitializationListener) : BillingHelper(c, listener) {

    companion object {
        val TAG: String = javaClass.simpleName
    }

    override fun loadJSON() {}
    override fun queryInAppPurchases(listener: InAppOfferingsQueryListener) {
    }

    override fun makePurchase(sku: SkuObject, activity: Activity) {
    }

    /**
     * The listener is never called, so a caller waiting for onQueryResult or onQueryError gets
     * neither.
     */
    override fun queryPurchases(listener: InAppPurchasesQueryListener) {
    }

    override fun restorePurchases(listener: RestorePurchasesListener) {}

    override val hasAdFree: Boolean
        get() = false

    override val hasPro: Boolean
        get() = false

    override val hasPremium: Boolean
        get() = false

    override val hasPremiumCross: Boolean
        get() = false

    override val hasSubscription: Boolean
        get() = false

    /**
     * Since all flags are false, the base class getters isAutotransferAvailable, isLegacy and
     * hasPurchase also return false for this helper.
     */
    override val hasAutotransferSupport: Boolean
        get() = false

    override val hasNASSupport: Boolean
        get() = false

    override val hasPhotoServiceSupport: Boolean
        get() = false

    override val hasBundleSupport: Boolean
        get() = false

    override val featureLevel: String
        get() {
            return ""
        }

    override val isPlusToPremiumPromoActive: Boolean
        get() = false
}
