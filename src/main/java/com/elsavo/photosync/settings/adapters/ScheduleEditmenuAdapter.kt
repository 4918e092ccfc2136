/*
 * Builds a fixed three-row action menu for one Schedule in a RecyclerView: pause or resume, edit,
 * and delete. The row list is filled once at construction with codes matching the BUTTON_
 * constants, so each position maps to one action. Each bind sets the row's text, text style, icon,
 * icon tint and background from light and dark resource pairs passed to
 * PhotoSyncApp.getResourceForTheme. It then attaches a click handler that hands the schedule to
 * the optional listener. The pause row reads schedule.paused only while binding, so its label
 * stays as it was until that row is bound again.
 */
package com.elsavo.photosync.settings.adapters

import android.content.Context
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.data.Schedule

/**
 * The same schedule object is passed to every callback, and the context is used both to inflate
 * rows and to resolve tint colors; when listener is null, taps on the rows do nothing.
 */
class ScheduleEditmenuAdapter(private val context: Context, private val schedule: Schedule, private val listener: ScheduleEditmenuListener?) : RecyclerView.Adapter<ScheduleEditmenuAdapter.ViewHolder>() {
    /**
     * Holds one action code per row, in display order; getItemCount returns its size, and
     * onBindViewHolder dispatches on these codes, so a code with no matching branch would leave
     * its row as inflated or as last bound.
     */
    private var menuItems = ArrayList<Int>()

    /**
     * The order decides the look: pause and edit come first with the top ripple background, and
     * delete comes last with the bottom ripple background.
     */
    init {
        menuItems.clear()
        menuItems.add(0)
        menuItems.add(1)
        menuItems.add(2)
    }

    companion object {
        private val TAG: String = "ScheduleEditmenuAdapter"
        private const val BUTTON_PAUSE = 0
        private const val BUTTON_EDIT = 1
        private const val BUTTON_DELETE = 2
    }

    /**
     * Looks up the three child views once per inflated row, so the layout must contain the ids
     * title, additionalIcon and container.
     */
    class ViewHolder constructor(v: View) : RecyclerView.ViewHolder(v) {
        lateinit var title: AppCompatTextView
        lateinit var icon: AppCompatImageView
        var viewType = 0
        lateinit var container: LinearLayoutCompat

        init {
            title = v.findViewById(R.id.title)
            icon = v.findViewById(R.id.additionalIcon)
            container = v.findViewById(R.id.container)
        }
    }

    /**
     * Every row uses the same layout, because getItemViewType is not overridden and the view type
     * argument i is ignored; attachToRoot is false because the RecyclerView attaches the view
     * itself.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {
        val v: View = LayoutInflater.from(
            context
        ).inflate(
            PhotoSyncApp.getResourceForTheme(
                R.layout.custom_menu_item_fullwidth_light,
                R.layout.custom_menu_item_fullwidth_dark
            ), viewGroup, false
        )
        return ViewHolder(v)
    }

    /**
     * i is the adapter position; menuItems[i] selects the action, e.g. position 2 gives code 2,
     * BUTTON_DELETE.
     */
    override fun onBindViewHolder(viewHolder: ViewHolder, i: Int) {
        when (menuItems[i]) {
            BUTTON_PAUSE -> {
                // A null paused flag counts as not paused, so the row then offers Pause rather
                // than Resume.
                val schedulePaused = schedule.paused ?: false
                if (schedulePaused) {
                    viewHolder.title.setText(R.string.schedule_resume)
                    viewHolder.icon.setImageResource(R.drawable.icon_schedule_resume)
                } else {
                    viewHolder.title.setText(R.string.schedule_pause)
                    viewHolder.icon.setImageResource(R.drawable.icon_schedule_pause)
                }
                // Each branch sets the style, icon, tint and background even when unchanged, so a
                // recycled holder that last showed the delete row loses its delete styling.
                TextViewCompat.setTextAppearance(
                    viewHolder.title,
                    PhotoSyncApp.getResourceForTheme(
                        R.style.CustomMenuItemMediaContextLight,
                        R.style.CustomMenuItemMediaContextDark
                    )
                )
                ImageViewCompat.setImageTintList(
                    viewHolder.icon, ColorStateList.valueOf(
                        ContextCompat.getColor(
                            context,
                            PhotoSyncApp.getResourceForTheme(
                                R.color.TBCustomMenuItemIconColorLight,
                                R.color.TBCustomMenuItemIconColorDark
                            )
                        )
                    )
                )

                viewHolder.container.setBackgroundResource(
                    PhotoSyncApp.getResourceForTheme(
                        R.drawable.custom_menu_ripple_top_menu_item_light,
                        R.drawable.custom_menu_ripple_top_menu_item_dark
                    )
                )

                // setOnClickListener replaces any handler left from an earlier bind; the listener
                // is read when the click happens, and null is passed for the dialog argument.
                viewHolder.container.setOnClickListener {
                    listener?.onPause(null, schedule)
                }
            }
            BUTTON_EDIT -> {
                viewHolder.title.setText(R.string.edit)
                TextViewCompat.setTextAppearance(
                    viewHolder.title,
                    PhotoSyncApp.getResourceForTheme(
                        R.style.CustomMenuItemMediaContextLight,
                        R.style.CustomMenuItemMediaContextDark
                    )
                )
                viewHolder.icon.setImageResource(R.drawable.icon_schedule_edit)
                ImageViewCompat.setImageTintList(
                    viewHolder.icon, ColorStateList.valueOf(
                        ContextCompat.getColor(
                            context,
                            PhotoSyncApp.getResourceForTheme(
                                R.color.TBCustomMenuItemIconColorLight,
                                R.color.TBCustomMenuItemIconColorDark
                            )
                        )
                    )
                )

                viewHolder.container.setBackgroundResource(
                    PhotoSyncApp.getResourceForTheme(
                        R.drawable.custom_menu_ripple_top_menu_item_light,
                        R.drawable.custom_menu_ripple_top_menu_item_dark
                    )
                )

                viewHolder.container.setOnClickListener {
                    listener?.onEdit(null, schedule)
                }
            }
            // Delete is the only row with its own text style and icon tint, and the only one with
            // the bottom ripple background.
            BUTTON_DELETE -> {
                viewHolder.title.setText(R.string.delete)
                TextViewCompat.setTextAppearance(
                    viewHolder.title,
                    PhotoSyncApp.getResourceForTheme(
                        R.style.CustomMenuItemMediaContextDeleteLight,
                        R.style.CustomMenuItemMediaContextDeleteDark
                    )
                )
                viewHolder.icon.setImageResource(R.drawable.icon_media_delete)
                ImageViewCompat.setImageTintList(
                    viewHolder.icon, ColorStateList.valueOf(
                        ContextCompat.getColor(
                            context,
                            PhotoSyncApp.getResourceForTheme(
                                R.color.TBCustomMenuItemIconColorDeleteLight,
                                R.color.TBCustomMenuItemIconColorDeleteDark
                            )
                        )
                    )
                )

                viewHolder.container.setBackgroundResource(
                    PhotoSyncApp.getResourceForTheme(
                        R.drawable.custom_menu_ripple_bottom_menu_item_light,
                        R.drawable.custom_menu_ripple_bottom_menu_item_dark
                    )
                )

                viewHolder.container.setOnClickListener {
                    listener?.onDelete(null, schedule)
                }
            }
        }
    }

    /**
     * Always 3, since menuItems is filled only in init.
     */
    override fun getItemCount(): Int {
        return menuItems.size
    }

    /**
     * This adapter always passes null for dialog, so implementations must accept a null
     * DialogInterface.
     */
    interface ScheduleEditmenuListener {
        fun onPause(dialog: DialogInterface?, schedule: Schedule)
        fun onEdit(dialog: DialogInterface?, schedule: Schedule)
        fun onDelete(dialog: DialogInterface?, schedule: Schedule)
    }
}
