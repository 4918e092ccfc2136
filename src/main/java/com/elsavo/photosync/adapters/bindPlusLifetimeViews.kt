/*
 * Fills the lifetime offer on a PlusPlanViewHolder. The lifetime-price string resource is
 * formatted with one SKU's price and placed in two description views. Two buy buttons start a
 * billing purchase, and a label and raw price pair are set below them.
 */
package com.elsavo.photosync.adapters

import androidx.recyclerview.widget.RecyclerView
import com.elsavo.photosync.R
import com.elsavo.photosync.inapp.SkuObject
import com.elsavo.photosync.inapp.views.PlusPlanViewHolder
import com.elsavo.photosync.settings.PhotoSyncPrefs

internal fun bindPlusLifetimeViews(
    holder: RecyclerView.ViewHolder,
    adapter: FeatureLevelAdapter,
    sku: SkuObject,
    plusLifetime: SkuObject,
) {
    // The unchecked cast throws ClassCastException if the caller passes a holder of any other
    // type.
    val plusHolder = holder as PlusPlanViewHolder
    // Both copies of the offer show sku's price. Both buy buttons purchase plusLifetime.
    plusHolder.description_plus_lifetime_first.text =
        String.format(adapter.context.resources.getString(R.string.feature_price_lifetime), sku.price)
    plusHolder.description_plus_lifetime_second.text =
        String.format(adapter.context.resources.getString(R.string.feature_price_lifetime), sku.price)

    // The listener calls billingHelper() only when the button is tapped, not when the view is
    // bound.
    plusHolder.buy_button_first.setOnClickListener {
        PhotoSyncPrefs.billingHelper().makePurchase(plusLifetime, adapter.context)
    }
    plusHolder.buy_button_second.setOnClickListener {
        PhotoSyncPrefs.billingHelper().makePurchase(plusLifetime, adapter.context)
    }
    plusHolder.plus_description_1.text = adapter.context.resources.getString(R.string.feature_lifetime)
    plusHolder.plus_description_2.text = sku.price
}
