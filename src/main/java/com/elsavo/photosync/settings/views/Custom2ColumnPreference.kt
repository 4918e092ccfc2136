/*
 * A settings row built on the androidx Preference that lays out a fixed-width title column beside
 * its content, shows an optional chevron when the entry has children, and routes taps and long
 * presses to listeners held in the class. Views exist only after onBindViewHolder, so the setters
 * for hasChildren and the width only store values until a bind reads them. Each bind builds a new
 * GestureDetector and installs a touch listener on the row that feeds it every event. The detector
 * then calls the stored click and long-click listeners.
 */
package com.elsavo.photosync.settings.views

import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R

open class Custom2ColumnPreference : Preference {

    /**
     * Before the first bind childIndicator is null, so the safe calls do nothing and
     * onBindViewHolder applies the stored value later.
     */
    var hasChildren : Boolean = false
        set(value) {
            field = value
            if (value) {
                showChildIndicator()
            } else {
                hideChildIndicator()
            }
        }
    /**
     * The JVM setter is renamed so it does not clash with the explicit setTitleColumnWidth below.
     * The value is in pixels and is read only during a bind.
     */
    @set:JvmName("setTitleColumnWidthValue")
    var titleColumnWidth: Int = PhotoSyncApp.px(100)
        set(value) {
            field = value

        }
    /**
     * Renamed for the same reason, to avoid a clash with setEditable below.
     */
    @set:JvmName("setIsEditableValue")
    var isEditable: Boolean = true
        set(value) {
            field = value

        }


    /**
     * These view references are replaced on every bind and stay null until the first one.
     */
    protected var titleColumn: ConstraintLayout? = null
    protected var childIndicator: AppCompatImageView? = null
    protected var mDetector: GestureDetector? = null
    /**
     * Both listeners are called only from the gesture detector, never from the view's own click
     * handling.
     */
    protected var _listener: View.OnLongClickListener? = null
    protected var _clickListener: View.OnClickListener? = null


    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    ) {
        // All constructors make the same two changes: they drop the icon gutter and switch to the
        // two-column layout.
        isIconSpaceReserved = false
        layoutResource = R.layout.preference_custom_material_2col
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        isIconSpaceReserved = false
        layoutResource = R.layout.preference_custom_material_2col
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        isIconSpaceReserved = false
        layoutResource = R.layout.preference_custom_material_2col
    }

    constructor(context: Context) : super(context) {
        isIconSpaceReserved = false
        layoutResource = R.layout.preference_custom_material_2col
    }

    /**
     * Passing null removes the long-press callback, because the detector calls it through a safe
     * call.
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


    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        // findViewById returns null when the layout has no such id, and then the block is skipped.
        holder.findViewById(R.id.titleColumn)?.let {
            titleColumn = it as ConstraintLayout

            // LinearLayout params mean the title column's parent must be a LinearLayout. The width
            // is fixed, for example 100 converted by px, and the height wraps its content.
            val params = LinearLayout.LayoutParams(
                titleColumnWidth,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            titleColumn?.layoutParams = params
        }

        holder.findViewById(R.id.child_indicator)?.let {
            childIndicator = it as AppCompatImageView
            // The chevron drawable is picked by theme, with the light resource first and the dark
            // one second.
            childIndicator?.setImageResource(
                PhotoSyncApp.getResourceForTheme(
                    R.drawable.chevron_right_light,
                    R.drawable.chevron_right_dark
                )
            )
            // Bound views can come from a recycled holder, so the stored flag is applied again
            // here instead of relying on earlier visibility.
            if (hasChildren) {
                showChildIndicator()
            } else {
                hideChildIndicator()
            }
        }

        // Taps and long presses on the row are forwarded to the registered listeners
        mDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {

            override fun onSingleTapUp(e: MotionEvent): Boolean {

                _clickListener?.onClick(null)

                // Returning false leaves the tap unconsumed after the listener has run.
                return false
            }

            override fun onLongPress(e: MotionEvent) {
                _listener?.onLongClick(null)
            }

            // Returning false from these callbacks makes onTouchEvent report the event as
            // unhandled, so the row's default touch handling still runs.
            override fun onDown(e: MotionEvent): Boolean {
                return false
            }

            override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                return false
            }

            override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
                return false
            }

            override fun onShowPress(e: MotionEvent) {}

        })


        // Setting the listener replaces any touch listener the row already had.
        holder.itemView.setOnTouchListener(object: View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {

                // The stored detector is used, so events always go to the one made by the latest
                // bind.
                if (mDetector != null && event != null) {
                    return mDetector!!.onTouchEvent(event)
                }
                return false
            }

        })

    }


    fun setTitleColumnWidth(value: Int) { titleColumnWidth = value }
    fun setEditable(value: Boolean) { isEditable = value }
    /**
     * The getter and setter are renamed so they do not clash with setOnClickClistener, which has
     * the same JVM signature. Writing the property goes through that method.
     */
    var onClickClistener: View.OnClickListener?
        @JvmName("onClickClistenerValue") get() = _clickListener
        @JvmName("setOnClickClistenerValue") set(value) = setOnClickClistener(value)
}
