/*
 * Backs one page of an action menu with the saved configurations of the cross-target service, six
 * per page. The list is read once, synchronously, in the constructor, and getCount, getItem and
 * getItemId all index it as _page * 6 + position. getView reuses or inflates the item view and
 * shows the target service's icon as a pressed, enabled and disabled state list. Each item is
 * titled with its configuration identifier, and clicks report the overall configuration index.
 */
package com.elsavo.photosync.downloading

import android.content.Context
import android.graphics.ColorFilter
import android.graphics.LightingColorFilter
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat

import com.elsavo.extensions.actionButtonIconResource
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.data.PhotoSyncService
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.settings.AppPreferences

class ActionMenuDownloadServiceConfigurationAdapter(private val context: Context, private val _page: Int) : ActionMenuDownloadBaseAdapter() {
    private val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    /**
     * Stays empty when there is no cross-target service, which makes every page count 0.
     */
    private var configuredConfigurations: MutableList<ServiceConfiguration>

    init {
        configuredConfigurations = ArrayList()

        val service = PhotoSyncApp.crossTargetService
        if (service != null) {
            configuredConfigurations = AppPreferences.configuredConfigurationsForService(service).toMutableList()
        }
    }

    /**
     * With 14 configurations, pages 0 and 1 give 6 and page 2 gives 2; with 12, page 2 gives 0.
     */
    override fun getCount(): Int {
        return if (_page < configuredConfigurations.size / 6) {
            6
        } else {
            configuredConfigurations.size % 6
        }
    }

    /**
     * Page 1 position 2 reads index 8, and unlike the service adapter there is no reserved gallery
     * slot.
     */
    override fun getItem(position: Int): Any? {
        return configuredConfigurations[_page * 6 + position]
    }

    override fun getItemId(position: Int): Long {
        // Uses the configuration's own id, whereas the service adapter returns 0 for every item.
        return configuredConfigurations[_page * 6 + position].id
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var view = convertView
        val holder: ActionButtonHolder
        if (view == null) {
            view = inflater.inflate(R.layout.actionmenu_select_item, parent, false)
            holder = ActionButtonHolder()

            holder.thumbnail = view!!.findViewById(R.id.actionitem)

            // holder.position is read at click time, so the index reported matches the view's
            // latest binding.
            holder.thumbnail!!.setOnClickListener(View.OnClickListener {
                if (listener != null) {
                    listener!!.onReceiveServiceConfigurationClicked(_page * 6 + holder.position, null)
                }
            })

            holder.thumbnail!!.setOnLongClickListener {
                if (listener != null) {
                    listener!!.onReceiveServiceConfigurationLongClicked(_page * 6 + holder.position, null)
                }
                true
            }

            holder.title = view.findViewById(R.id.actionitem_title)
            if (PhotoSyncApp.themeValue == PhotoSyncApp.THEME_DARK) {
                holder.title!!.setTextColor(PhotoSyncApp.appContext.resources.getColor(R.color.TBActionMenuItemTextColorDark))
            } else {
                holder.title!!.setTextColor(PhotoSyncApp.appContext.resources.getColor(R.color.TBActionMenuItemTextColorLight))
            }

            view.tag = holder
        } else {
            holder = view.tag as ActionButtonHolder
        }

        // This is set on every bind because the click listeners read it.
        holder.position = position
        val configuration = getItem(position) as ServiceConfiguration

        val service = PhotoSyncApp.crossTargetService
        if (service != null) {
            // The icon comes from the target service, so every configuration on the page shows the
            // same image.
            val iconResource = service.actionButtonIconResource()
            if (iconResource != null) {
                val stateListDrawable = StateListDrawable()
                // The pressed entry is added first because StateListDrawable uses the first state
                // that matches.
                stateListDrawable.addState(intArrayOf(android.R.attr.state_pressed), getSelectedState(iconResource))
                val image = ResourcesCompat.getDrawable(PhotoSyncApp.appContext.resources, iconResource, PhotoSyncApp.appContext.theme)
                image?.clearColorFilter() // prevent shared instances to show any color filtering
                stateListDrawable.addState(
                    intArrayOf(android.R.attr.state_enabled),
                    image
                )
                val imageDim = ResourcesCompat.getDrawable(PhotoSyncApp.appContext.resources, iconResource, PhotoSyncApp.appContext.theme)
                imageDim?.clearColorFilter() // prevent shared instances to show any color filtering
                stateListDrawable.addState(intArrayOf(-android.R.attr.state_enabled), imageDim)

                holder.thumbnail?.setImageDrawable(stateListDrawable)
            }
        }

        holder.title?.text = configuration.configurationIdentifier
        return view
    }

    class ActionButtonHolder {
        var thumbnail: ImageButton? = null
        var title: AppCompatTextView? = null
        var position: Int = 0
    }

    /**
     * Applies the same multiply filter as the service adapter's pressed icon, and throws if the
     * resource yields no drawable.
     */
    private fun getSelectedState(resID: Int): Drawable {
        val image = ResourcesCompat.getDrawable(PhotoSyncApp.appContext.resources, resID, null)
        val selectedColor: ColorFilter = LightingColorFilter(-0x808081, 0)
        image?.colorFilter = selectedColor
        return image!!
    }
}
