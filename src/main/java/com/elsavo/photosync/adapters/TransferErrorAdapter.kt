/*
 * Feeds an AdapterView one row per entry of PhotoSyncApp.transferErrors, reading that shared list
 * directly on every count, item and view request instead of keeping its own list. getView reuses a
 * recycled row through the holder stored in its tag, or inflates a new row and caches its
 * thumbnail and text views there. Each row then shows the entry's error message and loads the
 * entry's image through Glide into the thumbnail.
 */
package com.elsavo.photosync.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.glide.GlideApp
import com.elsavo.photosync.media.MediaFile

class TransferErrorAdapter(
    private val _c: Context,
) : BaseAdapter() {
    private val inflater: LayoutInflater

    /**
     * Caches a row's child views so a recycled row needs no new findViewById lookups.
     */
    class TransferErrorHolder {
        var thumbnail: ImageView? = null
        var title: TextView? = null
    }

    init {
        inflater = _c.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    override fun notifyDataSetChanged() {
        super.notifyDataSetChanged()
    }

    override fun getCount(): Int = PhotoSyncApp.transferErrors.size

    override fun getItem(index: Int): Any = PhotoSyncApp.transferErrors[index]

    /**
     * The position doubles as the row id.
     */
    override fun getItemId(index: Int): Long = index.toLong()

    override fun getView(
        index: Int,
        recycledView: View?,
        parent: ViewGroup?,
    ): View? {
        var rowView = recycledView
        val mf = PhotoSyncApp.transferErrors[index]

        var row: TransferErrorHolder? = null

        // A recycled row already carries the holder that was set as its tag when it was first
        // inflated.
        if (rowView != null) {
            row = rowView.getTag() as TransferErrorHolder?
        } else {
            row = TransferErrorHolder()
            rowView =
                inflater.inflate(
                    R.layout.transfer_error_row,
                    parent,
                    false,
                )
            row.thumbnail = rowView?.findViewById(R.id.img)
            // The placeholder is set here only on a fresh row; reused rows get it through the
            // Glide placeholder below.
            row.thumbnail?.setImageResource(mf.getPlaceholderDrawable(true))
            row.title = rowView?.findViewById(R.id.errortext)
            rowView?.setTag(row)
        }

        // Background and text are applied on every call because a recycled row may still show the
        // previous entry's values.
        row?.thumbnail?.setBackgroundResource(
            PhotoSyncApp.getResourceForTheme(R.drawable.media_border_sent_light, R.drawable.media_border_sent_dark),
        )

        row?.title?.setText(mf.message)

        row?.thumbnail?.let {
            // Loads a bitmap of the entry sized to 500 by 500 and center-cropped, showing the
            // placeholder until the image arrives.
            GlideApp.with(PhotoSyncApp.appContext)
                .asBitmap()
                .load(mf)
                .placeholder(mf.getPlaceholderDrawable(true))
                .override(500)
                .centerCrop()
                .into(it)
        }

        return rowView
    }

    companion object {
        private const val TAG: String = "TransferErrorAdapter"
    }
}
