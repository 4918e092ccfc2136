/*
 * Hosts one page of the download action menu. The page number and view mode travel from create in
 * the argument bundle and are read back in onCreateView. onViewCreated then hands them to the
 * DownloadActionMenuView, along with the listener, and wires the modify-selection button, which is
 * visible only in view mode 0.
 */
package com.elsavo.photosync.downloading

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R

class ActionMenuDownloadFragment : Fragment() {
    var listener: ActionMenuDownloadListener? = null
    private var downloadMenu: DownloadActionMenuView? = null
    private var viewMode = 0
    private var page = 0
    private var mRoot: View? = null
    private var modifySelection: Button? = null

    /**
     * Arguments overwrite both fields here, so a setViewMode call made before the view exists is
     * replaced by the bundle value.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (arguments != null) {
            page = arguments!!.getInt("page")
        }

        if (arguments != null) {
            viewMode = arguments!!.getInt("viewMode")
        }

        mRoot = inflater.inflate(R.layout.actionmenu_download_page, null)

        return mRoot
    }

    /**
     * Before onViewCreated the menu is still null, so only the field is stored and the menu picks
     * it up when the view is created.
     */
    fun setViewMode(viewMode: Int) {
        this.viewMode = viewMode
        downloadMenu?.setViewMode(viewMode, page)
    }

    fun getViewMode(): Int {
        return viewMode
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        downloadMenu = mRoot!!.findViewById(R.id.download_grid) as DownloadActionMenuView
        downloadMenu!!.setViewMode(this.getViewMode(), page)
        // The listener is copied once here. Assigning a new listener afterwards still reaches the
        // modify-selection button, which reads the field on each click, but not the menu.
        downloadMenu!!.listener = listener
        // Returning true for ACTION_MOVE consumes move events before the menu handles them, while
        // other touch events still reach it.
        downloadMenu!!.setOnTouchListener { v, event -> event.action == MotionEvent.ACTION_MOVE }

        modifySelection = mRoot!!.findViewById(R.id.modify_selection)
        if (viewMode == 0) {
            modifySelection!!.visibility = View.VISIBLE
            modifySelection!!.setTextColor(PhotoSyncApp.modifySelectionStateList())
        } else {
            // INVISIBLE rather than GONE keeps the button's space in the layout.
            modifySelection!!.visibility = View.INVISIBLE
        }
        modifySelection!!.setOnClickListener {
            if (listener != null) {
                listener!!.onModifySelectionClicked(downloadMenu)
            }
        }

        retainInstance = true
    }

    companion object {
        private val TAG = "ActionMenuDownloadFragment"
        @JvmField
        val ACTIVITY_ID = 3021
        fun create(viewMode: Int, page: Int): ActionMenuDownloadFragment {
            val args = Bundle()
            args.putInt("viewMode", viewMode)
            args.putInt("page", page)

            val fragment = ActionMenuDownloadFragment()
            fragment.arguments = args

            return fragment
        }
    }
}
