/*
 * Routes taps on a RecyclerView's item views to one OnItemClickListener and reports the tapped
 * item's adapter position. Each child gets the shared click handler when it is attached to the
 * window and loses it when detached, so recycled views are wired up as they appear. The instance
 * is stored as a tag on the RecyclerView, which lets addTo reuse it and removeFrom find it to
 * remove the listener and the tag.
 */
package com.elsavo.photosync

import android.util.Log
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class SimpleItemClickSupport(view: RecyclerView) {
    private val mRecyclerView: RecyclerView

    interface OnItemClickListener {
        fun onItemClicked(recyclerView: RecyclerView?, position: Int, v: View?)
    }

    private var mOnItemClickListener: OnItemClickListener? = null

    private val mOnClickListener =
        View.OnClickListener { v ->
            Log.d("TAPPO", "tap on view")

            val holder = mRecyclerView.getChildViewHolder(v)
            // The position can be RecyclerView.NO_POSITION while layout is pending, and it is
            // passed to the listener unchanged. With no listener set, the tap is ignored.
            mOnItemClickListener?.onItemClicked(mRecyclerView, holder.getAbsoluteAdapterPosition(), v)
        }

    private val mAttachListener: RecyclerView.OnChildAttachStateChangeListener =
        object : RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewAttachedToWindow(view: View) {
                view.setOnClickListener(mOnClickListener)
            }

            override fun onChildViewDetachedFromWindow(view: View) {
                view.setOnClickListener(null)
            }
        }

    init {
        mRecyclerView = view
        mRecyclerView.setTag(R.id.item_click_support, this)
        mRecyclerView.addOnChildAttachStateChangeListener(mAttachListener)
    }

    fun setOnItemClickListener(listener: OnItemClickListener?): SimpleItemClickSupport {
        mOnItemClickListener = listener
        return this
    }

    /**
     * Only new attachments stop being wired: children that are already attached keep the click
     * handler until they are detached.
     */
    fun detach(view: RecyclerView) {
        view.removeOnChildAttachStateChangeListener(mAttachListener)
        view.setTag(R.id.item_click_support, null)
    }

    companion object {
		@JvmStatic
		fun addTo(view: RecyclerView): SimpleItemClickSupport {
            // Reuses a tagged instance, so calling addTo twice registers the attach listener only
            // once. The constructor sets the tag itself.
            var support = view.getTag(R.id.item_click_support) as SimpleItemClickSupport?
            if (support == null) {
                support = SimpleItemClickSupport(view)
            }
            return support
        }

		@JvmStatic
		fun removeFrom(view: RecyclerView): SimpleItemClickSupport? {
            val support = view.getTag(R.id.item_click_support) as SimpleItemClickSupport?
            if (support != null) {
                support.detach(view)
            }
            return support
        }
    }
}
