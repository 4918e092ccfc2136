/*
 * Supplies one page of the active service's configured configurations to an action menu grid, one
 * button per configuration. The list is read once at construction. The public page field selects a
 * window of ActionMenu.actionMenuItemsPerPage entries, and getCount, getItem and getItemId all add
 * page times that size to the position they are given. getView builds or reuses a cell, caches its
 * views in an ActionButtonHolder, and reports taps to the listener as absolute list indices. Each
 * icon is a state list with a highlighted pressed state, and a title gains a badge when the
 * configuration uses client-side encryption.
 */
package com.elsavo.photosync.receiving

import android.annotation.SuppressLint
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
import com.elsavo.photosync.activities.ActionMenu
import com.elsavo.photosync.data.PhotoSyncService
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.encryption.usesClientSideEncryption
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.views.FontSpannable

import java.util.ArrayList

/**
 * startPage only sets the initial page; later paging is done by assigning page directly.
 */
class ActionMenuReceiveServiceConfigurationAdapter(private val context: Context, private val startPage: Int) : ActionMenuReceiveBaseAdapter() {
    /**
     * Fixed after construction, and empty when no service is active, in which case getCount
     * returns 0.
     */
    private val configuredConfigurations: List<ServiceConfiguration>
    private val inflater: LayoutInflater
    var page: Int = 0

    init {
        // Starts as an empty list so the adapter still works when there is no active service.
        var configuration: List<ServiceConfiguration> = ArrayList()
        PhotoSyncApp.activeService?.let {
            configuration = AppPreferences.configuredConfigurationsForService(it)
        }
        configuredConfigurations = configuration
        page = startPage
        inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    override fun getCount(): Int {
        // Pages before the last full one show a full page, and any later page shows the remainder.
        // With 10 configurations and 4 per page, pages 0 and 1 give 4 and page 2 gives 2. With
        // exactly 8 configurations, page 2 gives 0.
        return if (page < configuredConfigurations.size / ActionMenu.actionMenuItemsPerPage) {
            ActionMenu.actionMenuItemsPerPage
        } else {
            configuredConfigurations.size % ActionMenu.actionMenuItemsPerPage
        }
    }

    override fun getItem(position: Int): Any {
        // Position is relative to the page, so on page 1 with 4 per page, position 2 maps to list
        // index 6.
        return configuredConfigurations[position + page * ActionMenu.actionMenuItemsPerPage]
    }

    override fun getItemId(position: Int): Long {
        return configuredConfigurations[position + page * ActionMenu.actionMenuItemsPerPage].id.toLong()
    }

    @SuppressLint("MissingInflatedId")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        val holder: ActionButtonHolder

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.actionmenu_select_item, parent, false)

            // ActionButtonHolder pattern use:
            // => Avoids view lookups if convertView is not null
            holder = ActionButtonHolder()
            holder.thumbnail = convertView
                .findViewById<View>(R.id.actionitem) as ImageButton
            // Reads holder.position when the tap happens rather than capturing it here, so a
            // recycled cell reports the position it was last bound to. The listener receives the
            // absolute list index.
            holder.thumbnail?.setOnClickListener {
                if (listener != null) {
                    listener?.onReceiveServiceConfigurationClicked(
                        holder.position + page * ActionMenu.actionMenuItemsPerPage,
                        null
                    )
                }
            }
            holder.thumbnail?.setOnLongClickListener {
                if (listener != null) {
                    listener?.onReceiveServiceConfigurationLongClicked(
                        holder.position + page * ActionMenu.actionMenuItemsPerPage,
                        null
                    )
                }
                // Returning true marks the long press as consumed.
                true
            }

            holder.title = convertView
                .findViewById<View>(R.id.actionitem_title) as AppCompatTextView

            // Set text color depending on the theme being used
            if (PhotoSyncApp.themeValue == PhotoSyncApp.THEME_DARK) {
                holder.title?.setTextColor(PhotoSyncApp.appContext.resources.getColor(R.color.TBActionMenuItemTextColorDark))
            } else {
                holder.title?.setTextColor(PhotoSyncApp.appContext.resources.getColor(R.color.TBActionMenuItemTextColorLight))
            }

            convertView.tag = holder
        } else {
            holder = convertView.tag as ActionButtonHolder
        }
        // Set on every bind, including reuse, because the click handlers read it.
        holder.position = position

        val config = getItem(position) as ServiceConfiguration
        val service = config.service.target as PhotoSyncService
        val drawableResourceId: Int? = service.actionButtonIconResource()
        if (drawableResourceId != null) {
            val dImage = StateListDrawable()
            // StateListDrawable uses the first state that matches, so the pressed entry is added
            // before the enabled one and wins while the button is pressed.
            dImage.addState(intArrayOf(android.R.attr.state_pressed), getSelectedState(drawableResourceId))
            var drawable = ResourcesCompat.getDrawable(PhotoSyncApp.appContext.resources, drawableResourceId, PhotoSyncApp.appContext.theme)
            // A separate drawable is loaded for each unpressed state and its colour filter is
            // cleared, so the normal icon shows without the highlight.
            drawable?.clearColorFilter()
            dImage.addState(intArrayOf(android.R.attr.state_enabled), drawable)
            drawable = ResourcesCompat.getDrawable(PhotoSyncApp.appContext.resources, drawableResourceId, PhotoSyncApp.appContext.theme)
            drawable?.clearColorFilter()
            dImage.addState(intArrayOf(-android.R.attr.state_enabled), drawable)
            if (holder.thumbnail != null) {
                holder.thumbnail?.setImageDrawable(dImage)
            }
        }

        holder.title?.text = getConfigurationTitle(config)

        return convertView!!
    }

    /**
     * Prepends the encryption badge string and a space when client-side encryption is used, then
     * applies the icon font to the first two characters of the title.
     */
    private fun getConfigurationTitle(config: ServiceConfiguration): Spannable {
        var title: String = config.configurationIdentifier
        var badge = false
        if (config.usesClientSideEncryption()) {
            title = R.string.encryption_badge.resourceTranslation() + " " + title
            badge = true
        }

        val spannedTitle = SpannableString(title)
        if (badge) {
            val tf = ResourcesCompat.getFont(PhotoSyncApp.appContext, R.font.fontawesome_5_solid)
            val FSPAN = FontSpannable(tf)
            spannedTitle.setSpan(FSPAN, 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return spannedTitle
    }

    /**
     * Highlighted drawable used for state_pressed
     * @param res The resource ID
     * @return The resource as drawable with a highlight color filter
     */
    private fun getSelectedState(res: Int): Drawable {
        val drawable = ResourcesCompat.getDrawable(PhotoSyncApp.appContext.resources, res, null)
        // LightingColorFilter multiplies each channel by the first colour and adds the second.
        // Here the second is zero, so only the multiply changes the pressed icon.
        val hightlight: ColorFilter = LightingColorFilter(-0x808081, 0x00000000)
        drawable?.colorFilter = hightlight
        return drawable!!
    }

    /**
     * Stored as the cell's tag. position holds the page-relative index last bound to the cell.
     */
    class ActionButtonHolder {
        var thumbnail: ImageButton? = null
        var title: AppCompatTextView? = null
        var position: Int = 0
    }
}
