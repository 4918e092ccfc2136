/*
 * Fills both Android lifetime price labels of a premium plan row with the same spannable price
 * text.
 */
package com.elsavo.photosync.adapters

import androidx.recyclerview.widget.RecyclerView

import com.elsavo.photosync.inapp.SkuObject
import com.elsavo.photosync.inapp.views.PremiumPlanViewHolder

/**
 * The holder must be a PremiumPlanViewHolder or the cast throws. A discounted sale period chooses
 * the upgraders SKU as the second argument, otherwise the regular lifetime SKU. Either may be
 * null.
 */
fun premiumLifetimeTexts(
    holder: RecyclerView.ViewHolder,
    featureLevelAdapter: FeatureLevelAdapter,
    skuLifetime: SkuObject,
    isDiscountedSalePeriod: Boolean,
    premiumLifetimeUpgraders: SkuObject?,
    premiumLifetime: SkuObject?

) {
    (holder as PremiumPlanViewHolder).price_premium_android_lifetime.text =
        featureLevelAdapter.spannableLifetimePrice(skuLifetime, if (isDiscountedSalePeriod) premiumLifetimeUpgraders else premiumLifetime)
    (holder).price_premium_android_lifetime_2.text =
        featureLevelAdapter.spannableLifetimePrice(skuLifetime, if (isDiscountedSalePeriod) premiumLifetimeUpgraders else premiumLifetime)

}
