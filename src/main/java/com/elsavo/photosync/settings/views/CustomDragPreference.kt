/*
 * Adds gesture and drag handling to a preference row laid out from preference_custom_material. On
 * each bind, a touch listener on the parent of widget_frame feeds a GestureDetector, which
 * forwards long presses and single taps to the listeners stored through the setters. Touching the
 * drag handle asks the StartDragListener to start a drag for this row's view holder. The setters
 * only store references that the callbacks read when a gesture happens, so they can be called
 * before or after binding.
 */
package com.elsavo.photosync.settings.views

import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import androidx.recyclerview.widget.RecyclerView
import com.elsavo.photosync.R
import com.elsavo.photosync.settings.interfaces.StartDragListener

/**
 * A custom preference that shows a drag handle and
 * requests a drag when the handle is touched.
 */
open class CustomDragPreference : Preference {
    /**
     * Initialized only in onBindViewHolder, so reading it before the first bind throws.
     */
    lateinit var dragHandle: ImageView
    private var _startDragListener: StartDragListener? = null
    private var _listener: View.OnLongClickListener? = null
    private var _clickListener: View.OnClickListener? = null
    private var mDetector: GestureDetector? = null

    constructor(
        context: Context, attrs: AttributeSet?,
        defStyleAttr: Int, defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes) {
        this.isIconSpaceReserved = false
        layoutResource = R.layout.preference_custom_material
    }

    constructor(
        context: Context, attrs: AttributeSet?,
        defStyle: Int
    ) : super(context, attrs, defStyle) {
        this.isIconSpaceReserved = false
        layoutResource = R.layout.preference_custom_material
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        this.isIconSpaceReserved = false
        layoutResource = R.layout.preference_custom_material
    }

    constructor(context: Context) : super(context) {
        this.isIconSpaceReserved = false
        layoutResource = R.layout.preference_custom_material
    }

    fun setStartDragListener(listener: StartDragListener) {
        _startDragListener = listener
    }

    fun setOnLongClickListener(listener: View.OnLongClickListener?) {
        _listener = listener
    }

    fun setOnClickClistener(listener: View.OnClickListener?) {
        _clickListener = listener
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        holder.findViewById(android.R.id.widget_frame)?.let {
            // Without a parent there is nothing to attach the touch listener to, so gesture
            // handling is skipped for this bind. The parent must be a LinearLayout or the cast
            // below throws.
            val parent = it.parent ?: return@let

            mDetector = GestureDetector(
                context,
                object : GestureDetector.SimpleOnGestureListener() {
                    override fun onDown(e: MotionEvent): Boolean {
                        return false
                    }

                    override fun onFling(
                        e1: MotionEvent?, e2: MotionEvent, velocityX: Float,
                        velocityY: Float
                    ): Boolean {
                        return false
                    }

                    override fun onLongPress(e: MotionEvent) {
                        // The listeners receive null as the view, so an implementation must not
                        // rely on that argument.
                        _listener?.onLongClick(null)
                    }

                    override fun onScroll(
                        e1: MotionEvent?, e2: MotionEvent,
                        distanceX: Float, distanceY: Float
                    ): Boolean {
                        return false
                    }

                    override fun onShowPress(e: MotionEvent) {
                    }

                    override fun onSingleTapUp(e: MotionEvent): Boolean {
                        _clickListener?.onClick(null)
                        return false
                    }
                }
            )

            ((parent) as LinearLayout).setOnTouchListener(object: View.OnTouchListener{
                override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                    if (event != null) {
                        // A null event is reported as unhandled, and so is any event that arrives
                        // while no detector exists.
                        return mDetector?.onTouchEvent(event) ?: false
                    }
                    return false
                }
            })
        }

        // The layout must contain drag_handle. If that view is missing, this cast throws and
        // dragHandle stays uninitialized.
        dragHandle = holder.findViewById(R.id.drag_handle) as ImageView
        dragHandle.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                // A drag is requested as soon as the finger goes down, without waiting for a long
                // press. The cast holds because PreferenceViewHolder extends
                // RecyclerView.ViewHolder.
                _startDragListener?.requestDrag(holder as RecyclerView.ViewHolder)
            }
            // Returning false leaves the touch unconsumed, so the handle's own touch handling
            // still receives it.
            false
        }
    }
}
