/*
 * Shows one page of the receive action menu. The page index and view mode travel in the arguments
 * bundle built by create and are read back in onCreateView. They reach the inflated grid in
 * onViewCreated, together with the listener. Setting viewMode later writes it into the same bundle
 * and forwards it to the grid once the grid exists.
 */
package com.elsavo.photosync.receiving

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.elsavo.photosync.R

class ActionMenuReceiveFragment : Fragment() {

    private var _page = 0
    private var mRoot: View? = null
    private var receiveMenu: ReceiveActionMenuView? = null

    var listener: ActionMenuReceiveListener? = null

    /**
     * Mirrors the mode into arguments so a recreated view reads the current value; before
     * onViewCreated the grid reference is null and only the stored value changes.
     */
    var viewMode = 0
        set(value) {
            field = value
            arguments?.putInt("viewMode", value)
            receiveMenu?.setViewMode(viewMode,_page)
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        arguments?.let { _page = it.getInt("page") }
        arguments?.let { viewMode = it.getInt("viewMode") }

        mRoot = inflater.inflate(R.layout.actionmenu_receive_page, null)

        return mRoot
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        receiveMenu = mRoot!!.findViewById(R.id.receive_grid)
        receiveMenu!!.setViewMode(viewMode, _page)

        // The listener is copied only here, so it must be set before the view is created to reach
        // the grid.
        receiveMenu!!.listener = listener

        // Swallow move events so the menu grid does not scroll
        receiveMenu!!.setOnTouchListener { _, event ->
            if(event.action == MotionEvent.ACTION_MOVE) {
                return@setOnTouchListener true
            }
            // Other actions return false so taps and long presses still reach the grid.
            return@setOnTouchListener false
        }

        setRetainInstance(true)
    }

    companion object {

        private const val TAG = "ActionMenuReceiveFragment"

        @JvmField
        val ACTIVITY_ID = 3051

        @JvmStatic
        fun create(viewMode: Int, page: Int): ActionMenuReceiveFragment {

            val args = Bundle()
            args.putInt("viewMode",viewMode)
            args.putInt("page",page)

            val fragment = ActionMenuReceiveFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
