package com.elsavo.photosync.adapters

import androidx.recyclerview.widget.RecyclerView

import com.elsavo.photosync.R
import com.elsavo.photosync.inapp.SkuObject
import com.elsavo.photosync.inapp.views.CompareFeaturesViewHolder

/**
 * The holder must be a CompareFeaturesViewHolder. Only the plus fields change, taking the lifetime
 * label and the SKU price as given.
 */
internal class BindUpgraderLifetimeUpdater
/**
 * Constructor for the updater
 *
 * @param holder : ViewHolder that needs to be updates
 * @param adapter
 * @param sku
 */
(private val holder: RecyclerView.ViewHolder, private
                                           val adapter: FeatureLevelAdapter, private val sku: SkuObject) {

    fun update() {
        (holder as CompareFeaturesViewHolder).plus_description_1.text = adapter.context.resources.getString(R.string.feature_lifetime)
        holder.plus_description_2.text = sku.price
    }

}
