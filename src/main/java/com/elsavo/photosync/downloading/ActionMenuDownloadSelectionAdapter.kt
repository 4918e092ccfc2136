/*
 * Supplies the three rows of the download selection menu: new, selected and all items. The init
 * block fixes the row order and picks a dark or light drawable for each row by theme. getView then
 * builds a pressed, enabled and disabled image per row, and enables or dims the row from the
 * matching remote count in PhotoSyncApp. Tapping a row's image reports its position through the
 * inherited listener's onDownloadSelectionClicked.
 */
package com.elsavo.photosync.downloading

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
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R

class ActionMenuDownloadSelectionAdapter(private val context: Context) : ActionMenuDownloadBaseAdapter() {
    /**
     * Drawable resource ids indexed by row position; positions 0, 1 and 2 must line up with the
     * cases in getView.
     */
    private var buttons: ArrayList<Int> = ArrayList()
    private var inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    class ActionButtonHolder {
        var thumbnail: ImageButton? = null
        var title: AppCompatTextView? = null
    }

    init {
        // 0 = new
        if (PhotoSyncApp.themeSuffix == "_dark") {
            buttons.add(R.drawable.actionbutton_new_dark)
        } else {
            buttons.add(R.drawable.actionbutton_new_light)
        }
        // 1 = selected
        if (PhotoSyncApp.themeSuffix == "_dark") {
            buttons.add(R.drawable.actionbutton_selected_dark)
        } else {
            buttons.add(R.drawable.actionbutton_selected_light)
        }
        // 2 = all
        if (PhotoSyncApp.themeSuffix == "_dark") {
            buttons.add(R.drawable.actionbutton_all_dark)
        } else {
            buttons.add(R.drawable.actionbutton_all_light)
        }
    }

    override fun getCount(): Int {
        return buttons.size
    }

    /**
     * Returns the row's drawable resource id; a position outside 0..2 throws
     * IndexOutOfBoundsException.
     */
    override fun getItem(position: Int): Int? {
        return buttons[position]
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
        val holder: ActionButtonHolder?
        val row: View
        // The click listener and title color are set only when a row is inflated. The holder
        // stored in the row's tag lets a recycled row skip the view lookups.
        if (convertView == null) {
            row = inflater.inflate(R.layout.actionmenu_select_item, parent, false)
            holder = ActionButtonHolder()
            holder.thumbnail = row.findViewById(R.id.actionitem)
            // The position is read from the view's tag at click time, so a recycled row reports
            // the position last bound in getView rather than the one it was created for.
            holder.thumbnail!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    if (listener != null)
                        listener!!.onDownloadSelectionClicked(v.tag as Int, null)
                }
            })
            holder.title = row.findViewById(R.id.actionitem_title)
            if (PhotoSyncApp.getThemeValue() == PhotoSyncApp.THEME_DARK) {
                holder.title!!.setTextColor(PhotoSyncApp.getAppContext().resources.getColor(R.color.TBActionMenuItemTextColorDark))
            } else {
                holder.title!!.setTextColor(PhotoSyncApp.getAppContext().resources.getColor(R.color.TBActionMenuItemTextColorLight))
            }
            row.tag = holder
        } else {
            row = convertView
            holder = convertView.tag as ActionButtonHolder
        }

        // StateListDrawable uses the first state that matches, so the pressed state goes first. A
        // pressed button is also enabled and would otherwise show the plain image.
        val states = StateListDrawable()
        states.addState(intArrayOf(android.R.attr.state_pressed),
                getSelectedState(buttons[position]))
        var origDrawable: Drawable?
        origDrawable = ResourcesCompat.getDrawable(PhotoSyncApp.getAppContext().resources, buttons[position], null)
        if (origDrawable != null) {
            origDrawable!!.clearColorFilter()
        }
        states.addState(intArrayOf(android.R.attr.state_enabled), origDrawable)
        // A second fetch gives the disabled state its own Drawable instance with any color filter
        // cleared, instead of reusing the one added for the enabled state.
        origDrawable = ResourcesCompat.getDrawable(PhotoSyncApp.getAppContext().resources, buttons[position], null)
        if (origDrawable != null) {
            origDrawable!!.clearColorFilter()
        }
        states.addState(intArrayOf(-android.R.attr.state_enabled), origDrawable)
        holder.thumbnail!!.setImageDrawable(states)
        // The click listener reads this tag to learn which row was tapped.
        holder.thumbnail!!.tag = position

        // Each branch sets enabled and alpha both ways, because a recycled row may still carry the
        // other state. With a count of 0, the title shows no number and the image and title are
        // disabled and dimmed to 0.19 and 0.3 alpha.
        when (position) {
            0 -> if (PhotoSyncApp.getRemoteNewCount() == 0) {
                holder.title!!.setText(context.resources.getString(R.string.new_objects))
                holder.thumbnail!!.setEnabled(false)
                holder.thumbnail!!.setAlpha(0.19f)
                holder.title!!.setEnabled(false)
                holder.title!!.setAlpha(0.3f)
            } else {
                holder.title!!.setText(getAttributedTitle(context.resources.getString(R.string.new_objects), PhotoSyncApp.getRemoteNewCount()))
                holder.thumbnail!!.setEnabled(true)
                holder.thumbnail!!.setAlpha(1.0f)
                holder.title!!.setEnabled(true)
                holder.title!!.setAlpha(1.0f)
            }
            1 -> if (PhotoSyncApp.getRemoteSelectionCount() == 0) {
                holder.title!!.setText(context.resources.getString(R.string.selected_objects))
                holder.thumbnail!!.setEnabled(false)
                holder.thumbnail!!.setAlpha(0.19f)
                holder.title!!.setEnabled(false)
                holder.title!!.setAlpha(0.3f)
            } else {
                holder.title!!.setText(getAttributedTitle(context.resources.getString(R.string.selected_objects), PhotoSyncApp.getRemoteSelectionCount()))
                holder.thumbnail!!.setEnabled(true)
                holder.thumbnail!!.setAlpha(1.0f)
                holder.title!!.setEnabled(true)
                holder.title!!.setAlpha(1.0f)
            }
            2 -> if (PhotoSyncApp.getRemoteFileCount() == 0) {
                holder.title!!.setText(context.resources.getString(R.string.all_objects))
                holder.thumbnail!!.setEnabled(false)
                holder.thumbnail!!.setAlpha(0.19f)
                holder.title!!.setEnabled(false)
                holder.title!!.setAlpha(0.3f)
            } else {
                holder.title!!.setText(getAttributedTitle(context.resources.getString(R.string.all_objects), PhotoSyncApp.getRemoteFileCount()))
                holder.thumbnail!!.setEnabled(true)
                holder.thumbnail!!.setAlpha(1.0f)
                holder.title!!.setEnabled(true)
                holder.title!!.setAlpha(1.0f)
            }
        }

        return row
    }

    /**
     * Appends the count in parentheses and colors only that part. For title "New" and size 5 the
     * text is "New (5)", length 7, and the span runs from 4 to 7, covering "(5)".
     */
    fun getAttributedTitle(title: String, size: Int): Spannable {
        val text = title + " (" + size + ")"
        val spannable: Spannable
        spannable = SpannableString(text)

        // Exclusive-exclusive means text inserted at either edge of the span does not take the
        // count color.
        if (PhotoSyncApp.getThemeValue() == PhotoSyncApp.THEME_DARK) {
            spannable.setSpan(ForegroundColorSpan(PhotoSyncApp.getAppContext().resources.getColor(R.color.TBActionMenuItemTextColorCountDark)), title.length + 1, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        } else {
            spannable.setSpan(ForegroundColorSpan(PhotoSyncApp.getAppContext().resources.getColor(R.color.TBActionMenuItemTextColorCountLight)), title.length + 1, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return spannable
    }

    /**
     * Builds the pressed image. The multiplier 0xFF7F7F7F scales each red, green and blue channel
     * by 127/255, so a channel of 200 becomes about 100, and the zero add term leaves it there.
     */
    private fun getSelectedState(resource: Int): Drawable {
        val origDrawable = ResourcesCompat.getDrawable(PhotoSyncApp.getAppContext().resources, resource, null)
        val filter = LightingColorFilter(-0x808081, 0x000000)
        if (origDrawable != null) {
            origDrawable!!.setColorFilter(filter)
        }
        return origDrawable!!
    }
}
