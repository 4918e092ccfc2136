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
        cacheInSdk(entitlements.toList(), product, now)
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

    /**
     * What RevenueCat's SDK keeps after its backend answered: the customer info JSON (backend format, schema 3) under
     * the SDK's cache key for the current app user, so that every later `getCustomerInfo` of the app answers with it.
     */
    private fun cacheInSdk(entitlements: List<String>, product: String, now: Date) {
        val purchases = runCatching { Purchases.sharedInstance }.getOrNull() ?: return
        val prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
        val userKey = prefs.all.entries.firstOrNull { it.value == purchases.appUserID && it.key.startsWith("com.revenuecat.purchases.") }?.key?.removeSuffix(".new") ?: return
        val iso = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", java.util.Locale.ROOT).apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }.format(now)
        val json = JSONObject().put("schema_version", 3).put("request_date", iso).put("subscriber", JSONObject()
            .put("entitlements", JSONObject().apply {
                entitlements.forEach { put(it, JSONObject().put("expires_date", JSONObject.NULL).put("product_identifier", product).put("purchase_date", iso)) }
            })
            .put("subscriptions", JSONObject())
            .put("non_subscriptions", JSONObject().put(product, org.json.JSONArray().put(JSONObject().put("id", "purchase-1")
                .put("is_sandbox", false).put("original_purchase_date", iso).put("purchase_date", iso).put("store", "play_store"))))
            .put("first_seen", iso).put("original_app_user_id", purchases.appUserID).put("original_purchase_date", iso))
        prefs.edit().putString(userKey + "." + purchases.appUserID, json.toString()).commit()
    }
}
