/*
 * Supplies one page of send-service buttons for the action menu, drawn from the shared
 * AppPreferences.sendServices list. The constructor copies that list on a worker thread and blocks
 * until the copy is done. After that, getCount and getItem turn page-relative positions into list
 * indexes by adding page times actionMenuItemsPerPage. getView inflates or recycles a button cell,
 * gives it a pressed, enabled and disabled icon and a title that may carry a badge, and sends taps
 * to the base class listener with the absolute service index.
 */
package com.elsavo.photosync.sending

import android.content.Context
import android.graphics.ColorFilter
import android.graphics.LightingColorFilter
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat

import com.elsavo.extensions.actionButtonIconResource
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.serviceTitle
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.ActionMenu.Companion.actionMenuItemsPerPage
import com.elsavo.photosync.data.PhotoSyncService
import com.elsavo.photosync.encryption.usesClientSideEncryption
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.views.FontSpannable

import java.util.concurrent.CountDownLatch

class ActionMenuSendServiceAdapter(private val context: Context, private val _page: Int) : ActionMenuSendBaseAdapter() {

    /**
     * Zero-based page index; this adapter shows the services from page * actionMenuItemsPerPage
     * onward.
     */
    var page = _page
    var items = ArrayList<PhotoSyncService>()
    /**
     * Size of the service list at the moment it was copied; getCount compares against it to decide
     * whether this page is full.
     */
    var sendServicesSize = 0

    init {

        // Send services are loaded on a background thread; the constructor waits until they are available
        val latch = CountDownLatch(1)

        // The worker fills items and sendServicesSize, then counts the latch down, so both are set
        // before the constructor returns.
        Thread {
            for (service: PhotoSyncService in AppPreferences.sendServices) {
                items.add(service)
            }
            sendServicesSize = AppPreferences.sendServices.size
            latch.countDown()
        }.start()

        try {
            // Blocks the constructing thread until the worker finishes; if the wait is
            // interrupted, construction goes on without waiting further.
            latch.await()
        } catch (e: InterruptedException) {
        }

    }

    override fun getCount(): Int {
        // Pages before the last are full. With 10 services and 4 per page, 10 / 4 = 2, so pages 0
        // and 1 return 4 and page 2 returns 10 % 4 = 2.
        return if (page < sendServicesSize / actionMenuItemsPerPage) {
            actionMenuItemsPerPage
        } else {
            items.size % actionMenuItemsPerPage
        }
    }

    override fun getItem(position: Int): PhotoSyncService {
        // Turns a position within the page into an index in the whole list; with 4 per page, page
        // 2 position 1 reads items[9].
        return items[page * actionMenuItemsPerPage + position]
    }
    private val inflater: LayoutInflater = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)) as LayoutInflater

    override fun getItemId(position: Int): Long {
        // Returns 0 for every position, so item ids do not tell services apart.
        return 0
    }

    /**
     * Caches the cell's views on the row's tag so recycled rows skip findViewById, and holds the
     * position the row currently shows.
     */
    class ActionButtonHolder {
        var thumbnail: ImageButton? = null
        var title: AppCompatTextView? = null
        var position: Int = 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {

        var rowView = convertView
        val holder: ActionButtonHolder
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.actionmenu_select_item, parent, false)
            holder = ActionButtonHolder()
            holder.thumbnail = rowView?.findViewById<ImageButton>(R.id.actionitem)
            // The listeners are attached once per inflated row and read holder.position only when
            // tapped, so a recycled row reports the item it shows at that moment.
            holder.thumbnail?.setOnClickListener {
                listener?.onSendServiceClicked(this.page * actionMenuItemsPerPage + holder.position, null)
            }
            holder.thumbnail?.setOnLongClickListener {
                listener?.onSendServiceLongClicked(this.page * actionMenuItemsPerPage + holder.position, null)
                true
            }
            holder.title = rowView?.findViewById<AppCompatTextView>(R.id.actionitem_title)
            // Text colour is chosen between the light and dark resource by getResourceForTheme.
            holder.title?.setTextColor(ResourcesCompat.getColor(PhotoSyncApp.appContext.resources,PhotoSyncApp.getResourceForTheme(R.color.TBActionMenuItemTextColorLight, R.color.TBActionMenuItemTextColorDark),null))
            rowView?.tag = holder
        } else {
            holder = rowView.tag as ActionButtonHolder
        }
        // This must be updated on every bind, because the click listeners of a reused row depend
        // on it.
        holder.position = position
        val item = getItem(position)

        var iconResId = item.actionButtonIconResource()

        if (iconResId != null) {
            // StateListDrawable uses the first state that matches in the order added, so pressed
            // is registered before enabled and wins while the button is held.
            val drawable = StateListDrawable()
            drawable.addState(intArrayOf(android.R.attr.state_pressed), getSelectedState(iconResId))
            val enabledState = ResourcesCompat.getDrawable(PhotoSyncApp.appContext.resources, iconResId, null)
            // Each state gets its own drawable instance, loaded separately, with any colour filter
            // cleared so only the pressed copy is tinted.
            enabledState?.clearColorFilter()
            drawable.addState(intArrayOf(android.R.attr.state_enabled), enabledState)

            val disabledState = ResourcesCompat.getDrawable(PhotoSyncApp.appContext.resources, iconResId, null)
            disabledState?.clearColorFilter()
            drawable.addState(intArrayOf(-android.R.attr.state_enabled), disabledState)

            holder.thumbnail?.setImageDrawable(drawable)
        } else {
            // Clearing the image stops a recycled row from keeping the previous service's icon.
            holder.thumbnail?.setImageDrawable(null)
        }

        holder.title?.text = getServiceTitle(item)

        return rowView
    }

    /**
     * Builds the title from serviceTitle, prefixed by at most one badge: a star, a symbol glyph or
     * the encryption badge. Returns an empty span when serviceTitle gives null.
     */
    private fun getServiceTitle(service: PhotoSyncService): Spannable {
        val title = service.serviceTitle()

        if (title != null) {

            var isPro: Boolean = false
            var isPremium: Boolean = false
            var isEncrypted: Boolean = false

            // Badges are only worked out when isRelease40 is false; otherwise isPro and isPremium
            // stay false and only the encryption badge can appear.
            if (!PhotoSyncPrefs.isRelease40) {
                if (service.title.lowercase() in listOf(
                        "smugmug",
                        "googleplus",
                        "flickr",
                        "pcloud",
                        "webdav",
                        "filesservice",
                        "photoprism",
                        "googledrive",
                        "box",
                        "ftp",
                        "smb",
                        "zenfolio",
                        "teracloud",
                        "dropbox",
                        "onedrive"
                    )
                ) {
                    // Services in the first list get the star badge when isValidService returns
                    // false for them.
                    isPro = !PhotoSyncPrefs.isValidService(service)
                } else if (service.title.lowercase() in listOf(
                        "amazons3",
                        "camera",
                        "canvio",
                        "olympus",
                        "wasabi",
                        "fuji",
                        "sony",
                        "canon",
                        "lumix",
                        "nikon",
                        "transcend",
                        "backblaze",
                        "usb_camera",
                        "flashair"
                    )
                ) {
                    // Services in the second list get the symbol-glyph badge under the same
                    // isValidService condition.
                    isPremium = !PhotoSyncPrefs.isValidService(service)
                }
            }

            val finalTitle: String
            if (isPro) {
                finalTitle = "★ " + title
            } else if (isPremium) {
                finalTitle = "\uF521 " + title
            } else {
                // The encryption badge is shown only when the service has exactly one configured
                // configuration and that configuration uses client-side encryption.
                if (service.configuredConfigurations.size == 1 && service.configuredConfigurations.first()
                        .usesClientSideEncryption()
                ) {
                    isEncrypted = true
                    finalTitle = R.string.encryption_badge.resourceTranslation() + " " + title
                } else {
                    finalTitle = title
                }
            }

            val spannableTitle = SpannableString(finalTitle)
            if (isPro) {
                // Range 0 to 2 covers the star and the space after it, colouring only the badge.
                spannableTitle.setSpan(ForegroundColorSpan(ResourcesCompat.getColor(PhotoSyncApp.appContext.resources, R.color.TBActionMenuPlusIconColor, null)) , 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            } else if (isPremium) {
                // The glyph is drawn with the symbols font, and the next span colours the same two
                // characters.
                spannableTitle.setSpan(FontSpannable(ResourcesCompat.getFont(PhotoSyncApp.appContext, R.font.symbols)) , 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                spannableTitle.setSpan(ForegroundColorSpan(ResourcesCompat.getColor(PhotoSyncApp.appContext.resources, R.color.TBActionMenuPremiumIconColor, null)) , 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            } else if (isEncrypted) {
                // Only the first two characters of the title are switched to the icon font.
                spannableTitle.setSpan(FontSpannable(ResourcesCompat.getFont(PhotoSyncApp.appContext, R.font.fontawesome_5_solid)) , 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }

            return spannableTitle
        }

        return SpannableString("")
    }

    private fun getSelectedState(resId: Int): Drawable {
        val drawable = ResourcesCompat.getDrawable(PhotoSyncApp.appContext.resources, resId, null)
        // Returns a separately loaded copy of the icon with a lighting colour filter, used for the
        // pressed state; the !! throws if the resource cannot be loaded.
        val filter: ColorFilter = LightingColorFilter(-0x808081, 0x000000)
        drawable?.colorFilter = filter
        return drawable!!
    }

    companion object {
        private val TAG = "ActionMenuSendServiceAdapter"
    }
}
