/*
 * Builds one send page of the action menu. The page index and view mode come from the arguments
 * that create stores; onCreateView reads them, and onViewCreated then configures a
 * SendActionMenuView grid and two buttons. Clicks on the grid go to the listener through the grid
 * itself, while clicks on the two buttons go through this fragment. The viewMode property passes
 * later changes on to the grid.
 */
package com.elsavo.photosync.sending

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.ActionMenu
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.PhotoSyncPrefs

class ActionMenuSendFragment : Fragment() {
    private var mRoot: View? = null
    private var sendMenu: SendActionMenuView? = null
    private var modifySelection: AppCompatButton? = null
    private var cameraShortcut: AppCompatButton? = null
    /**
     * Copied into the grid only once, in onViewCreated, so assign it before the view is created.
     * Changing it later does not reach the grid.
     */
    var listener: ActionMenuSendListener? = null
    private var _page = 0
    private var _viewMode = 0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // If the arguments are null, both values stay 0. If a key is missing, getInt returns 0.
        arguments?.getInt("page")?.let { _page = it }
        arguments?.getInt("viewMode")?.let { _viewMode = it }
        mRoot = inflater.inflate(R.layout.actionmenu_send_page, null)
        return mRoot!!
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mRoot?.let {
            sendMenu = it.findViewById<View>(R.id.send_grid) as SendActionMenuView
            activity?.let { host -> (host as ActionMenu).sendSharedContent }
            sendMenu?.setViewMode(_viewMode, _page)
            sendMenu?.listener = listener
            // Consume move events so the grid itself does not scroll
            sendMenu?.setOnTouchListener { _, event -> event.action == MotionEvent.ACTION_MOVE }
            modifySelection = it.findViewById<View>(R.id.modify_selection) as AppCompatButton
            // View mode 0 shows the button. Any other value hides it, but INVISIBLE still keeps
            // its space in the layout.
            if (_viewMode == 0) {
                modifySelection?.visibility = View.VISIBLE
                modifySelection?.setTextColor(PhotoSyncApp.modifySelectionStateList())
            } else {
                modifySelection?.visibility = View.INVISIBLE
            }
            modifySelection?.setOnClickListener {
                listener?.onModifySelectionClicked(sendMenu)
            }
            cameraShortcut = it.findViewById<View>(R.id.photosync_camera_shortcut) as AppCompatButton
            var shownCamera = false
            // The camera button becomes visible only when isRelease40 is false, a service named
            // "camera" exists, the shortcut preference is on and the view mode is 0. Its click
            // handler is attached only when the preference is on.
            if (!PhotoSyncPrefs.isRelease40) {
                if (AppPreferences.serviceWithName("camera") != null) {
                    if (PhotoSyncPrefs.getCameraShowShortcut()) {
                        if (_viewMode == 0) {
                            cameraShortcut?.visibility = View.VISIBLE
                            cameraShortcut?.setTextColor(PhotoSyncApp.modifySelectionStateList())
                        } else {
                            cameraShortcut?.visibility = View.INVISIBLE
                        }
                        shownCamera = true
                        cameraShortcut?.setOnClickListener {
                            listener?.onPhotoSyncCameraClicked(sendMenu)
                        }
                    } else {
                        cameraShortcut?.setTextColor(PhotoSyncApp.modifySelectionStateList())
                        cameraShortcut?.visibility = View.INVISIBLE
                        // Here shownCamera only marks that visibility has already been set, so the
                        // fallback below is skipped.
                        shownCamera = true
                    }
                }
                if (!shownCamera) {
                    cameraShortcut?.setTextColor(PhotoSyncApp.modifySelectionStateList())
                    cameraShortcut?.visibility = View.INVISIBLE
                }
            } else {
                cameraShortcut?.setTextColor(PhotoSyncApp.modifySelectionStateList())
                cameraShortcut?.visibility = View.INVISIBLE
            }
        }
        // Keeps this instance and its fields across configuration changes instead of recreating
        // it.
        retainInstance = true
    }

    var viewMode: Int
        get() = _viewMode
        set(value) {
            _viewMode = value
            // The setter leaves the button visibility unchanged. Before onViewCreated the grid is
            // null, so the value is only stored and is applied there.
            sendMenu?.setViewMode(_viewMode, _page)
        }

    companion object {
        val TAG = "ActionMenuSendFragment"

        const val ACTIVITY_ID = 3021

        @JvmStatic
        fun create(viewMode: Int, page: Int): ActionMenuSendFragment {
            val arguments = Bundle()
            arguments.putInt("viewMode", viewMode)
            arguments.putInt("page", page)
            val fragment = ActionMenuSendFragment()
            fragment.arguments = arguments
            return fragment
        }
    }
}
