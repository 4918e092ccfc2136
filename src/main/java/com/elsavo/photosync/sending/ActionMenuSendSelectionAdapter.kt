/*
 * Supplies the three rows of a send-selection action menu (new, selected and all items of the
 * active album), each an icon button with a counted title. At construction it picks light or dark
 * icons from the theme suffix and reads the active bucket, its size and its sent-file count once.
 * getView then combines those cached numbers with the live selection size to enable or dim each
 * row, and to highlight the row that matches the current selection type. Taps on any icon go
 * through the base adapter's listener with the row's position.
 */
package com.elsavo.photosync.sending

import android.content.Context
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

import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.Selections
import com.elsavo.photosync.VisualMediaStore
import com.elsavo.photosync.media.MediaBucket

class ActionMenuSendSelectionAdapter(private val context: Context) : ActionMenuSendBaseAdapter() {

    /**
     * Stored in each row view's tag, so a recycled row reuses its already looked-up icon and title
     * views.
     */
    class ActionButtonHolder {
        var thumbnail: ImageButton? = null
        var title: AppCompatTextView? = null
    }

    /**
     * Drawable ids in row order: 0 new, 1 selected, 2 all. The `when` branches in getView and the
     * selectionType values they compare against rely on this order.
     */
    private val buttons = ArrayList<Int>()
    private val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    /**
     * Looked up once when the adapter is built. If no bucket matches the active album id, this is
     * null, and getView then sets icons but leaves every title, enabled state and alpha as the row
     * view already had them.
     */
    private val activeBucket: MediaBucket? = VisualMediaStore.getBucketWithId(PhotoSyncApp.activeAlbumID)
    /**
     * Captured once, so counts do not refresh until a new adapter is made. The new-row count is
     * this minus nrOfSentObjects: with 40 items and 25 sent, row 0 reads "(15)".
     */
    private val bucketSize: Int = VisualMediaStore.sizeOfBucket(activeBucket, true)
    /**
     * Stays 0 when there is no active bucket.
     */
    private var nrOfSentObjects: Int = 0


    init {
        // All three checks compare the same suffix, so the three icons always come from one theme
        // set.
        if (PhotoSyncApp.themeSuffix == "_dark") {
            buttons.add(R.drawable.actionbutton_new_dark)
        }
        else {
            buttons.add(R.drawable.actionbutton_new_light)
        }
        if (PhotoSyncApp.themeSuffix == "_dark") {
            buttons.add(R.drawable.actionbutton_selected_dark)
        }
        else {
            buttons.add(R.drawable.actionbutton_selected_light)
        }
        if (PhotoSyncApp.themeSuffix == "_dark") {
            buttons.add(R.drawable.actionbutton_all_dark)
        }
        else {
            buttons.add(R.drawable.actionbutton_all_light)
        }

        if (activeBucket != null) {
            nrOfSentObjects = activeBucket.sentFileCount
        }
    }

    override fun getCount(): Int {
        return buttons.size
    }

    override fun getItem(position: Int): Int {
        return buttons[position]
    }

    /**
     * The position doubles as the row id.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
        var holder: ActionButtonHolder?
        var v = convertView
        // A convertView must be a row this adapter inflated, since its tag is cast straight to
        // ActionButtonHolder.
        if (convertView != null) {
            holder = convertView.tag as ActionButtonHolder
        }
        else {
            v = inflater.inflate(R.layout.actionmenu_selection_status_select_item, parent, false)
            holder = if (v != null) {
                ActionButtonHolder().also {
                    it.thumbnail = v.findViewById<ImageButton>(R.id.actionitem) as ImageButton
                    // This listener captures the position at first inflation only; the one set
                    // again further down on every call replaces it, so a recycled row reports its
                    // current position.
                    it.thumbnail?.setOnClickListener(View.OnClickListener {
                        val l = getListener()
                        l?.onSendSelectionClicked(position, null)
                    })
                    it.title = v.findViewById<View>(R.id.actionitem_title) as AppCompatTextView
                    it.title?.setTextColor(
                            ResourcesCompat.getColor(
                                    PhotoSyncApp.resources,
                                    PhotoSyncApp.getResourceForTheme(R.color.TBActionMenuItemTextColorLight, R.color.TBActionMenuItemTextColorDark),
                                    null
                            )
                    )
                    v.tag = it
                }
            } else {
                null
            }
        }

        // StateListDrawable uses the first state that matches, so the pressed entry must come
        // before the enabled one. Otherwise a pressed, enabled button would show the plain icon
        // instead of the darkened one.
        var drawable = StateListDrawable()
        drawable.addState(intArrayOf(android.R.attr.state_pressed), getSelectedState(buttons[position]))
        // Enabled and disabled states each get their own fresh drawable with its color filter
        // cleared, so neither shows the darkening used for the pressed state.
        var tempDrawable = ResourcesCompat.getDrawable(PhotoSyncApp.appContext.resources, buttons[position], null)

        tempDrawable?.clearColorFilter()
        drawable.addState(intArrayOf(android.R.attr.state_enabled), tempDrawable)
        tempDrawable = ResourcesCompat.getDrawable(PhotoSyncApp.appContext.resources, buttons[position], null)
        tempDrawable?.clearColorFilter()
        // Disabled rows are dimmed by the view alpha set below, not by this drawable.
        drawable.addState(intArrayOf(-android.R.attr.state_enabled), tempDrawable)

        holder?.thumbnail?.setImageDrawable(drawable)
        holder?.thumbnail?.setOnClickListener(View.OnClickListener {
            val l = getListener()
            l?.onSendSelectionClicked(position, null)
        })

        if (activeBucket != null) {
            when (position) {
                0 -> {
                    // When every item in the bucket has been sent, row 0 is disabled. Its title
                    // has no count, the icon drops to 0.19 alpha and the title to 0.3.
                    if (bucketSize - nrOfSentObjects == 0) {
                        holder?.title?.text = context.resources.getString(R.string.new_objects)
                        holder?.thumbnail?.isEnabled = false
                        holder?.thumbnail?.alpha = (0.19f)
                        holder?.title?.isEnabled = false
                        holder?.title?.alpha = (0.3f)
                    } else {
                        holder?.thumbnail?.isEnabled = true
                        holder?.thumbnail?.alpha = (1.0f)
                        holder?.title?.isEnabled = true
                        holder?.title?.alpha = (1.0f)
                        // The row whose index equals selectionType gets a plain "(n)" title over
                        // the themed highlight background. The other rows get a colored count from
                        // getAttributedTitle and a transparent background.
                        if (PhotoSyncApp.selectionType == 0) {
                            holder?.title?.text =
                                    resourceTranslation(R.string.new_objects) + " (" + (bucketSize - nrOfSentObjects) + ")"
                            holder?.title?.setBackgroundResource(
                                    PhotoSyncApp.getResourceForTheme(
                                            R.drawable.actionmenu_item_text_selection_background_light,
                                            R.drawable.actionmenu_item_text_selection_background_dark)
                            )
                        } else {
                            holder?.title?.text = getAttributedTitle(context.resources.getString(R.string.new_objects), bucketSize - nrOfSentObjects)
                            holder?.title?.setBackgroundResource(R.color.transparent)
                        }
                    }
                }

                1 -> {
                    // Selections.size() is read on every getView, so unlike the bucket counts this
                    // row follows the current selection whenever the list redraws.
                    if (Selections.size() == 0) {
                        holder?.title?.text = context.resources.getString(R.string.selected_objects)
                        holder?.thumbnail?.isEnabled = false
                        holder?.thumbnail?.alpha = (0.19f)
                        holder?.title?.isEnabled = false
                        holder?.title?.alpha = (0.3f)
                    } else {
                        holder?.thumbnail?.isEnabled = true
                        holder?.thumbnail?.alpha = (1.0f)
                        holder?.title?.isEnabled = true
                        holder?.title?.alpha = (1.0f)
                        if (PhotoSyncApp.selectionType == 1) {
                            holder?.title?.text =
                                    resourceTranslation(R.string.selected_objects) + " (" + Selections.size() + ")"
                            holder?.title?.setBackgroundResource(
                                    PhotoSyncApp.getResourceForTheme(
                                            R.drawable.actionmenu_item_text_selection_background_light,
                                            R.drawable.actionmenu_item_text_selection_background_dark)
                            )
                        } else {
                            holder?.title?.text = getAttributedTitle(resourceTranslation(R.string.selected_objects), Selections.size())
                            holder?.title?.setBackgroundResource(R.color.transparent)
                        }
                    }
                }

                2 -> {
                    // Whether this row is enabled depends on activeAlbumCount, but the count it
                    // shows is bucketSize; the two values are read from different places.
                    if (PhotoSyncApp.activeAlbumCount == 0) {
                        holder?.title?.text = context.resources.getString(R.string.all_objects)
                        holder?.thumbnail?.isEnabled = false
                        holder?.thumbnail?.alpha = (0.19f)
                        holder?.title?.isEnabled = false
                        holder?.title?.alpha = (0.3f)
                    } else {
                        holder?.thumbnail?.isEnabled = true
                        holder?.thumbnail?.alpha = (1.0f)
                        holder?.title?.isEnabled = true
                        holder?.title?.alpha = (1.0f)
                        if (PhotoSyncApp.selectionType == 2) {
                            holder?.title?.text =
                                    resourceTranslation(R.string.all_objects) + " (" + bucketSize + ")"
                            holder?.title?.setBackgroundResource(
                                    PhotoSyncApp.getResourceForTheme(
                                            R.drawable.actionmenu_item_text_selection_background_light,
                                            R.drawable.actionmenu_item_text_selection_background_dark)
                            )
                        } else {
                            holder?.title?.text = getAttributedTitle(context.resources.getString(R.string.all_objects), bucketSize)
                            holder?.title?.setBackgroundResource(R.color.transparent)
                        }
                    }
                }
            }
        }

        // Either the recycled view or the newly inflated one.
        return v
    }

    /**
     * Builds the pressed-state icon. LightingColorFilter multiplies each RGB channel by the
     * matching channel of its first argument and adds the second, here zero, so the icon can only
     * get darker. Returns null if the resource gives no drawable.
     */
    private fun getSelectedState(resource: Int): Drawable? {
        var drawable = ResourcesCompat.getDrawable(PhotoSyncApp.appContext.resources, resource, null)
        if (drawable != null) {
            drawable.setColorFilter(LightingColorFilter(-0x808081, 0x000000))
            return drawable
        }

        return null
    }

    /**
     * Colors only the count part with the theme's count color. The span starts at title.length +
     * 1, the opening parenthesis, and runs to the end. For "New" and 5, the string is "New (5)"
     * and the span covers "(5)" at indices 4 to 7.
     */
    fun getAttributedTitle(title: String, size: Int): Spannable {
        val str = "$title ($size)"
        val spannable = SpannableString(str)
        spannable.setSpan(
                ForegroundColorSpan(
                        ResourcesCompat.getColor(
                                PhotoSyncApp.resources,
                                PhotoSyncApp.getResourceForTheme(R.color.TBActionMenuItemTextColorCountLight, R.color.TBActionMenuItemTextColorCountDark),
                                null
                        )
                ),
                title.length + 1, str.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        return spannable
    }

    companion object {
        val TAG = "ActionMenuSendSelectionAdapter"
    }
}
