/*
 * Fills the premium side of a CompareFeaturesViewHolder from a SKU with a fixed label and the SKU
 * price joined with its subscription time unit.
 */
package com.elsavo.photosync.adapters

import androidx.recyclerview.widget.RecyclerView

import com.elsavo.photosync.R
import com.elsavo.photosync.inapp.SkuObject
import com.elsavo.photosync.inapp.views.CompareFeaturesViewHolder

internal class BindPremiumUpdater
/**
 * Constructor for the updater
 *
 * @param holder
 * @param adapter
 * @param sku
 */
(private val holder: RecyclerView.ViewHolder, private val adapter: FeatureLevelAdapter, private
val sku: SkuObject) {

 // The holder must be a CompareFeaturesViewHolder, or the cast throws ClassCastException.
 fun update() {

        (holder as CompareFeaturesViewHolder).premium_description_1.text = adapter.context.resources.getString(R.string.feature_price_from)

        // The price goes in as the first argument and the time unit as the second, so they must
        // match the placeholder order in feature_price_per_timeunit.
        val fromText = String.format(adapter.context.resources.getString(R.string.feature_price_per_timeunit), sku.price, sku.subscriptionPeriodTimeunit())
        holder.premium_description_2.text = fromText
    }

}
