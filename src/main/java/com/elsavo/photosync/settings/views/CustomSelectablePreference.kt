/*
 * Adds a selection check icon and an optional pro badge to a CustomPreference row, using either
 * the standard or the vertical selection layout. Binding stores the row's icon and badge views in
 * fields. The selection calls and onSetEditMode then swap the icon's image through uiScope
 * coroutines. The selected flag is the shared state: it can change before binding, when the view
 * fields are still null, and the next bind draws it. Edit mode from the parent blanks the check
 * whatever selected holds.
 */
package com.elsavo.photosync.settings.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.preference.PreferenceViewHolder
import androidx.recyclerview.widget.RecyclerView
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import kotlinx.coroutines.launch

open class CustomSelectablePreference : CustomPreference {
    protected var deleteIconClickListener: View.OnClickListener? = null

    var selected: Boolean = false
    /**
     * The JVM setter is renamed so it does not clash with the explicit setShowProBadge(Boolean)
     * below, which would otherwise have the same JVM signature.
     */
    @set:JvmName("setShowProBadgeValue")
    var showProBadge: Boolean = false

    protected var iconSelection: AppCompatImageView? = null
    protected var proBadge: AppCompatTextView? = null

    fun setOnDeleteIconClickListener(listener: View.OnClickListener) {
        deleteIconClickListener = listener
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        layoutResource = R.layout.preference_custom_selection
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        layoutResource = R.layout.preference_custom_selection
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        layoutResource = R.layout.preference_custom_selection
    }

    constructor(context: Context) : super(context) {
        layoutResource = R.layout.preference_custom_selection
    }

    /**
     * A layoutOrientation of 0 keeps the standard selection layout; any other value, such as 1,
     * switches to the vertical layout.
     */
    constructor(context: Context, layoutOrientation: Int) : super(context) {
        if (layoutOrientation == 0) {
            layoutResource = R.layout.preference_custom_selection
        } else {
            layoutResource = R.layout.preference_custom_selection_vertical
        }
    }

    /**
     * In edit mode the check is blanked even when selected is true. The flag itself is untouched,
     * so leaving edit mode redraws the check.
     */
    override fun onSetEditMode() {
        super.onSetEditMode()
        if (showEditMode) {
            iconSelection?.let {
                // The image change is launched in uiScope, so it runs when that scope dispatches
                // it, not inside this call.
                uiScope.launch {
                    it.setImageResource(R.drawable.null_icon)
                }
            }
        } else {
            if (selected) {
                iconSelection?.let {
                    uiScope.launch {
                        it.setImageResource(PhotoSyncApp.getResourceForTheme(R.drawable.listview_checked_light, R.drawable.listview_checked_dark))
                    }
                }
            } else {
                iconSelection?.let {
                    uiScope.launch {
                        it.setImageResource(R.drawable.null_icon)
                    }
                }
            }
        }
    }

    override fun internalOnBindViewHolder(holder: RecyclerView.ViewHolder) {
        super.internalOnBindViewHolder(holder)

        // A layout without this id yields null here, and the field then keeps whatever view an
        // earlier bind stored.
        val iconSelection = holder.findViewById(R.id.icon_selection)
        if (iconSelection != null) {
            this.iconSelection = iconSelection as AppCompatImageView

            if (selected) {
                this.iconSelection?.let {
                    uiScope.launch {
                        it.setImageResource(PhotoSyncApp.getResourceForTheme(R.drawable.listview_checked_light, R.drawable.listview_checked_dark))
                    }
                }
            }
            else {
                this.iconSelection?.let {
                    uiScope.launch {
                        it.setImageResource(R.drawable.null_icon)
                    }
                }
            }
        }

        val proBadge = holder.findViewById(R.id.icon_pro_badge)
        if (proBadge != null) {
            this.proBadge = proBadge as AppCompatTextView
            // The badge and the check are exclusive. Showing the badge removes the selection icon
            // from layout (GONE), and hiding the badge brings the icon back.
            if (showProBadge) {
                this.proBadge?.visibility = View.VISIBLE
                this.iconSelection?.visibility = View.GONE
            } else {
                this.proBadge?.visibility = View.GONE
                this.iconSelection?.visibility = View.VISIBLE
            }
        }

        // This runs last so that edit mode overrides the selection image chosen above. If
        // showEditMode is true, a selected row still binds blank.
        onSetEditMode()
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        internalOnBindViewHolder(holder)
    }

    /**
     * The image follows the new flag directly, and showEditMode is not consulted here. If the row
     * is unbound, only the flag flips.
     */
    fun toggleSelection() {
        selected = !selected
        if (selected) {
            iconSelection?.let {
                uiScope.launch {
                    it.setImageResource(PhotoSyncApp.getResourceForTheme(R.drawable.listview_checked_light, R.drawable.listview_checked_dark))
                }
            }
        } else {
            iconSelection?.let {
                uiScope.launch {
                    it.setImageResource(R.drawable.null_icon)
                }
            }
        }
    }

    fun showSelection() {
        selected = true
        iconSelection?.let {
            uiScope.launch {
                it.setImageResource(PhotoSyncApp.getResourceForTheme(R.drawable.listview_checked_light, R.drawable.listview_checked_dark))
            }
        }
    }

    fun hideSelection() {
        selected = false
        iconSelection?.let {
            uiScope.launch {
                it.setImageResource(R.drawable.null_icon)
            }
        }
    }

    /**
     * This only stores the value. Badge and icon visibility change at the next
     * internalOnBindViewHolder.
     */
    fun setShowProBadge(value: Boolean) { showProBadge = value }
}
