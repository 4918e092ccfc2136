/*
 * A GridView that switches among three adapters (selection, send service and service
 * configuration) by view mode, and passes every adapter callback on to an outside listener with
 * itself as the source view. Each constructor builds all three adapters and registers this view as
 * their listener, so callbacks reach it before any mode is set. setViewMode records the mode and
 * page, gives the page to the target adapters, assigns the matching adapter and redraws. Clicks
 * are dropped while listener is null.
 */
package com.elsavo.photosync.sending

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.GridView

class SendActionMenuView : GridView, ActionMenuSendListener {
    private var sendSelectionAdapter: ActionMenuSendSelectionAdapter? = null
    private var sendServiceAdapter: ActionMenuSendServiceAdapter? = null
    private var sendServiceConfigurationAdapter: ActionMenuSendServiceConfigurationAdapter? = null
    /**
     * Setting page directly does not reach the adapters; only setViewMode passes it on.
     */
    var page: Int = 0
    var listener: ActionMenuSendListener? = null
    /**
     * VIEWMODE_MODIFY and unknown values are still stored here, but setViewMode leaves the current
     * adapter in place for them.
     */
    var viewMode: Int = 0
        private set

    /**
     * The three constructors have the same body apart from the super call, so a change to one must
     * be repeated in all three.
     */
    constructor(context: Context) : super(context) {
        this.sendSelectionAdapter = ActionMenuSendSelectionAdapter(context)
        this.sendSelectionAdapter?.setListener(this)
        this.sendServiceAdapter = ActionMenuSendServiceAdapter(context, 0)
        this.sendServiceAdapter?.setListener(this)
        this.sendServiceConfigurationAdapter = ActionMenuSendServiceConfigurationAdapter(context, 0)
        this.sendServiceConfigurationAdapter?.setListener(this)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        this.sendSelectionAdapter = ActionMenuSendSelectionAdapter(context)
        this.sendSelectionAdapter?.setListener(this)
        this.sendServiceAdapter = ActionMenuSendServiceAdapter(context, 0)
        this.sendServiceAdapter?.setListener(this)
        this.sendServiceConfigurationAdapter = ActionMenuSendServiceConfigurationAdapter(context, 0)
        this.sendServiceConfigurationAdapter?.setListener(this)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        this.sendSelectionAdapter = ActionMenuSendSelectionAdapter(context)
        this.sendSelectionAdapter?.setListener(this)
        this.sendServiceAdapter = ActionMenuSendServiceAdapter(context, 0)
        this.sendServiceAdapter?.setListener(this)
        this.sendServiceConfigurationAdapter = ActionMenuSendServiceConfigurationAdapter(context, 0)
        this.sendServiceConfigurationAdapter?.setListener(this)
    }

    /**
     * Example: setViewMode(VIEWMODE_TARGET, 2) sets sendServiceAdapter.page to 2 and shows that
     * adapter. VIEWMODE_SELECTION stores the page here but gives it to no adapter.
     */
    fun setViewMode(viewMode: Int, page: Int) {
        this.viewMode = viewMode
        this.page = page

        if (this.viewMode == VIEWMODE_SELECTION) {
            adapter = this.sendSelectionAdapter
        } else if (this.viewMode == VIEWMODE_TARGET) {
            if (this.sendServiceAdapter != null) {
                this.sendServiceAdapter!!.page = page
            }
            adapter = this.sendServiceAdapter
        } else if (viewMode == VIEWMODE_TARGET_CONFIGURATIONS) {
            if (this.sendServiceConfigurationAdapter != null) {
                this.sendServiceConfigurationAdapter!!.page = page
            }
            adapter = this.sendServiceConfigurationAdapter
        }
        // Rebuilds the visible rows so that a new adapter or a new page shows at once.
        invalidateViews()
    }

    /**
     * Each forwarder replaces parentView with this menu, so the outer listener always receives the
     * grid and never the adapter's child view.
     */
    override fun onSendSelectionClicked(index: Int, parentView: View?) {
        if (listener != null) {
            listener!!.onSendSelectionClicked(index, this)
        }
    }

    override fun onSelectionModifierClicked(index: Int, parentView: View?) {
        if (listener != null) {
            listener!!.onSelectionModifierClicked(index, this)
        }
    }

    override fun onSendServiceClicked(index: Int, parentView: View?) {
        if (listener != null) {
            listener!!.onSendServiceClicked(index, this)
        }
    }

    override fun onSendServiceLongClicked(index: Int, parentView: View?) {
        if (listener != null) {
            listener!!.onSendServiceLongClicked(index, this)
        }
    }

    override fun onSendServiceConfigurationClicked(index: Int, parentView: View?) {
        if (listener != null) {
            listener!!.onSendServiceConfigurationClicked(index, this)
        }
    }

    override fun onSendServiceConfigurationLongClicked(index: Int, parentView: View?) {
        if (listener != null) {
            listener!!.onSendServiceConfigurationLongClicked(index, this)
        }
    }

    /**
     * The parameterless menu actions are forwarded the same way, with this view as menuView.
     */
    override fun onModifySelectionClicked(menuView: View?) {
        if (listener != null) {
            listener!!.onModifySelectionClicked(this)
        }
    }

    override fun onPhotoSyncCameraClicked(menuView: View?) {
        if (listener != null) {
            listener!!.onPhotoSyncCameraClicked(this)
        }
    }

    companion object {
        private const val TAG = "SendActionMenuView"

        /**
         * setViewMode handles values 0, 1 and 3, but has no branch for 2.
         */
        const val VIEWMODE_SELECTION: Int = 0
        const val VIEWMODE_TARGET: Int = 1
        const val VIEWMODE_MODIFY: Int = 2
        const val VIEWMODE_TARGET_CONFIGURATIONS: Int = 3
    }
}
