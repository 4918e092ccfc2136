/*
 * Declares the shared contract for the app's billing back ends: what a back end offers for sale,
 * how purchases are made, queried and restored, and which features the user is entitled to.
 * Subclasses supply the abstract entitlement flags. This base class turns those flags into
 * combined answers such as autotransfer availability, legacy status and whether anything was
 * bought. It also keeps the context and three coroutine scopes (IO, Default, Main) for subclasses
 * to use in their asynchronous work.
 */
package com.elsavo.photosync.inapp

import android.app.Activity
import android.content.Context

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

abstract class BillingHelper(c: Context, listener: BillingHelperInitializationListener) {

    open var legacyToPremiumPromo: Boolean = false
    open var onboardingPromo: Boolean = false
    open var plusToPremiumPromo: PlusToPremiumPromo = PlusToPremiumPromo()
    open var jsonLoaded: Boolean = false

    /**
     * These scopes are created per instance and are never cancelled here, so any work launched in
     * them outlives the caller that started it.
     */
    protected val networkScope = CoroutineScope(Dispatchers.IO)
    protected val defaultScope = CoroutineScope(Dispatchers.Default)
    protected val uiScope = CoroutineScope(Dispatchers.Main)
    /**
     * This is set in the init block before any subclass initializer runs, so subclass init code
     * can read it.
     */
    protected lateinit var context: Context


    init {
        context = c
    }

    /**
     * Query in-app offerings.
     *
     * @param listener listens to the in-app offerings result.
     */
    abstract fun queryInAppPurchases(listener: InAppOfferingsQueryListener)

    abstract fun loadJSON()

    /**
     * Make an in-app purchase of the specified offering.
     *
     * @param sku  in-app offering to purchase.
     */
    abstract fun makePurchase(sku: SkuObject, activity: Activity)


    /**
     * Autotransfer counts as available through its own add-on, the bundle, or either premium
     * licence, so a premium user gets it without the add-on.
     */
    val isAutotransferAvailable: Boolean
        get() {
            return hasAutotransferSupport || hasBundleSupport || hasPremium || hasPremiumCross
        }

    /**
     * This is true if any of the four separately sold feature flags is set. Pro and premium
     * entitlements do not count toward legacy.
     */
    val isLegacy: Boolean
        get() {
            return hasAutotransferSupport or
                    hasPhotoServiceSupport or
                    hasNASSupport or
                    hasBundleSupport
        }

    abstract val hasAdFree: Boolean

    abstract val hasPro: Boolean

    abstract val hasPremium: Boolean

    abstract val hasPremiumCross: Boolean

    /**
     * Any legacy feature, pro or premium counts as a purchase. hasAdFree and hasSubscription are
     * not checked, so a user with only those gets false.
     */
    fun hasPurchase(): Boolean {
        return hasAutotransferSupport or
                hasPhotoServiceSupport or
                hasNASSupport or
                hasBundleSupport or
                hasPro or
                hasPremium or
                hasPremiumCross
    }

    abstract val hasSubscription: Boolean

    abstract val hasAutotransferSupport: Boolean

    abstract val hasNASSupport: Boolean

    abstract val hasPhotoServiceSupport: Boolean

    abstract val hasBundleSupport: Boolean

    abstract fun queryPurchases(listener: InAppPurchasesQueryListener)
    abstract fun restorePurchases(listener: RestorePurchasesListener)

    abstract val featureLevel: String

    abstract val isPlusToPremiumPromoActive: Boolean

    /**
     * This is a linear scan that returns the first entry whose sku equals the identifier. It
     * returns null for an empty list or when nothing matches.
     */
    fun skuObjectForId(identifier: String, list: List<SkuObject>): SkuObject? {
        for (skuObject in list) {
            if (skuObject.sku == identifier) {
                return skuObject
            }
        }
        return null
    }
}
