/*
 * Holds the three text views of a list row for subscribers. They are looked up once when the
 * holder is created, so binding code can set text and click handlers without searching the row
 * again.
 */
package com.elsavo.photosync.inapp.views

import android.view.View

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.elsavo.photosync.R

class ThankYouPremiumSubscriptionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    lateinit var manage_subscriptions: AppCompatTextView
    lateinit var manage_account: AppCompatTextView
    lateinit var contact_us: AppCompatTextView

    /**
     * Each id must be present in the row layout passed in as itemView.
     */
    init {
        manage_subscriptions = itemView.findViewById(R.id.manage_subscriptions)
        manage_account = itemView.findViewById(R.id.manage_account)
        contact_us = itemView.findViewById(R.id.contact_us)
    }

    interface CompareFeaturesPlanChangeListener {
        /**
         * The empty default body lets implementers skip plan changes without overriding.
         */
        fun onPlanSelectionChanged(plusSelected: Boolean) {}
    }
}
