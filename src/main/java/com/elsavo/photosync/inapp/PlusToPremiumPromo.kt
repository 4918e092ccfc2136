/*
 * Holds a promotion config parsed from JSON and decides from RevenueCat customer data whether the
 * promo applies.
 */
package com.elsavo.photosync.inapp

import com.revenuecat.purchases.CustomerInfo
import java.util.Date
import org.json.JSONException
import org.json.JSONObject

open class PlusToPremiumPromo {

    var enabled: Boolean = false
    var campaignName: String = ""
    var promoType: Int = 0
    var daysFromPurchase: Int = 0

    constructor() {}

    @Throws(JSONException::class)
    constructor(json: JSONObject) {
        enabled = json.getBoolean("enabled")
        daysFromPurchase = json.getInt("daysFromPurchase")
        promoType = json.getInt("promoType")
        campaignName = json.getString("campaignName")
    }

    fun isActive(purchaserInfo: CustomerInfo): Boolean {
        if (!enabled) return false;

        // Only buyers of "com.elsavo.photosync.pro" qualify. Without a recorded purchase date
        // the promo is inactive.
        val purchaseDate = purchaserInfo.allPurchaseDatesByProduct.get("com.elsavo.photosync.pro") ?: return false

        val diff = purchaseDate.daysBetween(Date())

        // The comparison is strict and whole days are truncated. With daysFromPurchase 30, a
        // purchase made 30 days and 23 hours ago counts as 30 days, so the promo stays inactive.
        return diff > daysFromPurchase
    }
}
