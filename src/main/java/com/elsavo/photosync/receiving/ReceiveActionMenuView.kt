/*
 * Shows, in a grid, either receive services or the configurations of the active service, switching
 * between two adapters that it creates itself. Each constructor builds both adapters at page 0 and
 * registers this view as their listener. setViewMode then picks one adapter, sets its page and
 * redraws. Taps from either adapter are forwarded to the view's own listener, with this view as
 * parentView.
 */
package com.elsavo.photosync.receiving

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.GridView
import android.widget.LinearLayout

class ReceiveActionMenuView : GridView, ActionMenuReceiveListener {
    var page: Int = 0
    /**
     * Read-only outside the class, and changed only through setViewMode, which also swaps the
     * adapter.
     */
    var viewMode: Int = 0
        private set
    private var receiveServiceAdapter: ActionMenuReceiveServiceAdapter? = null
    private var receiveServiceConfigurationAdapter: ActionMenuReceiveServiceConfigurationAdapter? = null
    var listener: ActionMenuReceiveListener? = null
        set(listener) {
            field = listener
        }

    constructor(context: Context) : super(context) {
        // Both adapters exist from the start, so setViewMode switches between them without
        // rebuilding them.
        receiveServiceAdapter = ActionMenuReceiveServiceAdapter(context, 0)
        receiveServiceAdapter?.listener = this

        receiveServiceConfigurationAdapter = ActionMenuReceiveServiceConfigurationAdapter(context, 0)
        receiveServiceConfigurationAdapter?.listener = this
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        receiveServiceAdapter = ActionMenuReceiveServiceAdapter(context, 0)
        receiveServiceAdapter?.listener = this

        receiveServiceConfigurationAdapter = ActionMenuReceiveServiceConfigurationAdapter(context, 0)
        receiveServiceConfigurationAdapter?.listener = this
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        receiveServiceAdapter = ActionMenuReceiveServiceAdapter(context, 0)
        receiveServiceAdapter?.listener = this

        receiveServiceConfigurationAdapter = ActionMenuReceiveServiceConfigurationAdapter(context, 0)
        receiveServiceConfigurationAdapter?.listener = this
    }

    fun setLayoutHeight(full: Boolean) {
        // Expand view to its full size to fill out the parent's layout
        if (full) {
            // A height of 0 with weight 1 makes the grid take the leftover space in a LinearLayout
            // parent.
            val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0)
            params.weight = 1F
            layoutParams = params
        } else {
            // A height of 0 with no weight leaves the grid with zero height.
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0)
        }
    }

    fun setViewMode(viewMode: Int, page: Int) {
        this.viewMode = viewMode
        this.page = page
        when (viewMode) {
            VIEWMODE_TARGET -> {
                // The page is set before the adapter is attached, so its first count already
                // reflects that page. An unknown viewMode keeps the current adapter.
                receiveServiceAdapter?.page = page
                setAdapter(receiveServiceAdapter)
            }
            VIEWMODE_TARGET_CONFIGURATIONS -> {
                receiveServiceConfigurationAdapter?.page = page
                setAdapter(receiveServiceConfigurationAdapter)
            }
        }
        // Rebuilds the visible cells, which is needed when the same adapter stays attached and
        // only its page has changed.
        invalidateViews()
    }

    override fun onReceiveServiceClicked(index: Int, parentView: View?) {
        if (listener != null) {
            // The index is already the absolute list index from the adapter. The adapter's null
            // parentView is replaced by this view.
            listener?.onReceiveServiceClicked(index, this)
        }
    }

    override fun onReceiveServiceLongClicked(index: Int, parentView: View?) {
        if (listener != null) {
            listener?.onReceiveServiceLongClicked(index, this)
        }
    }

    override fun onReceiveServiceConfigurationClicked(index: Int, parentView: View?) {
        if (listener != null) {
            listener?.onReceiveServiceConfigurationClicked(index, this)
        }
    }

    override fun onReceiveServiceConfigurationLongClicked(index: Int, parentView: View?) {
        if (listener != null) {
            listener?.onReceiveServiceConfigurationLongClicked(index, this)
        }
    }

    companion object {
        const val VIEWMODE_TARGET: Int = 0
        const val VIEWMODE_TARGET_CONFIGURATIONS: Int = 1
    }
}
