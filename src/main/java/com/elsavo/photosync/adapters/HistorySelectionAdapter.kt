/*
 * Lists folder strings as single-line rows and marks the row whose position equals selectedFolder
 * with a checkmark. When a ServiceConfiguration is supplied, each string is passed through
 * decryptName before display, and otherwise the string is shown as it is. The constructor takes
 * the list, the selection and the configuration as fields, and binding reads them each time.
 */
package com.elsavo.photosync.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.encryption.TBAssetEncryptorDecryptor

class HistorySelectionAdapter(
    val context: Context,
    var folders: ArrayList<String>,
    var selectedFolder: Int,
    var serviceConfiguration: ServiceConfiguration? = null
): RecyclerView.Adapter<HistorySelectionAdapter.ViewHolder>() {

    /**
     * The view lookups use nullable casts, so a missing id leaves the field null and later calls
     * skip it.
     */
    class ViewHolder: RecyclerView.ViewHolder {
        var title: AppCompatTextView? = null
        var checkmark: AppCompatImageView? = null

        constructor(view: View): super(view) {
            title = view.findViewById(R.id.title) as AppCompatTextView?
            checkmark = view.findViewById(R.id.checkmark) as AppCompatImageView?
            checkmark?.setImageResource(PhotoSyncApp.getResourceForTheme(R.drawable.listview_checked_light, R.drawable.listview_checked_dark))
        }
    }

    companion object {
        public val VIEWTYPE_SINGLELINE = 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v: View

        // create a new view
        v = LayoutInflater
            .from(parent.context)
            .inflate(R.layout.history_selection_row, parent, false)

        return ViewHolder(v)
    }

    override fun getItemViewType(position: Int): Int {
        return VIEWTYPE_SINGLELINE
    }

    /**
     * The row count follows the folders list directly, so replacing folders needs a notify call to
     * refresh.
     */
    override fun getItemCount(): Int {
        return folders.size
    }

    /**
     * Reads folders with get, so an out-of-range position throws.
     */
    fun getItemAtPosition(position: Int): String {
        return folders.get(position)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        var folder: String = getItemAtPosition(position)
        var name: String = folder

        // The text color is set on every bind, taking the light or dark color picked by
        // getResourceForTheme.
        viewHolder.title?.setTextColor(
            ResourcesCompat.getColor(
                context.resources,
                PhotoSyncApp.getResourceForTheme(R.color.TBTextColorLight, R.color.TBTextColorDark),
                null
            )
        )
        serviceConfiguration?.let {
            // Only the first value of the pair returned by decryptName is used as the shown name.
            val (decryptedName, _) = TBAssetEncryptorDecryptor.decryptName(folder!!, it, true)
            name = decryptedName
        }
        viewHolder.title?.text = name

        // A selectedFolder outside 0 to size minus one leaves every checkmark hidden.
        if (position == selectedFolder) {
            viewHolder.checkmark?.visibility = View.VISIBLE
        }
        else {
            viewHolder.checkmark?.visibility = View.INVISIBLE
        }
    }

    /**
     * The id is the row position, so it changes whenever rows shift.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
