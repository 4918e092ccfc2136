package com.elsavo.photosync

import com.elsavo.photosync.inapp.RevenueCatBillingHelper
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.EntitlementInfo
import com.revenuecat.purchases.EntitlementInfos
import com.revenuecat.purchases.OwnershipType
import com.revenuecat.purchases.PeriodType
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.Store
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Date

/**
 * Billing is the host's part (the Play Store and RevenueCat's backend, not reached here), and it stays unpaid. Only a
 * test's own call to [own] makes the store report a purchase: it delivers the customer info that RevenueCat's SDK
 * hands to the app after a purchase (active entitlements with their product), the way the app's billing helper
 * receives it from `getCustomerInfo` and the SDK's update listener. Nothing in the app sets it.
 */
object BillingHost {
    /** Entitlement names as the app's billing helper reads them. */
    const val PREMIUM = "Android Premium"
    const val PLUS = "Android Plus"
    const val AD_FREE = "ad free"
    const val AUTOTRANSFER = "Android Legacy Autotransfer"
    const val NAS = "Android Legacy NAS"
    const val PHOTO_SERVICES = "Android Legacy Cloud"
    const val BUNDLE = "Android Legacy Bundle"

    /** The store reports [entitlements] as bought (for [product]) and active; an empty call means nothing is owned. */
    fun own(vararg entitlements: String, product: String = "com.elsavo.photosync.addon") {
        val now = Date()
        val infos = entitlements.associateWith {
            EntitlementInfo(it, true, false, PeriodType.NORMAL, now, now, null, Store.PLAY_STORE, product, null,
                false, null, null, OwnershipType.PURCHASED, JSONObject())
        }
        val info = CustomerInfo(EntitlementInfos(infos), mapOf(product to null), mapOf(product to now), now, 3, now,
            "test-user", null, now, JSONObject().put("subscriber", JSONObject()))
        (PhotoSyncPrefs.billingHelper() as RevenueCatBillingHelper).purchaserInfo = info
        runCatching { Purchases.sharedInstance.updatedCustomerInfoListener }.getOrNull()?.onReceived(info)
    }

    /**
     * The store installs the add-on app [sku] (the release 4.0 add-ons are apps of their own, signed like this app),
     * as after the user bought it there.
     */
    fun installAddOn(sku: String) {
        val app = RuntimeEnvironment.getApplication()
        val pm = shadowOf(app.packageManager)
        val signature = Signature("3082010a0282010100c0ffee")
        fun sign(info: PackageInfo) {
            info.signatures = arrayOf(signature)
            info.signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(signature)) }
        }
        sign(pm.getInternalMutablePackageInfo(app.packageName))
        pm.installPackage(PackageInfo().apply {
            packageName = sku
            applicationInfo = ApplicationInfo().apply { packageName = sku; name = sku }
            sign(this)
        })
    }
}
