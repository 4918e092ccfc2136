/*
 * LayoutManager that behaves like LinearLayoutManager, except that an IndexOutOfBoundsException
 * raised while laying out children is caught and dropped, so that layout pass ends without
 * crashing the app.
 */
package com.elsavo.photosync.widgets

import android.content.Context
import android.util.AttributeSet

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class ChangeableLinearLayoutManager : LinearLayoutManager {

    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    constructor(context: Context?, orientation: Int, reverseLayout: Boolean) : super(context, orientation, reverseLayout)

    // Swallows IndexOutOfBoundsException thrown during layout
    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        // The exception is neither rethrown nor logged, so callers get no signal that the pass
        // stopped early.
        try {
            super.onLayoutChildren(recycler, state)
        } catch (ignored: IndexOutOfBoundsException) {}
    }

    companion object {
        val TAG: String = "ChangeableLinearLayoutManager"
    }
}
