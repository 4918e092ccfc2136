/*
 * Lists media files that failed with an IOException, one row per map entry, showing the exception
 * message and a thumbnail of the file. The layout manager inflates rows through onCreateViewHolder
 * and fills them by position through onBindViewHolder, and getItemCount bounds those positions by
 * the map size.
 */
package com.elsavo.photosync.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.glide.GlideApp
import com.elsavo.photosync.media.MediaFile
import java.io.IOException

class AlertListAdapter(private val mDataset: HashMap<MediaFile, IOException>) : RecyclerView.Adapter<AlertListAdapter.AlertListViewHolder>() {
    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AlertListViewHolder {
        // Create a new view
        val v = LayoutInflater.from(parent.context).inflate(R.layout.alert_list_view_item, parent, false)
        return AlertListViewHolder(v)
    }

    class AlertListViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        var message: AppCompatTextView
        var image: AppCompatImageView

        /**
         * Views are found once per holder, so each bind only sets their content.
         */
        init {
            message = v.findViewById(R.id.message)
            image = v.findViewById(R.id.img)
        }
    }

    // Replace the contents of a view (invoked by the layout manager)
    override fun onBindViewHolder(holder: AlertListViewHolder, position: Int) {
        holder.message.text = mDataset.values.toTypedArray()[position].message
        // The same position in the keys array gives the file for the message above, because an
        // unchanged HashMap iterates its keys and values in matching order.
        val file = mDataset.keys.toTypedArray()[position]
        GlideApp.with(PhotoSyncApp.appContext)
                .asBitmap()
                .load(file)
                .placeholder(file.getPlaceholderDrawable(true))
                .override(500)
                .centerCrop()
                .into(holder.image)
    }

    // Return the size of your dataset (invoked by the layout manager)
    override fun getItemCount(): Int {
        return mDataset.size
    }
}
