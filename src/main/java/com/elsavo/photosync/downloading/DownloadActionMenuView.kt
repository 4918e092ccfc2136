/*
 * A GridView that shows one of several download action menus, swapping its adapter by view mode
 * and passing item clicks on to an outside listener. setViewMode builds a fresh adapter for
 * selection entries, receive services or their configurations, and the init block starts in
 * selection mode. In the two service modes the view makes itself the adapter's listener, then
 * relays each callback to `listener` with itself as the parent view.
 */
package com.elsavo.photosync.downloading

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.AdapterView
import android.widget.GridView

class DownloadActionMenuView : GridView, com.elsavo.photosync.downloading.ActionMenuDownloadListener {

    var viewMode: Int = VIEWMODE_SELECTION
    var page: Int = 0
    /**
     * The setter casts the current adapter, so it throws ClassCastException unless that adapter is
     * an ActionMenuDownloadBaseAdapter. setViewMode later builds new adapters and does not hand
     * this value on to them.
     */
    var listener: ActionMenuDownloadListener? = null
        set(value) {
            field = value

            val adapter = adapter as com.elsavo.photosync.downloading.ActionMenuDownloadBaseAdapter
            adapter.setListener(value)
        }

    // region Click listeners
    var downloadSelectionClicked: AdapterView.OnItemClickListener = AdapterView.OnItemClickListener { element, root, index, id -> selectionSelected(index) }

    /**
     * Sends the tapped index to the listener as a selection-modifier click.
     */
    var modifySelectionClicked: AdapterView.OnItemClickListener = AdapterView.OnItemClickListener { element, root, index, id -> modifySelected(index) }
    // endregion Click listeners


    // region Constructors
    constructor(context: Context) : super(context) {}

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {}

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {}
    // endregion Constructors


    // region Init
    init {
        // Property initializers and init blocks run in declaration order, so
        // downloadSelectionClicked already exists here. Setting the adapter this early also gives
        // the listener setter an adapter to cast.
        setViewMode(VIEWMODE_SELECTION, 0)
    }
    // endregion Init


    // region Methods
    fun setViewMode(viewMode: Int, page: Int) {
        // viewMode and page are stored even when no branch below matches. In that case the
        // previous adapter and click handler stay in place.
        this.viewMode = viewMode
        this.page = page

        when (viewMode) {
            VIEWMODE_SELECTION -> {
                adapter = com.elsavo.photosync.downloading.ActionMenuDownloadSelectionAdapter(getContext())
                onItemClickListener = downloadSelectionClicked
                val adapter = adapter as com.elsavo.photosync.downloading.ActionMenuDownloadSelectionAdapter
                adapter.notifyDataSetChanged()
            }

            VIEWMODE_TARGET -> {
                // page is used only by the two service modes. For example,
                // setViewMode(VIEWMODE_TARGET, 2) builds a service adapter for page 2.
                val serviceAdapter = com.elsavo.photosync.downloading.ActionMenuDownloadServiceAdapter(getContext(),
                        this.page)
                // The listener is registered before the adapter is assigned, so the adapter's
                // callbacks reach this view's overrides and are relayed from there.
                serviceAdapter.setListener(this)
                adapter = serviceAdapter
                val adapter = adapter as com.elsavo.photosync.downloading.ActionMenuDownloadServiceAdapter
                adapter.notifyDataSetChanged()
            }

            VIEWMODE_TARGET_CONFIGURATIONS -> {
                val configurationAdapter = com.elsavo.photosync.downloading.ActionMenuDownloadServiceConfigurationAdapter(getContext(),
                        this.page)
                configurationAdapter.setListener(this)
                adapter = configurationAdapter

                val adapter = adapter as com.elsavo.photosync.downloading.ActionMenuDownloadServiceConfigurationAdapter
                adapter.notifyDataSetChanged()
            }
        }

        // Redraws every visible child so the new adapter's items replace the old ones at once.
        this.invalidateViews()
    }

    private fun selectionSelected(index: Int) {
        // The safe call drops the click when no listener is set.
        listener?.onDownloadSelectionClicked(index, this)
    }

    private fun modifySelected(index: Int) {
        listener?.onSelectionModifierClicked(index, this)
    }
    // endregion Methods


    // region ActionMenuDownloadListener implementation
    override fun onDownloadSelectionClicked(index: Int, parentView: View?) {
        TODO("Not yet implemented")
    }

    override fun onSelectionModifierClicked(index: Int, parentView: View?) {
        TODO("Not yet implemented")
    }

    override fun onModifySelectionClicked(menuView: View?) {
        TODO("Not yet implemented")
    }

    override fun onReceiveServiceClicked(index: Int, parentView: View?) {
        // The adapter's parentView is replaced with this view, so the outside listener always gets
        // the menu itself.
        listener?.onReceiveServiceClicked(index, this)
    }

    override fun onReceiveServiceLongClicked(index: Int, parentView: View?) {
        listener?.onReceiveServiceLongClicked(index, this)
    }

    override fun onReceiveServiceConfigurationClicked(index: Int, parentView: View?) {
        // Relays configuration clicks the same way; the long-click variants below follow the same
        // pattern.
        listener?.onReceiveServiceConfigurationClicked(index, this)
    }

    override fun onReceiveServiceConfigurationLongClicked(index: Int, parentView: View?) {
        listener?.onReceiveServiceConfigurationLongClicked(index, this)
    }
    // endregion ActionMenuDownloadListener implementation


    companion object {
        /**
         * Shows the download selection entries.
         */
        const val VIEWMODE_SELECTION = 0

        /**
         * No branch in setViewMode handles this value.
         */
        const val VIEWMODE_MODIFY = 1

        /**
         * Shows the receive services.
         */
        const val VIEWMODE_TARGET = 2

        /**
         * Shows the receive service configurations.
         */
        const val VIEWMODE_TARGET_CONFIGURATIONS = 3

        private val TAG = "DownloadActionMenuView"
    }
}
