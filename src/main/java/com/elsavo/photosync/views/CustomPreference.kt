/*
 * A Preference with a custom layout that sends row touches to listeners it holds itself. On each
 * bind, a GestureDetector on the row's item view calls the long-click listener on a long press. A
 * click on the item view calls both the plain click listener and the stored preference click
 * listener. Listeners are read when the event happens. Setting a long-click listener also makes
 * the title and summary wrap instead of being cut off, but that only takes effect at the next
 * bind.
 */
package com.elsavo.photosync.views

import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import com.elsavo.photosync.R

class CustomPreference : Preference {

    private var _listener: View.OnLongClickListener? = null
    private var _clickListener: View.OnClickListener? = null
    private var _onPreferenceClickListener: Preference.OnPreferenceClickListener? = null
    /**
     * Replaced with a new detector each time a row is bound.
     */
    protected var mDetector: GestureDetector? = null

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        layoutResource = R.layout.preference_custom
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        layoutResource = R.layout.preference_custom
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        layoutResource = R.layout.preference_custom
    }

    constructor(context: Context?) : super(context) {
        layoutResource = R.layout.preference_custom
    }

    fun setOnLongClickListener(v: View.OnLongClickListener?) {
        _listener = v
    }

    fun setOnClickClistener(v: View.OnClickListener?) {
        _clickListener = v
    }

    override fun setOnPreferenceClickListener(onPreferenceClickListener: OnPreferenceClickListener?) {
        // This keeps the listener here without calling super, so the base Preference never
        // receives it. It runs only through the item view's click listener.
        _onPreferenceClickListener = onPreferenceClickListener
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder?) {
        super.onBindViewHolder(holder)

        if (_listener != null) {
            // Runs only when a long-click listener is set. Both texts then wrap over several lines
            // instead of ending in an ellipsis.
            val textView1 = holder?.findViewById(android.R.id.title) as TextView
            textView1?.isSingleLine = false
            textView1?.ellipsize = null
            val textView2 = holder?.findViewById(android.R.id.summary) as TextView
            textView2?.isSingleLine = false
            textView2?.ellipsize = null
        }

        holder?.let {
            // Long presses on the whole row are detected through a gesture detector
            mDetector = GestureDetector(context, object: GestureDetector.SimpleOnGestureListener() {

                // Because this returns false, the touch listener returns false on the initial
                // touch. The item view keeps handling the gesture itself, so its click listener
                // still fires.
                override fun onDown(e: MotionEvent?): Boolean {
                    return false
                }

                override fun onFling(e1: MotionEvent?, e2: MotionEvent?, velocityX: Float, velocityY: Float): Boolean {
                    return false
                }

                override fun onLongPress(e: MotionEvent?) {
                    // The row view is not passed on, so the listener receives null.
                    _listener?.onLongClick(null)
                }

                override fun onScroll(e1: MotionEvent?, e2: MotionEvent?, distanceX: Float, distanceY: Float): Boolean {
                    return false
                }

                override fun onShowPress(e: MotionEvent?) {
                }

                override fun onSingleTapUp(e: MotionEvent?): Boolean {
                    return false
                }

            })

            it.itemView.setOnTouchListener(object: View.OnTouchListener {
                override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                    // Returns the detector's result, or false when no detector exists yet, which
                    // leaves normal click handling to the item view.
                    return mDetector?.onTouchEvent(event) ?: false
                }

            })

            it.itemView.setOnClickListener {
                _clickListener?.onClick(it)
                // Here `this` is the CustomPreference, not the clicked view, so the preference
                // listener gets the preference itself.
                _onPreferenceClickListener?.onPreferenceClick(this)
            }
        }
    }
}
