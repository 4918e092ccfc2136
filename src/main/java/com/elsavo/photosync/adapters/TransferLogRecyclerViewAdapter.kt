/*
 * Shows the transfer log in a RecyclerView, one row per Transfer with its source and destination
 * paths. The list is read from AppPreferences once, when the adapter is built, so transfers
 * recorded later appear only in a newly built adapter.
 */
package com.elsavo.photosync.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elsavo.photosync.R
import com.elsavo.photosync.data.Transfer
import com.elsavo.photosync.settings.AppPreferences

class TransferLogRecyclerViewAdapter : RecyclerView.Adapter<TransferLogRecyclerViewAdapter.ViewHolder>() {
    /**
     * Assigned only in init; nothing else in the class replaces it.
     */
    private var data: List<Transfer>

    class ViewHolder(
        itemView: View,
    ) : RecyclerView.ViewHolder(itemView) {
        val transferDirection: ImageView = itemView.findViewById(R.id.transfer_direction)
        val pathSource: TextView = itemView.findViewById(R.id.path_source)
        val pathDest: TextView = itemView.findViewById(R.id.path_dest)
    }

    init {
        data = AppPreferences.allTransfers
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): ViewHolder {
        // Inflating with attachToRoot false leaves attaching the row to the RecyclerView itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.transfer_log_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(
        holder: ViewHolder,
        position: Int,
    ) {
        holder.pathSource.text = data[position].pathfrom
        holder.pathDest.text = data[position].pathto
    }

    override fun getItemCount(): Int {
        return data.size
    }
}
