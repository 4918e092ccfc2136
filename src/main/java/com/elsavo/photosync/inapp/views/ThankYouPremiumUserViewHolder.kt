/*
 * Holds the two text views of a list row for premium users. They are looked up once per holder and
 * then reused on every bind.
 */
package com.elsavo.photosync.inapp.views

import android.view.View

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.elsavo.photosync.R

class ThankYouPremiumUserViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    lateinit var manage_account: AppCompatTextView
    lateinit var contact_us: AppCompatTextView

    /**
     * Each id must be present in the row layout passed in as itemView.
     */
    init {
        manage_account = itemView.findViewById(R.id.manage_account)
        contact_us = itemView.findViewById(R.id.contact_us)
    }

    interface CompareFeaturesPlanChangeListener {
        /**
         * The empty default body makes overriding optional.
         */
        fun onPlanSelectionChanged(plusSelected: Boolean) {}
    }
}
