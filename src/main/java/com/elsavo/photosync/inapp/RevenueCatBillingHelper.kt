/*
 * Bridges the RevenueCat SDK's shared Purchases instance to the app's DefaultBillingHelper
 * contract. Queries run asynchronously and report through listener callbacks. queryPurchases
 * caches the customer info in purchaserInfo, queryInAppPurchases wraps the current offering's
 * packages as RevenueCatSkuObject items, and makePurchase expects one of those items back. Every
 * entitlement getter reads only the cached purchaserInfo, so until a successful queryPurchases
 * they return false or the superclass value, and featureLevel ranks those getters to pick one
 * localized tier label.
 */
package com.elsavo.photosync.inapp

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.Offerings
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.getCustomerInfoWith
import com.revenuecat.purchases.getOfferingsWith
import com.revenuecat.purchases.models.StoreTransaction
import com.revenuecat.purchases.purchasePackageWith
import com.revenuecat.purchases.restorePurchasesWith
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R

open class RevenueCatBillingHelper(c: Context, listener: BillingHelperInitializationListener): DefaultBillingHelper(c, listener) {
    companion object {
        val TAG = "RevenueCatBillingHelper"
    }

    private lateinit var billingClient: BillingClient
    /**
     * Cached customer info, written only in the queryPurchases success callback; when it is null,
     * each entitlement lookup counts as inactive.
     */
    var purchaserInfo: CustomerInfo ?= null

    init{
        // Initialization is reported synchronously during construction, with no SDK call made
        // first, so the listener sees the helper while purchaserInfo is still null.
        listener.onInitializationFinished(this)
    }

    override val hasSubscription: Boolean
        get() {
            // Returns false whatever the cached entitlements hold.
            return false
        }

    override val isPlusToPremiumPromoActive: Boolean
        get() {
            // Copied to a local because a mutable property cannot be smart-cast to non-null, so
            // the promo check receives a stable non-null value.
            val info = purchaserInfo
            if (info != null) {
                return plusToPremiumPromo.isActive(info)
            }
            return false
        }

    fun handlePurchase(purchase: Purchase) {
        // Only purchases in the PURCHASED state that are not yet acknowledged get acknowledged,
        // and the acknowledgement result is only printed.
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {

            // Acknowledge the purchase if it hasn't already been acknowledged.
            if (!purchase.isAcknowledged) {
                val acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                billingClient.acknowledgePurchase(
                    acknowledgePurchaseParams.build(),
                    { billingResult: BillingResult -> System.out.println(billingResult.debugMessage) }
                )
            }
        }
    }

    /**
     * Only success reaches the listener, and on error no callback fires. The returned customer
     * info is not stored, so the entitlement getters keep the old purchaserInfo until
     * queryPurchases runs again.
     */
    override fun restorePurchases(listener: RestorePurchasesListener) {
        Purchases.sharedInstance.restorePurchasesWith(
            onError = { error ->
                Unit
            },
            onSuccess = { customerInfo ->
                listener.onRestorePurchasesResultReceived()
                Unit
            }
        )
    }

    override fun queryPurchases(listener: InAppPurchasesQueryListener) {
        // The customer info is stored before the listener is notified, so a listener that reads
        // entitlement getters inside onQueryResult already sees the fresh data. Errors are wrapped
        // in an Error carrying the SDK message.
        Purchases.sharedInstance.getCustomerInfoWith(
            onError = { error ->
                listener.onQueryError(Error(error.message))
                Unit
            },
            onSuccess = { customerInfo:CustomerInfo ->
                purchaserInfo = customerInfo
                listener.onQueryResult(this)
                Unit
            }
        )
    }

    override fun queryInAppPurchases(listener: InAppOfferingsQueryListener) {
        // Filled inside the success callback. With no current offering or no packages, the
        // listener still gets onQueryResult with an empty list, which differs from the
        // onQueryError path.
        var ret:ArrayList<SkuObject> =  ArrayList<SkuObject>()
        Purchases.sharedInstance.getOfferingsWith(
            onError = { error:PurchasesError ->
                listener.onQueryError(Error(error.message))
                Unit
            },
            onSuccess = { offerings:Offerings ->
                offerings.current?.availablePackages?.takeIf { it.isNotEmpty() }?.let { packages ->
                    packages.forEach { pack ->
                        ret.add(RevenueCatSkuObject(pack))
                    }
                }
                listener.onQueryResult(ret)
                Unit
            }
        )
    }

    override val hasAutotransferSupport: Boolean
        get() {
            // Comparing with true turns a null purchaserInfo, a missing entitlement or any null in
            // the chain into false, and every entitlement getter below follows the same pattern.
            if (purchaserInfo?.entitlements?.get("Android Legacy Autotransfer")?.isActive == true) {
                return true
            }
            // Either premium tier also grants autotransfer, independent of the legacy entitlement.
            if (hasPremium || hasPremiumCross) {
                return true
            }
            return super.hasAutotransferSupport
        }
    override val hasNASSupport: Boolean
        get() {
            if (purchaserInfo?.entitlements?.get("Android Legacy NAS")?.isActive == true) {
                return true
            }
            return super.hasNASSupport
        }
    override val hasPhotoServiceSupport: Boolean
        get() {
            if (purchaserInfo?.entitlements?.get("Android Legacy Cloud")?.isActive == true) {
                return true
            }
            return super.hasPhotoServiceSupport
        }
    override val hasAdFree: Boolean
        get() {
            if (purchaserInfo?.entitlements?.get("ad free")?.isActive == true) {
                return true
            }
            return false
        }
    override val hasPro: Boolean
        get() {
            if (purchaserInfo?.entitlements?.get("pro")?.isActive == true) {
                return true
            }
            // The Android Plus entitlement counts as pro, and featureLevel labels pro as the plus
            // tier.
            if (purchaserInfo?.entitlements?.get("Android Plus")?.isActive == true) {
                return true
            }
            return false
        }
    override val hasBundleSupport: Boolean
        get() {
            if (purchaserInfo?.entitlements?.get("pro Legacy")?.isActive == true) {
                return true
            }
            if (purchaserInfo?.entitlements?.get("Android Legacy Bundle")?.isActive == true) {
                return true
            }
            return super.hasBundleSupport
        }
    override val hasPremium: Boolean
        get() {
            if (purchaserInfo?.entitlements?.get("Android Premium")?.isActive == true) {
                return true
            }
            if (purchaserInfo?.entitlements?.get("Android Premium Upgraders")?.isActive == true) {
                return true
            }
            return false
        }
    override val hasPremiumCross: Boolean
        get() {
            if (purchaserInfo?.entitlements?.get("premium")?.isActive == true) {
                return true
            }
            if (purchaserInfo?.entitlements?.get("premiumUpgraders")?.isActive == true) {
                return true
            }
            return false
        }
    override val featureLevel: String
        get() {
            // Tiers are checked from highest to lowest, so several active entitlements yield the
            // highest label: for example, active premium and pro give the premium-cross label. Ad
            // free alone gives its own label. Ad free combined with any legacy feature, or legacy
            // features alone, defer to the superclass. With none of these, the free label is
            // returned.
            if (hasPremiumCross) {
                return PhotoSyncApp.getString(R.string.feature_level_premium_cross)
            } else if (hasPremium) {
                return PhotoSyncApp.getString(R.string.feature_level_premium)
            } else if (hasPro) {
                return PhotoSyncApp.getString(R.string.feature_level_plus)
            } else if (hasAdFree) {
                if (hasBundleSupport || hasNASSupport || hasPhotoServiceSupport || hasAutotransferSupport) {
                    return super.featureLevel
                } else {
                    return PhotoSyncApp.getString(R.string.feature_level_adfree)
                }
            } else if (hasBundleSupport || hasNASSupport || hasPhotoServiceSupport || hasAutotransferSupport) {
                return super.featureLevel
            } else {
                return PhotoSyncApp.getString(R.string.feature_level_free)
            }
        }

    override fun makePurchase(sku: SkuObject, activity: Activity) {
        // The SkuObject must be a RevenueCatSkuObject, as produced by queryInAppPurchases, or the
        // cast throws ClassCastException. Outcomes are only printed and purchaserInfo is not
        // updated here.
        Purchases.sharedInstance.purchasePackageWith(activity, (sku as RevenueCatSkuObject).rawObject,
            onError = { error:PurchasesError, userCancelled: Boolean ->
                System.out.println("No purchase")
                Unit
            },
            onSuccess = { storeTransaction:StoreTransaction, customerInfo: CustomerInfo ->
                System.out.println(customerInfo.toString())
                Unit
            })
    }
}
