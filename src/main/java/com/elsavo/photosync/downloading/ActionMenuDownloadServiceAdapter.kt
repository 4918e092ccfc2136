/*
 * Backs one page of a paged action menu that lists receive services. Slot 0 of the whole sequence
 * is a fixed gallery entry, and every later slot shows one of the cross-transfer services of the
 * active service. The constructor loads those services on a worker thread and blocks until that
 * finishes, so getCount, getItem and getView all read a filled list. getView inflates or reuses an
 * item view and binds it through getItem. It builds a pressed, enabled and disabled icon from
 * getSelectedState and the resource drawables, and sets a title from getServiceTitle. Clicks
 * report the page-wide slot number, which includes the gallery slot.
 */
package com.elsavo.photosync.downloading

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
import com.elsavo.extensions.serviceTitle
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.ActionMenu
import com.elsavo.photosync.data.PhotoSyncService
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.views.FontSpannable

import java.util.Locale
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

/**
 * _page is zero-based, and each adapter instance shows only the items from slot _page *
 * actionMenuItemsPerPage onward.
 */
class ActionMenuDownloadServiceAdapter(private val context: Context, private val _page: Int) : ActionMenuDownloadBaseAdapter() {
    private val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    /**
     * The loader thread in init replaces this list rather than changing it, and it stays empty
     * when there is no active service.
     */
    var crossTransferServices: MutableList<PhotoSyncService>

    init {
        crossTransferServices = ArrayList()

        val service = PhotoSyncApp.activeService

        if (service != null) {
            // The latch makes the constructor wait for the worker's single countDown, and its
            // await also makes the worker's assignment visible to this thread.
            val countDownLatch = CountDownLatch(1)
            thread(start = true) {
                crossTransferServices = AppPreferences.getCrossTransferServices(service).toMutableList()
                countDownLatch.countDown()
            }
            // If the wait is interrupted, construction goes on with whichever list is assigned at
            // that moment, which may still be the empty one.
            try {
                countDownLatch.await()
            } catch (e: InterruptedException) {
            }
        }
    }

    /**
     * Full pages hold actionMenuItemsPerPage items and the last page holds the remainder, with the
     * gallery entry counted as one item. With 6 per page and 10 services, page 0 gives 6 and page 1
     * gives 5. When the item total is an exact multiple, the page after the last full one gives 0.
     */
    override fun getCount(): Int {
        // Without an active service the page holds no items, even though getItem still returns the
        // gallery entry.
        return if (PhotoSyncApp.activeService != null) {
            if (_page < (crossTransferServices.size + 1) / ActionMenu.actionMenuItemsPerPage) {
                ActionMenu.actionMenuItemsPerPage
            } else {
                (crossTransferServices.size + 1) % ActionMenu.actionMenuItemsPerPage
            }
        } else {
            0
        }
    }

    override fun getItem(position: Int): Any? {
        return if (PhotoSyncApp.activeService != null) {
            // The gallery takes overall slot 0, so only page 0 position 0 returns it, and every
            // other slot k maps to service index k - 1.
            if (_page == 0) {
                if (position == 0) {
                    // gallery
                    PhotoSyncService(
                        0,
                        false,
                        true,
                        true,
                        true,
                        true,
                        true,
                        "gallery",
                        "photoslibrary",
                        "com.elsavo.photosync.services.ios.IOSSettingsFragment",
                        "com.elsavo.photosync.services.ios.DeviceScannerFragment",
                        "com.elsavo.photosync.services.ios.IOSSendProvider",
                        "",
                        "",
                        "",
                        4096,
                        2048,
                        1024,
                        4096,
                        2048,
                        1024,
                        false,
                        2,
                        -1,
                        false,
                        "",
                        ""
                    )
                } else {
                    // With 6 per page, page 0 position 3 is overall slot 3 and reads service index
                    // 2.
                    crossTransferServices[(_page * ActionMenu.actionMenuItemsPerPage) + position - 1]
                }
            } else {
                // With 6 per page, page 1 position 0 is overall slot 6 and reads service index 5.
                crossTransferServices[(_page * ActionMenu.actionMenuItemsPerPage) + position - 1]
            }
        } else {
            PhotoSyncService(
                0,
                false,
                true,
                true,
                true,
                true,
                true,
                "gallery",
                "photoslibrary",
                "com.elsavo.photosync.services.ios.IOSSettingsFragment",
                "com.elsavo.photosync.services.ios.DeviceScannerFragment",
                "com.elsavo.photosync.services.ios.IOSSendProvider",
                "",
                "",
                "",
                4096,
                2048,
                1024,
                4096,
                2048,
                1024,
                false,
                2,
                -1,
                false,
                "",
                ""
            )
        }
    }

    /**
     * Every item reports id 0.
     */
    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var view = convertView
        val holder: ActionButtonHolder
        if (view == null) {
            view = inflater.inflate(R.layout.actionmenu_select_item, parent, false)
            holder = ActionButtonHolder()

            holder.thumbnail = view!!.findViewById(R.id.actionitem)

            // The listener reads holder.position when clicked, not when created, so a recycled
            // view reports the position of its latest binding. The value passed is the overall
            // slot, with the gallery counted.
            holder.thumbnail!!.setOnClickListener(View.OnClickListener {
                if (listener != null) {
                    listener!!.onReceiveServiceClicked(_page * ActionMenu.actionMenuItemsPerPage + holder.position, null)
                }
            })

            // Returning true consumes the long press, so no plain click follows it.
            holder.thumbnail!!.setOnLongClickListener {
                if (listener != null) {
                    listener!!.onReceiveServiceLongClicked(_page * ActionMenu.actionMenuItemsPerPage + holder.position, null)
                }
                true
            }

            holder.title = view.findViewById(R.id.actionitem_title)
            if (PhotoSyncApp.themeValue == PhotoSyncApp.THEME_DARK) {
                holder.title!!.setTextColor(PhotoSyncApp.appContext.resources.getColor(R.color.TBActionMenuItemTextColorDark))
            } else {
                holder.title!!.setTextColor(PhotoSyncApp.appContext.resources.getColor(R.color.TBActionMenuItemTextColorLight))
            }

            // The holder is stored as the tag so that a reused view skips inflation and listener
            // setup.
            view.tag = holder
        } else {
            holder = view.tag as ActionButtonHolder
        }

        // This must be set on every bind, because the click listeners above rely on it.
        holder.position = position
        val service = getItem(position) as PhotoSyncService

        val iconResource = service.actionButtonIconResource()

        // With no icon resource, the thumbnail image is cleared.
        if (iconResource != null) {
            val stateListDrawable = StateListDrawable()
            // StateListDrawable picks the first matching state, so the pressed entry is added
            // before the enabled one; otherwise an enabled button that is pressed would show the
            // normal image.
            stateListDrawable.addState(intArrayOf(android.R.attr.state_pressed), getSelectedState(iconResource))
            val image = ResourcesCompat.getDrawable(PhotoSyncApp.appContext.resources, iconResource, null)
            image?.clearColorFilter() // prevent shared instances to show any color filtering
            stateListDrawable.addState(
                intArrayOf(android.R.attr.state_enabled),
                image
            )
            // A second, separately loaded drawable backs the disabled state.
            val imageDim = ResourcesCompat.getDrawable(PhotoSyncApp.appContext.resources, iconResource, null)
            imageDim?.clearColorFilter() // prevent shared instances to show any color filtering
            stateListDrawable.addState(intArrayOf(-android.R.attr.state_enabled), imageDim)

            holder.thumbnail?.setImageDrawable(stateListDrawable)
        } else {
            holder.thumbnail?.setImageDrawable(null)
        }

        holder.title?.text = getServiceTitle(service)
        return view
    }

    class ActionButtonHolder {
        var thumbnail: ImageButton? = null
        var title: AppCompatTextView? = null
        var position: Int = 0
    }

    /**
     * A null title yields empty text. Otherwise the title may get a two-character prefix of a
     * marker and a space. This happens only when isRelease40 is false, the service title is on one
     * of the two lists, and isValidService rejects the service. The first list gets a star in the
     * plus icon colour, and the second list gets a glyph drawn in the symbols font in the premium
     * colour. The two lists share no names, so at most one prefix applies.
     */
    private fun getServiceTitle(resource: PhotoSyncService): Spannable {
        val title = resource.serviceTitle()
        when (title) {
            null -> {
                return SpannableString("")
            }
            else -> {
                // Matching uses the service's title field rather than the display title,
                // lowercased with Locale.ROOT, so it ignores case and does not depend on the
                // device locale.
                val isProVersion = !PhotoSyncPrefs.isRelease40 && when (resource.title.lowercase(Locale.ROOT)) {
                    "flickr", "pcloud", "webdav", "filesservice", "smb",
                    "smugmug", "ftp", "dropbox", "googledrive", "onedrive",
                    "googleplus", "box", "zenfolio", "teracloud", "photoprism",
                    -> !PhotoSyncPrefs.isValidService(resource)
                    else -> false
                }
                val isPremium = !PhotoSyncPrefs.isRelease40 && when (resource.title.lowercase(Locale.ROOT)) {
                    "amazons3", "wasabi", "backblaze", "camera", "canvio",
                    "olympus", "fuji", "sony", "canon", "lumix",
                    "nikon", "transcend", "usb_camera", "flashair",
                    -> !PhotoSyncPrefs.isValidService(resource)
                    else -> false
                }

                val text = when {
                    isProVersion -> "\u2605 $title"
                    isPremium -> "\uf521 $title"
                    else -> title
                }
                val spannable: Spannable = SpannableString(text)
                when {
                    // The span range 0 to 2 covers exactly the marker and the space after it.
                    isProVersion -> spannable.setSpan(ForegroundColorSpan(ResourcesCompat.getColor(PhotoSyncApp.appContext.resources, R.color.TBActionMenuPlusIconColor, null)), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    isPremium -> {
                        spannable.setSpan(FontSpannable(ResourcesCompat.getFont(PhotoSyncApp.appContext, R.font.symbols)), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        spannable.setSpan(ForegroundColorSpan(ResourcesCompat.getColor(PhotoSyncApp.appContext.resources, R.color.TBActionMenuPremiumIconColor, null)), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                }
                return spannable
            }
        }
    }

    /**
     * Loads the icon and sets a LightingColorFilter on it that multiplies each channel by the
     * given colour and adds nothing. It is used only for the pressed state. The non-null assertion
     * throws if the resource yields no drawable.
     */
    private fun getSelectedState(resID: Int): Drawable {
        val image = ResourcesCompat.getDrawable(PhotoSyncApp.appContext.resources, resID, null)
        val selectedColor: ColorFilter = LightingColorFilter(-0x808081, 0)
        image?.colorFilter = selectedColor
        return image!!
    }

    companion object {
        private const val TAG = "ActionMenuDownloadServiceAdapter"
    }
}
