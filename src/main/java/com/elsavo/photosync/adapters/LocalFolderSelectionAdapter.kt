/*
 * A RecyclerView adapter that shows media buckets as rows in a folder picker, with an optional
 * leading "none" row and at most one "new folder" row. onBindViewHolder sets theme colours and
 * icons and marks the active row with a checkmark. It also loads the first object of a normal
 * bucket on a background coroutine and sets the bitmap on the main dispatcher. activeFolder holds
 * the checked position: it is filled in during binding, and the newFolder setter moves it when
 * rows shift. The buckets list passed in is changed in place.
 */
package com.elsavo.photosync.adapters

import android.graphics.Bitmap
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.FutureTarget
import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.glide.GlideApp
import com.elsavo.photosync.media.MediaBucket
import java.util.concurrent.ExecutionException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.apache.log4j.Logger

/**
 * buckets is edited in place: the init block inserts a row, and newFolder removes and inserts
 * rows, so the caller's list changes too.
 */
class LocalFolderSelectionAdapter(private val buckets: ArrayList<MediaBucket>, private val showNoneOption: Boolean) : RecyclerView.Adapter<LocalFolderSelectionAdapter.ViewHolder>() {
	companion object {
		private val TAG = LocalFolderSelectionAdapter::class.java.simpleName
	}

	class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
		var thumbnail: AppCompatImageView? = null
		var writeprotected: AppCompatImageView? = null
		var sdcard: ImageView? = null
		var title: AppCompatTextView? = null
		var checkmark: AppCompatImageView? = null
		var rowview: LinearLayoutCompat? = null
		init {
			thumbnail = itemView.findViewById(R.id.list_image)
			rowview = itemView.findViewById(R.id.rowview)
			checkmark = itemView.findViewById(R.id.checkmark)
			// The checkmark drawable is picked for the current theme once, when the holder is
			// created, not on each bind.
			checkmark?.setImageResource(PhotoSyncApp.getResourceForTheme(R.drawable.listview_checked_light, R.drawable.listview_checked_dark))
			writeprotected = itemView.findViewById(R.id.writeprotected)
			sdcard = itemView.findViewById(R.id.sdcard)
			title = itemView.findViewById(R.id.title)
		}
	}

	protected val networkScope = CoroutineScope(Dispatchers.IO)
	/**
	 * defaultScope runs the blocking thumbnail load in onBindViewHolder, and uiScope sets the
	 * result on the view.
	 */
	protected val defaultScope = CoroutineScope(Dispatchers.Default)
	protected val uiScope = CoroutineScope(Dispatchers.Main)

	init {
		if (showNoneOption) {
			// The "none" row uses type 9, so isNormalBucket rejects it. It therefore gets no
			// thumbnail load and no write-protect or SD card icon, and its title is shown without
			// a count.
			buckets.add(0, MediaBucket(R.string.target_none.resourceTranslation(), "none", 9))
		}
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
		val view = LayoutInflater.from(parent.context).inflate(R.layout.albumlist_simple_row, parent, false)
		return ViewHolder(view)
	}

	override fun getItemCount(): Int {
		return buckets.size
	}

	fun getItemAtPosition(position: Int): MediaBucket {
		return buckets[position]
	}

	private fun isNormalBucket(bucket: MediaBucket): Boolean {
		// Only type 0 is normal. Type 9 is the "none" row and type 10 is the "new folder" row.
		return (bucket.bucketType == 0)
	}

	/**
	 * -1 means no position has been matched yet. The first bind whose bucket identifier equals
	 * activeAlbumID stores its position. Until that row is bound, no row shows a checkmark.
	 */
	var activeFolder: Int = -1

	override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
		val bucket = getItemAtPosition(position)
		bucket?.let { bucket ->
			try {
				viewHolder.thumbnail?.setBackgroundResource(PhotoSyncApp.getResourceForTheme(R.drawable.albumlist_icon_border_light, R.drawable.albumlist_icon_border_dark))
				viewHolder.title?.setTextColor(PhotoSyncApp.resources.getColor(PhotoSyncApp.getResourceForTheme(R.color.TBAlbumListTextNormalColorLight, R.color.TBAlbumListTextNormalColorDark)))
				if (bucket.identifier.equals("none")) {
					viewHolder?.thumbnail?.setImageResource(PhotoSyncApp.getResourceForTheme(R.drawable.forbidden, R.drawable.forbidden))
					viewHolder?.thumbnail?.imageTintList = PhotoSyncApp.buttonImageColorStateList(R.color.TBAlbumNoneColorLight, R.color.TBAlbumNoneColorDark)
				} else {
					viewHolder?.thumbnail?.setImageResource(PhotoSyncApp.getResourceForTheme(R.drawable.album_list_light, R.drawable.album_list_dark))
					viewHolder?.thumbnail?.imageTintList = null
				}

				if (isNormalBucket(bucket) && !bucket.isWriteable) {
					viewHolder.writeprotected?.visibility = View.VISIBLE
				} else {
					viewHolder.writeprotected?.visibility = View.GONE
				}

				if (isNormalBucket(bucket) && bucket.isOnSDCard) {
					viewHolder.sdcard?.visibility = View.VISIBLE
				} else {
					viewHolder.sdcard?.visibility = View.GONE
				}

				if (this.activeFolder == -1) {
					if (bucket.identifier == PhotoSyncApp.activeAlbumID) {
						this.activeFolder = position
						viewHolder.checkmark?.visibility = View.VISIBLE
					} else {
						viewHolder.checkmark?.visibility = View.INVISIBLE
					}
				} else if (position.equals(this.activeFolder)) {
					viewHolder.checkmark?.visibility = View.VISIBLE
				} else {
					viewHolder.checkmark?.visibility = View.INVISIBLE
				}

				// The tag ties this view to the bucket being bound. If the holder is recycled
				// before the load finishes, the tag identity check drops the stale bitmap.
				viewHolder.thumbnail?.tag = bucket
				defaultScope.launch {
					if (isNormalBucket(bucket)) {
						bucket.firstObject?.let { firstObject ->
							viewHolder.thumbnail?.let { thumbnail ->
								try {
									val requestOptions: FutureTarget<Bitmap> = GlideApp.with(PhotoSyncApp.appContext)
										.asBitmap()
										.load(firstObject)
										.placeholder(PhotoSyncApp.getResourceForTheme(R.drawable.album_list_light, R.drawable.album_list_dark))
										.override(500)
										.centerCrop()
										.submit()

									// get() blocks this Default-dispatcher thread until the bitmap
									// is ready or the load fails. Failures raised as
									// GlideException or ExecutionException put the placeholder
									// icon back.
									val glideBitmap: Bitmap = requestOptions.get()
									uiScope.launch {
										if (thumbnail.tag === bucket) thumbnail.setImageBitmap(glideBitmap)
									}
								} catch (e: GlideException) {
									uiScope.launch {
										if (thumbnail.tag === bucket) viewHolder.thumbnail?.setImageResource(PhotoSyncApp.getResourceForTheme(R.drawable.album_list_light, R.drawable.album_list_dark))
									}
								} catch (e: ExecutionException) {
									uiScope.launch {
										if (thumbnail.tag === bucket) viewHolder.thumbnail?.setImageResource(PhotoSyncApp.getResourceForTheme(R.drawable.album_list_light, R.drawable.album_list_dark))
									}
								} catch (e: Exception) {
									// do nothing
								}
							}
						}
					}
				}

				// The "none" row shows its bare name. All other rows get "name (count)" with a
				// coloured count.
				if (bucket.bucketType == 9) {
					viewHolder.title?.text = bucket.displayName
				} else {
					viewHolder.title?.text = getAttributedTitle(bucket, false)
				}
			} catch (e: Exception) {
				// Binding errors are logged only when the exception has a message. Otherwise they
				// are dropped silently.
				e.message?.let { errorMessage ->
					Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + errorMessage)
				}
			}
		}
	}

	var newFolder: String? = null
		set(value) {
			field = value
			// Saves the checked bucket before rows shift. getOrNull returns null when activeFolder
			// is -1 or out of range.
			val activeBucket = buckets.getOrNull(activeFolder)
			// Removing every type-10 row first means repeated assignments leave a single "new
			// folder" row.
			val listToRemove = buckets.filter { it.bucketType == 10 }
			//remove all added entries
			if (listToRemove.size > 0) {
				for (bucket in listToRemove) {
					buckets.remove(bucket)
				}
			}
			//add one at top
			val newBucket = MediaBucket(value, "new", 10)
			// With the "none" row present, the new row goes at index 1 so that "none" stays first.
			if (showNoneOption) {
				buckets.add(1, newBucket)
			} else {
				buckets.add(0, newBucket)
			}
			// Example: [none, A, B] with activeFolder 1 (A) becomes [none, new, A, B], and
			// activeFolder becomes 2. If the checked row was a removed type-10 row, activeFolder
			// is left unchanged.
			if (activeBucket != null && activeBucket in buckets) activeFolder = buckets.indexOf(activeBucket)
		}

	/**
	 * The count colour spans from displayName.length + 1 to the end. For "Camera (12)" that is
	 * indices 7 to 11, which covers "(12)". If displayName is null, no span is set. Dark theme
	 * always uses the dark count colour. In light theme, the selected colour is used when
	 * forceSelection is true or the bucket is the active album.
	 */
	fun getAttributedTitle(bucket: MediaBucket, forceSelection: Boolean): Spannable {
		val title = bucket.displayName + " (" + bucket.size() + ")"
		val spannableResult = SpannableString(title)

		bucket.displayName?.let {
			val color: Int
			if (PhotoSyncApp.getThemeValue() == PhotoSyncApp.THEME_DARK) {
				color = PhotoSyncApp.appContext.resources.getColor(R.color.TBAlbumListTextCountColorDark)
				spannableResult.setSpan(ForegroundColorSpan(color),
					it.length + 1,
					title.length,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
			} else if (!forceSelection && (PhotoSyncApp.activeAlbumID == null || bucket.identifier != PhotoSyncApp.activeAlbumID)) {
				color = PhotoSyncApp.appContext.resources.getColor(R.color.TBAlbumListTextCountColorLight)
				spannableResult.setSpan(ForegroundColorSpan(color),
					it.length + 1,
					title.length,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
			} else {
				color = PhotoSyncApp.appContext.resources.getColor(R.color.TBAlbumListTextCountSelectedColorLight)
				spannableResult.setSpan(ForegroundColorSpan(color),
					it.length + 1,
					title.length,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
			}
		}

		return spannableResult
	}

	override fun getItemId(position: Int): Long {
		// Ids are plain positions, so a row's id changes when newFolder inserts or removes rows
		// above it.
		return position.toLong()
	}
}
