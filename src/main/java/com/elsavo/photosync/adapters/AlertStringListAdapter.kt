/*
 * Binds a nullable list of strings to rows inflated from alert_list_view_item. getItemCount
 * reports the list size, and each bound row puts its string into the message view.
 */
package com.elsavo.photosync.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.elsavo.photosync.R

/**
 * Lists the string entries of AlertListActivity, one per row. A null list shows no rows.
 */
class AlertStringListAdapter(private val mDataset: ArrayList<String>?) : RecyclerView.Adapter<AlertStringListAdapter.AlertStringViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AlertStringViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself. The parent is still
        // passed so that the item layout's layout params are applied.
        val v = LayoutInflater.from(parent.context).inflate(R.layout.alert_list_view_item, parent, false)
        return AlertStringViewHolder(v)
    }

    class AlertStringViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        var message: AppCompatTextView = v.findViewById(R.id.message)
        var image: AppCompatImageView = v.findViewById(R.id.img)
    }

    override fun onBindViewHolder(holder: AlertStringViewHolder, position: Int) {
        // getItemCount returns 0 for a null list, so RecyclerView binds no position and the !! is
        // never reached through normal binding.
        holder.message.text = mDataset!![position]
        // The entries are text only.
        holder.image.visibility = View.GONE
    }

    override fun getItemCount(): Int {
        return mDataset?.size ?: 0
    }
}
