/*
 * A settings row with three parts: a title column of set width, a spinner built from (key, label)
 * pairs, and a chevron that can be shown or hidden. Items, selectedItem, titleColumnWidth and the
 * listeners are kept in fields and pushed onto the views in onBindViewHolder, so values set before
 * binding take effect at the next bind. Picking an entry in the spinner writes that entry's key
 * back to selectedItem and then calls itemSelectListener. Taps and long presses on the row pass
 * through a GestureDetector to the click and long-click listeners, which receive null as the view.
 */
package com.elsavo.photosync.settings.views

import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatSpinner
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.settings.adapters.NoPaddingArrayAdapter

open class CustomDropdownInputPreference : Preference {

    protected var childIndicator: AppCompatImageView? = null
    protected var titleColumn: ConstraintLayout? = null
    /**
     * Before the first bind childIndicator is null and this setter changes nothing visible. The
     * value is applied again when the row is bound.
     */
    var hasChildren = false
        set(value) {
            field = value
            if (value) {
                showChildIndicator()
            } else {
                hideChildIndicator()
            }
        }
    /**
     * Each JvmName on these four setters renames the generated setter so it does not clash with
     * the explicit set* methods at the bottom, which have the same JVM signature.
     */
    @set:JvmName("setTitleColumnWidthValue")
    var titleColumnWidth = PhotoSyncApp.px(100)
    @set:JvmName("setItemSelectListenerValue")
    var itemSelectListener: AdapterView.OnItemSelectedListener? = null
    @set:JvmName("setSelectedItemValue")
    var selectedItem: Any? = null
    /**
     * Each pair is (key, label). Labels fill the spinner, and keys are matched against
     * selectedItem with equals.
     */
    @set:JvmName("setItemsValue")
    var items: List<Pair<Any, String>>? = null

    protected var mDetector: GestureDetector? = null
    protected var _listener: View.OnLongClickListener? = null
    protected var _clickListener: View.OnClickListener? = null

    var dropdownField: AppCompatSpinner? = null

    /**
     * Every constructor turns off the reserved icon space and swaps in the dropdown layout.
     * Without this, Preference would use its default row layout.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        this.isIconSpaceReserved = false
        layoutResource = R.layout.preference_custom_dropdown
    }
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        this.isIconSpaceReserved = false
        layoutResource = R.layout.preference_custom_dropdown
    }
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        this.isIconSpaceReserved = false
        layoutResource = R.layout.preference_custom_dropdown
    }
    constructor(context: Context) : super(context) {
        this.isIconSpaceReserved = false
        layoutResource = R.layout.preference_custom_dropdown
    }

    /**
     * Stored only. The gesture detector built during binding invokes it on long press.
     */
    fun setOnLongClickListener(listener: View.OnLongClickListener?) {
        _listener = listener
    }

    fun setOnClickClistener(listener: View.OnClickListener?) {
        _clickListener = listener
    }

    fun showChildIndicator() {
        childIndicator?.visibility = View.VISIBLE
    }

    fun hideChildIndicator() {
        childIndicator?.visibility = View.GONE
    }

    /**
     * Casts on the found views throw ClassCastException if the layout holds a different widget
     * type under these ids.
     */
    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)

        // Apply the configured width to the title column
        holder.findViewById(R.id.titleColumn)?.let {
            titleColumn = it as ConstraintLayout
            // LinearLayout.LayoutParams assumes the title column's parent in the layout is a
            // LinearLayout.
            val titleColumnLayoutParams = LinearLayout.LayoutParams(titleColumnWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
            titleColumn?.layoutParams = titleColumnLayoutParams
        }

        holder.findViewById(R.id.dropdownField)?.let {
            dropdownField = it as AppCompatSpinner

            // The adapter is rebuilt on every bind. If items is null, the spinner keeps whatever
            // adapter it already had.
            items?.let { values ->
                val spinnerAdapter = NoPaddingArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, values.map { y -> y.second })
                dropdownField?.adapter = spinnerAdapter
            }

            // Try to set the selection to the given selectedItem
            selectedItem?.let { y ->
                items?.let { z ->
                    val selectedItemIndex = z.map { w -> w.first }.indexOf(y)

                    // Try to set the selection of the spinner, but don't sweat it if we can't
                    try {
                        // Example: items [(1,"A"),(2,"B")] with selectedItem 2 gives index 1. A
                        // key that is not in the list gives -1, which is passed through as is. Any
                        // IndexOutOfBoundsException is swallowed, leaving the current selection
                        // unchanged.
                        dropdownField?.setSelection(selectedItemIndex)
                    } catch (e: IndexOutOfBoundsException) {}
                }
            }

            // Replaced on every bind, so only the latest wrapper forwards events.
            dropdownField?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // Remember the selected item
                    items?.let {
                        // position indexes items directly, so this relies on the adapter having
                        // been built from the current items list.
                        selectedItem = it[position].first
                    }

                    // Send event to listener
                    itemSelectListener?.onItemSelected(parent, view, position, id)
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                    // Send event to listener
                    itemSelectListener?.onNothingSelected(parent)
                }
            }
        }
        holder.findViewById(R.id.child_indicator)?.let {
            childIndicator = it as AppCompatImageView
            childIndicator?.setImageResource(PhotoSyncApp.getResourceForTheme(R.drawable.chevron_right_light, R.drawable.chevron_right_dark))
            // Re-applies hasChildren, because its setter may have run while childIndicator was
            // still null.
            if (hasChildren) {
                showChildIndicator()
            } else {
                hideChildIndicator()
            }
        }

        // A new detector is made on each bind. The touch listener below reads mDetector when each
        // event arrives, so it always uses the newest one.
        mDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            // Returning false leaves ACTION_DOWN unconsumed, so the row view's own touch handling
            // still runs.
            override fun onDown(p0: MotionEvent): Boolean {
                return false
            }

            override fun onShowPress(p0: MotionEvent) {
            }

            override fun onSingleTapUp(p0: MotionEvent): Boolean {
                // Fires on a single tap with a null view. Returning false keeps the event
                // unconsumed.
                _clickListener?.onClick(null)
                return false
            }

            override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
                return false
            }

            override fun onLongPress(p0: MotionEvent) {
                _listener?.onLongClick(null)
            }

            override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                return false
            }

        })

        // Replaces any touch listener already set on the recycled item view.
        holder.itemView.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                if (mDetector != null && event != null) {
                    return mDetector!!.onTouchEvent(event)
                }
                return false
            }
        })
    }

    /**
     * These Java-style setters only store values. Unlike hasChildren, none of them touch the bound
     * views until onBindViewHolder runs again.
     */
    fun setTitleColumnWidth(value: Int) { titleColumnWidth = value }
    fun setSelectedItem(value: Any?) { selectedItem = value }
    fun setItems(value: List<Pair<Any, String>>?) { items = value }
    fun setItemSelectListener(value: AdapterView.OnItemSelectedListener?) { itemSelectListener = value }
}
