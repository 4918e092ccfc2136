/*
 * Supplies one page of configuration buttons for the action menu, listing the configurations set
 * up for PhotoSyncApp.activeService. The constructor reads them synchronously from AppPreferences.
 * With no active service the list stays empty, and every page reports zero cells. Positions within
 * a page map to the list by adding page times actionMenuItemsPerPage. getView builds each cell's
 * state-dependent icon from the configuration's service target, and a title that carries an
 * encryption badge when the configuration uses one.
 */
package com.elsavo.photosync.sending

import android.content.Context
import android.graphics.ColorFilter
import android.graphics.LightingColorFilter
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.text.Spannable
import android.text.SpannableString
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat

import com.elsavo.extensions.actionButtonIconResource
import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.ActionMenu.Companion.actionMenuItemsPerPage
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.encryption.usesClientSideEncryption
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.views.FontSpannable

class ActionMenuSendServiceConfigurationAdapter(private val context: Context, private val _page: Int) : ActionMenuSendBaseAdapter() {

    var page = _page
    var items = ArrayList<ServiceConfiguration>()
    /**
     * Holds the same entries as items; getCount and getItemId read this list, while getItem reads
     * items.
     */
    private var configuredConfigurations: List<ServiceConfiguration> = ArrayList<ServiceConfiguration>()

    init {
        PhotoSyncApp.activeService?.let {
            configuredConfigurations = AppPreferences.configuredConfigurationsForService(it)

            for (service: ServiceConfiguration in configuredConfigurations) {
                items.add(service)
            }
        }
    }

    override fun getCount(): Int {
        // With 5 configurations and 4 per page, 5 / 4 = 1, so page 0 shows 4 cells and page 1
        // shows 5 % 4 = 1.
        return if (page < this.configuredConfigurations.size / actionMenuItemsPerPage) {
            actionMenuItemsPerPage
        } else {
            (this.configuredConfigurations.size) % actionMenuItemsPerPage
        }
    }

    override fun getItem(position: Int): ServiceConfiguration {
        return items[page * actionMenuItemsPerPage + position]
    }

    override fun getItemId(position: Int): Long {
        // Unlike getItem, this returns the configuration's own id, read at the same page-offset
        // index.
        return this.configuredConfigurations[page * actionMenuItemsPerPage + position].id
    }

    private val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    class ActionButtonHolder {
        var position: Int = 0
        var thumbnail: ImageButton? = null
        var title: AppCompatTextView? = null
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {

        var rowView = convertView
        val holder: ActionButtonHolder
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.actionmenu_select_item, parent, false)
            holder = ActionButtonHolder()
            holder.thumbnail = rowView?.findViewById<ImageButton>(R.id.actionitem)
            holder.thumbnail?.setOnClickListener {
                // Passes holder.position as read at tap time, which is the position within this
                // page, with no page offset added.
                listener?.onSendServiceConfigurationClicked(holder.position, null)
            }
            holder.thumbnail?.setOnLongClickListener {
                listener?.onSendServiceConfigurationLongClicked(holder.position, null)
                true
            }
            holder.title = rowView?.findViewById<AppCompatTextView>(R.id.actionitem_title)
            holder.title?.setTextColor(ResourcesCompat.getColor(PhotoSyncApp.appContext.resources,PhotoSyncApp.getResourceForTheme(R.color.TBActionMenuItemTextColorLight, R.color.TBActionMenuItemTextColorDark),null))
            rowView.tag = holder
        } else {
            holder = rowView.tag as ActionButtonHolder
        }
        holder.position = position
        val item = getItem(position)

        // The icon comes from the target of the configuration's service, not from the
        // configuration itself.
        var iconResId = item.service.target.actionButtonIconResource()
        if (iconResId != null) {
            val drawable = StateListDrawable()
            drawable.addState(intArrayOf(android.R.attr.state_pressed), getSelectedState(iconResId))
            // The enabled and disabled drawables are resolved with the app theme, while
            // getSelectedState loads its copy with no theme.
            val enabledState = ResourcesCompat.getDrawable(PhotoSyncApp.appContext.resources, iconResId, PhotoSyncApp.appContext.theme)
            enabledState?.clearColorFilter()
            drawable.addState(intArrayOf(android.R.attr.state_enabled), enabledState)

            val disabledState = ResourcesCompat.getDrawable(PhotoSyncApp.appContext.resources, iconResId, PhotoSyncApp.appContext.theme)
            disabledState?.clearColorFilter()
            drawable.addState(intArrayOf(-android.R.attr.state_enabled), disabledState)

            holder.thumbnail?.setImageDrawable(drawable)
        }
        // The title is set on every bind, so a recycled row always shows the current
        // configuration's name.
        holder.title?.text = getConfigurationTitle(item)

        return rowView
    }

    private fun getConfigurationTitle(config: ServiceConfiguration): Spannable {

        // The title starts as the configuration identifier and is only replaced when a badge is
        // needed.
        var title = config.configurationIdentifier
        var isEncrypted = false

        if (config.usesClientSideEncryption()) {
            isEncrypted = true
            // The badge text and a space are placed before the identifier, so the font span below
            // starts at index 0.
            title = R.string.encryption_badge.resourceTranslation() + " " + config.configurationIdentifier
        }

        val spannableTitle = SpannableString(title)
        if (isEncrypted) {
            // Only the first two characters are drawn with the icon font; the rest of the
            // identifier keeps the view's font.
            spannableTitle.setSpan(FontSpannable(ResourcesCompat.getFont(PhotoSyncApp.appContext, R.font.fontawesome_5_solid)) , 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        return spannableTitle
    }

    private fun getSelectedState(resId: Int): Drawable {
        val drawable = ResourcesCompat.getDrawable(PhotoSyncApp.appContext.resources, resId, null)
        // Uses the same lighting filter as the service adapter, applied to a new drawable so the
        // enabled and disabled copies stay unfiltered; the !! throws if loading fails.
        val filter: ColorFilter = LightingColorFilter(-0x808081, 0x000000)
        drawable?.colorFilter = filter
        return drawable!!
    }
}
