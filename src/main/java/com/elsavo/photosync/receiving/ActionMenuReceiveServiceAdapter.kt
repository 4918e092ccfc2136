/*
 * Supplies the icon buttons for one page of the receive action menu. The constructor loads every
 * receive service into items on a worker thread and waits for it, so the list is filled before any
 * count or view is requested. getCount, getItem and the click handlers turn a position on the page
 * into an absolute index using page and the items-per-page constant. getView builds a
 * state-dependent icon and a title whose prefix marks plus, premium or encrypted services.
 */
package com.elsavo.photosync.receiving

import android.content.Context
import android.graphics.LightingColorFilter
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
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
import com.elsavo.photosync.activities.ActionMenu
import com.elsavo.photosync.data.PhotoSyncService
import com.elsavo.photosync.encryption.usesClientSideEncryption
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.views.FontSpannable
import java.util.Locale
import java.util.concurrent.CountDownLatch

class ActionMenuReceiveServiceAdapter(private val context: Context, private val _page: Int) : ActionMenuReceiveBaseAdapter() {

	companion object {
		@Suppress("unused")
		private const val TAG = "ActionMenuReceiveServiceAdapter"
	}

	var receiveServicesSize = 0
	var items = arrayListOf<PhotoSyncService>()
	var page = _page

	private val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

	init {
		// The latch makes the constructor wait until the thread counts down after loading.
		val barrier = CountDownLatch(1)

		Thread {
			for(service in AppPreferences.getReceiveServices()) {
				items.add(service)
			}
			receiveServicesSize = AppPreferences.getReceiveServices().size
			barrier.countDown()
		}.start()

		try {
			barrier.await()
		} catch (e: InterruptedException) {

		}
	}

	override fun getCount(): Int {
		// Pages below receiveServicesSize / perPage are full, and the last page shows the
		// remainder. With 20 services and 8 per page, pages 0 and 1 are full (20 / 8 = 2) and page
		// 2 shows 20 % 8 = 4 items.
		return if(page < (receiveServicesSize / ActionMenu.actionMenuItemsPerPage))
			PhotoSyncApp.getIntegerDimen(R.dimen.actionmenu_items_per_page)
		else
			items.size % ActionMenu.actionMenuItemsPerPage
	}

	override fun getItem(position: Int): PhotoSyncService {
		// For example, page 1, position 3 with 8 per page reads items[11].
		return items[(page * ActionMenu.actionMenuItemsPerPage) + position]
	}

	override fun getItemId(position: Int): Long {
		return 0
	}

	class ActionButtonHolder {

		var thumbnail: ImageButton? = null
		var title: AppCompatTextView? = null
		var position: Int = 0

	}

	override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
		var reuseView = convertView
		val holder: ActionButtonHolder

		if (reuseView == null) {
			reuseView = inflater.inflate(R.layout.actionmenu_select_item, parent, false)

			holder = ActionButtonHolder()
			holder.thumbnail = reuseView.findViewById(R.id.actionitem)
			holder.thumbnail?.setOnClickListener {
				// Reads holder.position at click time, so a recycled view reports the position it
				// was last bound to.
				listener?.onReceiveServiceClicked((page * ActionMenu.actionMenuItemsPerPage) + holder.position, null)
			}
			holder.thumbnail?.setOnLongClickListener {
				listener?.onReceiveServiceLongClicked((page * ActionMenu.actionMenuItemsPerPage) + holder.position, null)
				true
			}
			holder.title = reuseView.findViewById(R.id.actionitem_title)
			holder.title?.setTextColor(ResourcesCompat.getColor(PhotoSyncApp.getAppContext().resources,PhotoSyncApp.getResourceForTheme(R.color.TBActionMenuItemTextColorLight, R.color.TBActionMenuItemTextColorDark), null))

			reuseView.tag = holder
		} else {
			holder = reuseView.tag as ActionButtonHolder
		}

		// Set on every bind, including reused views, because the click listeners were attached
		// only once at inflation.
		holder.position = position
		val service = getItem(position)

		service.actionButtonIconResource()?.let {resourceID ->

			val imgStates = StateListDrawable()
			// StateListDrawable uses the first matching state set, so pressed must be added before
			// enabled.
			imgStates.addState(intArrayOf(android.R.attr.state_pressed), getSelectedState(resourceID))
			imgStates.addState(intArrayOf(android.R.attr.state_enabled), ResourcesCompat.getDrawable(PhotoSyncApp.getAppContext().resources, resourceID, null)?.apply { clearColorFilter()})
			imgStates.addState(intArrayOf(-android.R.attr.state_enabled), ResourcesCompat.getDrawable(PhotoSyncApp.getAppContext().resources, resourceID, null)?.apply { clearColorFilter()})

			holder.thumbnail?.setImageDrawable(imgStates)
		}

		holder.title?.text = getServiceTitle(service)

		return reuseView!!
	}

	private fun getServiceTitle(service: PhotoSyncService): Spannable {

		var s: CharSequence? = service.serviceTitle()
		var premium = false
		var plus = false
		var encrypted = false

		if(s != null) {
			// Before that release flag, a service in the first list gets the plus mark and one in
			// the second list gets the premium mark, each only when isValidService returns false;
			// a title in neither list gets neither.
			if(!PhotoSyncPrefs.isRelease40) {
				plus = when(service.title.lowercase(Locale.ROOT)) {
					"smugmug", "googleplus", "flickr", "pcloud", "webdav", "filesservice", "photoprism", "googledrive", "box", "ftp", "smb", "zenfolio", "teracloud", "dropbox", "onedrive" -> !PhotoSyncPrefs.isValidService(service)
					else -> false
				}
				premium = when(service.title.lowercase(Locale.ROOT)) {
					"amazons3", "backblaze", "canon", "camera", "canvio", "fuji", "lumix", "nikon", "olympus", "sony", "transcend", "wasabi", "usb_camera", "flashair" -> !PhotoSyncPrefs.isValidService(service)
					else -> false
				}
			}

			if(plus) {
				s = "\u2605 $s"
			} else if(premium) {
				s = "\uf521 $s"
			} else {
				// Check for encryption
				if(service.configuredConfigurations.size == 1) {
					// Only a service with exactly one configured configuration is checked; with
					// none or several, no badge is shown.
					if(service.configuredConfigurations.first().usesClientSideEncryption()) {
						encrypted = true
						s = "${resourceTranslation(R.string.encryption_badge)} $s"
					}
				}
			}

			// Each span covers characters 0 to 2, where the prefix added above begins; an unmarked
			// title gets no span.
			val spannable = SpannableString(s)
			if(plus) {
				spannable.setSpan(ForegroundColorSpan(ResourcesCompat.getColor(PhotoSyncApp.getAppContext().resources,R.color.TBActionMenuPlusIconColor, null)), 0, 2, SPAN_EXCLUSIVE_EXCLUSIVE)
			} else if(premium) {
				spannable.setSpan(FontSpannable(ResourcesCompat.getFont(PhotoSyncApp.getAppContext(), R.font.symbols)), 0, 2, SPAN_EXCLUSIVE_EXCLUSIVE)
				spannable.setSpan(ForegroundColorSpan(ResourcesCompat.getColor(PhotoSyncApp.getAppContext().resources,R.color.TBActionMenuPremiumIconColor, null)), 0, 2, SPAN_EXCLUSIVE_EXCLUSIVE)
			} else if(encrypted) {
				spannable.setSpan(FontSpannable(ResourcesCompat.getFont(PhotoSyncApp.getAppContext(), R.font.fontawesome_5_solid)), 0, 2, SPAN_EXCLUSIVE_EXCLUSIVE)
			}
			return spannable
		}
		// Reached only when serviceTitle returns null.
		return SpannableString("")
	}

	private fun getSelectedState(resourceID: Int): Drawable? {

		var d: Drawable = ResourcesCompat.getDrawable(PhotoSyncApp.getAppContext().resources, resourceID, null)!!
		// LightingColorFilter multiplies each colour channel by the first argument and adds the
		// second, here zero, so only the pressed icon is tinted while the enabled states keep an
		// unfiltered copy.
		d.colorFilter = LightingColorFilter(-0x808081, 0x000000)

		return d
	}
}
