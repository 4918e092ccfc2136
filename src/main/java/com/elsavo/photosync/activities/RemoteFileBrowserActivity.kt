/*
 * Hosts a remote file browser screen: it places a RemoteFileBrowserFragment in the content area,
 * wires the toolbar and footer views, and offers popup menus that change the selection, sync marks
 * and deletion of remote files. Menu items read counts from PhotoSyncApp to decide which entries
 * are enabled, and their click handlers call back into this activity or the fragment. Bulk
 * selection changes run on a worker thread and then post a redraw to the main thread. Deletion
 * goes through a confirmation dialog whose result is handled by a launcher registered in onCreate,
 * which tells the fragment what to delete. Back and home navigation move up through folders until
 * the root is reached.
 */
package com.elsavo.photosync.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.GestureDetector
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AnimationUtils
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.appcompat.widget.Toolbar

import com.elsavo.extensions.fixOrientation
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.startAlertDialogFor
import com.elsavo.menu.CustomClickCallbackInterface
import com.elsavo.menu.CustomMenuItem
import com.elsavo.menu.CustomMenuItemInterface
import com.elsavo.menu.CustomMenuPopup
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.adapters.RemoteFileRecyclerViewAdapter
import com.elsavo.photosync.data.PhotoSyncService
import com.elsavo.photosync.fragments.RemoteFileBrowserFragment
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.receiver.ReceiverManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.apache.log4j.Logger
import org.json.JSONArray
import org.json.JSONException

class RemoteFileBrowserActivity : PhotoSyncAppCompatActivity() {
    /**
     * Callback that onResume invokes before it asks the fragment to refresh after a transfer; at
     * most one handler is held at a time.
     */
    interface OnResumeHandler {
        fun onResumeCalled()
    }

    /**
     * Footer bar from the layout; onCreate looks up the title, description, import button and
     * title area inside it, so it must be set before those lookups run.
     */
    var footer: LinearLayoutCompat? = null
    private var importButton: ImageButton? = null
    private var overflowMenu: ImageButton? = null
    private var closeButton: ImageButton? = null
    var toolbarTitle: AppCompatTextView? = null
    var toolbarSubTitle: AppCompatTextView? = null
    var toolbarIcon: AppCompatImageView? = null
    private var bottomTitleArea: LinearLayoutCompat? = null
    private var toolbar: Toolbar? = null
    /**
     * Set in onCreate, either to the fragment the fragment manager restored or to a newly created
     * one; it stays null when the layout has no remotecontent container.
     */
    private var remoteFileBrowserFragment: RemoteFileBrowserFragment? = null
    /**
     * Read by the delete confirmation callback to choose between deleting the single selected
     * remote file and deleting every selected object; only the result code 11 branch resets it.
     */
    private var delete_singleitem = false
    /**
     * Checked for non-emptiness when the dialog returns result code 11, in which case the selected
     * remote file is deselected before this is cleared back to empty.
     */
    private var delete_singleitemid = ""
    var pathInfoTitle: AppCompatTextView? = null
    var pathInfoSelector: AppCompatImageView? = null
    /**
     * Launcher registered while the activity is being constructed, so it satisfies the rule that
     * registration happens before the activity starts; its callback does nothing with the result.
     */
    val startWaitingHUDContract: ActivityResultLauncher<Intent> =
        registerForActivityResult<Intent, ActivityResult>(
            ActivityResultContracts.StartActivityForResult(),
            ActivityResultCallback { result: ActivityResult -> })
    /**
     * Assigned in onCreate; calling deleteMessage before that point would throw because the
     * lateinit property is still uninitialized.
     */
    lateinit var deleteConfirmationResultContract: ActivityResultLauncher<Intent>
    private var onResumeHandler: OnResumeHandler? = null
    /**
     * Registered through ReceiverManager in onCreate and unregistered in onDestroy; any matching
     * broadcast opens the selection context menu.
     */
    private val _openContextMenuReceiver: BroadcastReceiver = ContextMenuReceiver()
    /**
     * True when the launching intent carried a "gallery" extra of any value, including an empty
     * string; it is passed to a new fragment as the "isGallery" argument.
     */
    private var isGallery = false

    fun redraw() {
        // Throws if no fragment was attached in onCreate, because the field is dereferenced with
        // !!.
        remoteFileBrowserFragment!!.redraw()
    }

    fun setOnResumeHandler(handler: OnResumeHandler?) {
        onResumeHandler = handler
    }

    /**
     * Only shows the range-selection hint text and its banner animation; the range itself is not
     * chosen here.
     */
    protected fun selectRange(rangeMessage: String) {
        (findViewById<View>(R.id.multiselectiontext) as TextView).text =
            rangeMessage
        multiSelectionAnimation()
    }

    /**
     * The banner is made visible so the animation can be attached with fillAfter, which keeps the
     * animation's end state, and the view is then set invisible again.
     */
    fun multiSelectionAnimation() {
        val ll = findViewById<View>(R.id.multiselectioninfo) as LinearLayout
        ll.visibility = View.VISIBLE
        val animation = AnimationUtils.loadAnimation(this, R.anim.multiselection)
        animation.interpolator = AccelerateDecelerateInterpolator()
        animation.fillAfter = true
        ll.animation = animation
        ll.visibility = View.INVISIBLE
    }

    /**
     * Skips the work when the selection count already equals the active album count. The adapter
     * call runs on a plain thread, and a main-looper Handler then ends the HUD and redraws,
     * because view updates must run on the main thread.
     */
    private fun selectAll() {
        if (PhotoSyncApp.getActiveAlbumCount() != PhotoSyncApp.getRemoteSelectionCount()) {
            startWaitingHUD()
            val context = this
            Thread(Runnable {
                remoteFileAdapter?.selectAll()
                val handler = Handler(Looper.getMainLooper())
                handler.post(Runnable {
                    endWaitingHUD()
                    context.redraw()
                })
            }).start()
        }
    }

    /**
     * Same worker-thread and main-thread pattern as selectAll, but does nothing when nothing is
     * selected.
     */
    private fun deselectAll() {
        if (PhotoSyncApp.getRemoteSelectionCount() != 0) {
            startWaitingHUD()
            val context = this
            Thread(Runnable {
                remoteFileAdapter?.deselectAll()
                val handler = Handler(Looper.getMainLooper())
                handler.post(Runnable {
                    endWaitingHUD()
                    context.redraw()
                })
            }).start()
        }
    }

    /**
     * Returns early only when an adapter exists and reports zero new items; if the adapter is
     * null, the thread still starts and the adapter call inside it is skipped by the safe call.
     */
    private fun markAllSynced() {
        val rfa = remoteFileAdapter
        if (rfa != null) {
            if (rfa.getNewCount() == 0) return
        }
        startWaitingHUD()
        val context = this
        Thread(Runnable {
            remoteFileAdapter?.markAllSynced()
            val handler = Handler(Looper.getMainLooper())
            handler.post(Runnable {
                endWaitingHUD()
                context.redraw()
            })
        }).start()
    }

    /**
     * Builds the selection popup anew on each call, so every item's enabled state reflects the
     * PhotoSyncApp counts at the moment the menu opens. It is reached from a long press on the
     * footer title, from the broadcast receiver and from "modify selection" in the overflow menu.
     */
    fun openContextMenu() {
        val context = this
        val builder = CustomMenuPopup.Builder(this, null)
        builder.triggerOnAnchorClick(false)
        val selectAll = CustomMenuItem(PhotoSyncApp.getMenuItemString(R.string.select_all))
        selectAll.setLayoutResource(
            R.layout.modify_selection_menuitem_light,
            R.layout.modify_selection_menuitem_dark
        )
        // The numeric ids set on the items are the values the click callback below matches in its
        // when branches, so an id here and its branch must change together.
        selectAll.setId(15200)
        // For example, with 40 remote files and 40 selected, "select all" is disabled; with 39
        // selected it is enabled.
        if (PhotoSyncApp.getRemoteFileCount() == PhotoSyncApp.getRemoteSelectionCount()) {
            selectAll.setEnabled(false)
        } else {
            selectAll.setEnabled(true)
        }
        val deselectAll = CustomMenuItem(PhotoSyncApp.getMenuItemString(R.string.deselect_all))
        deselectAll.setLayoutResource(
            R.layout.modify_selection_menuitem_light,
            R.layout.modify_selection_menuitem_dark
        )
        deselectAll.setId(15201)
        if (PhotoSyncApp.getRemoteSelectionCount() == 0) {
            deselectAll.setEnabled(false)
        } else {
            deselectAll.setEnabled(true)
        }
        val selectRange = CustomMenuItem(PhotoSyncApp.getMenuItemString(R.string.select_range))
        selectRange.setLayoutResource(
            R.layout.modify_selection_menuitem_light,
            R.layout.modify_selection_menuitem_dark
        )
        selectRange.setId(15202)
        val markSynced = CustomMenuItem(PhotoSyncApp.getMenuItemString(R.string.mark_all_synced))
        markSynced.setLayoutResource(
            R.layout.modify_selection_menuitem_light,
            R.layout.modify_selection_menuitem_dark
        )
        markSynced.setId(15203)
        // Disabled when PhotoSyncApp reports no new remote files, so there is nothing left to mark
        // as synced.
        if (PhotoSyncApp.getRemoteNewCount() == 0) {
            markSynced.setEnabled(false)
        } else {
            markSynced.setEnabled(true)
        }
        val markSelectedSynced =
            CustomMenuItem(PhotoSyncApp.getMenuItemString(R.string.mark_selected_synced))
        markSelectedSynced.setLayoutResource(
            R.layout.modify_selection_menuitem_light,
            R.layout.modify_selection_menuitem_dark
        )
        markSelectedSynced.setId(15204)
        if (PhotoSyncApp.getRemoteSelectionCount() == 0) {
            markSelectedSynced.setEnabled(false)
        } else {
            markSelectedSynced.setEnabled(true)
        }
        val markSelectedUnsynced =
            CustomMenuItem(PhotoSyncApp.getMenuItemString(R.string.mark_selected_unsynced))
        markSelectedUnsynced.setLayoutResource(
            R.layout.modify_selection_menuitem_light,
            R.layout.modify_selection_menuitem_dark
        )
        markSelectedUnsynced.setId(15205)
        if (PhotoSyncApp.getRemoteSelectionCount() == 0) {
            markSelectedUnsynced.setEnabled(false)
        } else {
            markSelectedUnsynced.setEnabled(true)
        }
        val deleteSelected = CustomMenuItem(PhotoSyncApp.getMenuItemString(R.string.delete_selected))
        deleteSelected.setLayoutResource(
            R.layout.modify_selection_menuitem_light,
            R.layout.modify_selection_menuitem_dark
        )
        deleteSelected.setId(15206)
        if (PhotoSyncApp.getRemoteSelectionCount() == 0) {
            deleteSelected.setEnabled(false)
        } else {
            deleteSelected.setEnabled(true)
        }
        // Items appear in the order they are added, each followed by a separator except the last
        // one.
        builder.addMenuItem(selectAll as CustomMenuItemInterface)
        builder.addGroupSeparator()
        builder.addMenuItem(deselectAll as CustomMenuItemInterface)
        builder.addGroupSeparator()
        builder.addMenuItem(selectRange as CustomMenuItemInterface)
        builder.addGroupSeparator()
        builder.addMenuItem(markSynced as CustomMenuItemInterface)
        builder.addGroupSeparator()
        builder.addMenuItem(markSelectedSynced as CustomMenuItemInterface)
        builder.addGroupSeparator()
        builder.addMenuItem(markSelectedUnsynced as CustomMenuItemInterface)
        builder.addGroupSeparator()
        builder.addMenuItem(deleteSelected as CustomMenuItemInterface)
        // The minimum width is given in dp and converted to pixels by PhotoSyncApp.px, while the
        // height comes from a dimension resource.
        builder.setMinWidth(PhotoSyncApp.px(320))
        builder.setHeight(PhotoSyncApp.getIntegerDimen(R.dimen.modify_selection_menu_height))
        builder.setOnClick(object : CustomClickCallbackInterface {
            override fun call(view: View, id: Int) {
                // Each branch checks view.isEnabled again, so a tap on a disabled row has no
                // effect even if the popup still passes it to this callback.
                when (id) {
                    15200 -> {
                        if (view.isEnabled) {
                            // The click also checks the active album count against the selection
                            // count, the same test selectAll performs before it does any work.
                            if (PhotoSyncApp.getActiveAlbumCount() != PhotoSyncApp.getRemoteSelectionCount()) {
                                defaultScope.launch {
                                    context.selectAll()
                                }
                            }
                        }
                    }

                    15201 -> {
                        if (view.isEnabled) {
                            if (PhotoSyncApp.getRemoteSelectionCount() != 0) {
                                defaultScope.launch {
                                    context.deselectAll()
                                }
                            }
                        }
                    }

                    15202 -> {
                        if (view.isEnabled) {
                            val rangeMessage =
                                context.resources.getString(R.string.select_range_description)
                            context.selectRange(rangeMessage)
                        }
                    }

                    15203 -> {
                        if (view.isEnabled) {
                            if (remoteFileAdapter != null) {
                                // This return leaves only the call method, so no coroutine is
                                // launched when the adapter reports zero new items.
                                if (remoteFileAdapter!!.getNewCount() == 0) return
                            }
                            defaultScope.launch {
                                context.markAllSynced()
                            }
                        }
                    }

                    15204 -> {
                        if (view.isEnabled) {
                            if (PhotoSyncApp.getRemoteSelectionCount() != 0) {
                                defaultScope.launch {
                                    // The adapter change runs inside defaultScope, and only the
                                    // redraw is switched to the main dispatcher, because it
                                    // touches views.
                                    remoteFileAdapter?.markSelectedSynced()
                                    withContext(Dispatchers.Main) {
                                        context.redraw()
                                    }
                                }
                            }
                        }
                    }

                    15205 -> {
                        if (view.isEnabled) {
                            if (PhotoSyncApp.getRemoteSelectionCount() != 0) {
                                defaultScope.launch {
                                    remoteFileAdapter?.markSelectedUnsynced()
                                    withContext(Dispatchers.Main) {
                                        context.redraw()
                                    }
                                }
                            }
                        }
                    }

                    15206 -> {
                        if (view.isEnabled) {
                            // Deletion is not started here; deleteMessage only opens a
                            // confirmation dialog, and the delete happens in
                            // deleteConfirmationResultContract's callback.
                            deleteMessage()
                        }
                    }
                }
            }
        })
        builder.build().show()
    }

    /**
     * The bundle keys "ttitle", "tmessage", "tpositive", "tnegative" and "dialogtype" are handed
     * to the dialog activity launched by startAlertDialogFor through the delete launcher.
     */
    protected fun deleteMessage() {
        val bundle = Bundle()
        bundle.putString("ttitle", R.string.delete_media_files.resourceTranslation())

        // The plural form is chosen from the selection count, and the same count is then formatted
        // into the text; for 3 selected files the resource's plural form for 3 is used with 3
        // inserted.
        val string = resources.getQuantityString(
            R.plurals.delete_remote_media_files_message,
            PhotoSyncApp.getRemoteSelectionCount()
        )
        val message = String.format(string, PhotoSyncApp.getRemoteSelectionCount())
        bundle.putString("tmessage", message)

        bundle.putString("tpositive", R.string.yes.resourceTranslation())
        bundle.putString("tnegative", R.string.cancel.resourceTranslation())
        bundle.putInt("dialogtype", 0)
        startAlertDialogFor(deleteConfirmationResultContract, bundle)
    }

    // --------------------------------------------------------------------------------------------
    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate and setContentView so that the inflated views
        // pick up its attributes.
        setTheme(PhotoSyncApp.getThemeStyle(0))
        super.onCreate(savedInstanceState)
        setContentView(R.layout.remote_file_browser)
        val openContextMenuFilter = IntentFilter("com.elsavo.photosync.openremotecontextmneu-broadcast")
        // Guards against registering the same receiver object twice through ReceiverManager.
        if (!ReceiverManager.isReceiverRegistered(_openContextMenuReceiver)) {
            ReceiverManager.registerReceiver(_openContextMenuReceiver, openContextMenuFilter)
        }

        toolbar = findViewById(R.id.photosync_toolbar) as Toolbar
        setSupportActionBar(toolbar)
        footer = findViewById(R.id.remote_footer) as LinearLayoutCompat
        val actionBar = supportActionBar
        // Throws if no action bar was installed; setSupportActionBar on the line above supplies it
        // from the toolbar.
        actionBar!!.setDisplayHomeAsUpEnabled(true)
        actionBar!!.setHomeButtonEnabled(true)

        // Navigation bar colouring is applied only on API 27 and above. In the light theme, the
        // light navigation bar flag is also set so the system draws dark icons on the light bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            if (PhotoSyncApp.getThemeValue() == PhotoSyncApp.THEME_DARK) {
                val navBarColor = getResources().getColor(R.color.TBPrimaryColorDark)
                window.navigationBarColor = navBarColor
            } else {
                val navBarColor = getResources().getColor(R.color.TBPrimaryColorLight)
                window.navigationBarColor = navBarColor
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                window.decorView.rootView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            }
        }

        toolbarTitle =
            footer!!.findViewById(R.id.toolbar_additionalinfo) as AppCompatTextView
        toolbarSubTitle =
            footer!!.findViewById(R.id.toolbar_description) as AppCompatTextView
        importButton = footer!!.findViewById(R.id.import_button) as ImageButton
        bottomTitleArea = footer!!.findViewById(R.id.title_layout) as LinearLayoutCompat

        // A long press anywhere in the footer title area opens the selection context menu.
        val gestureDetector = GestureDetector(PhotoSyncApp.getAppContext(), object : GestureDetector.SimpleOnGestureListener() {
            override fun onLongPress(e: MotionEvent) {
                openContextMenu()
            }
        })

        // The callback is always enabled, so system back never falls through to the default
        // finish; it only navigates folders, as onBackPressedCallback describes.
        onBackPressedDispatcher.addCallback(onBackPressedCallback)

        // Every touch goes to the gesture detector and the listener returns true, so the title
        // area consumes all touch events itself.
        bottomTitleArea?.setOnTouchListener { v, event ->
            gestureDetector.onTouchEvent(event)
            true
        }
        if (PhotoSyncApp.getThemeValue() == PhotoSyncApp.THEME_DARK) {
            importButton!!.setImageResource(R.drawable.toolbar_icon_button_import_dark)
        } else {
            importButton!!.setImageResource(R.drawable.toolbar_icon_button_import_light)
        }
        toolbarIcon = toolbar!!.findViewById(R.id.icon) as AppCompatImageView

        closeButton = toolbar!!.findViewById(R.id.close_button) as ImageButton
        if (PhotoSyncApp.getThemeValue() == PhotoSyncApp.THEME_DARK) {
            closeButton!!.setImageResource(R.drawable.toolbar_icon_close_dark)
        } else {
            closeButton!!.setImageResource(R.drawable.toolbar_icon_close_light)
        }
        overflowMenu = toolbar!!.findViewById(R.id.overflow_menu) as ImageButton
        overflowMenu!!.imageTintList =
            PhotoSyncApp.buttonImageColorStateList(R.color.TBToolbarIconColorLight, R.color.TBToolbarIconColorDark)
        pathInfoTitle = toolbar!!.findViewById(R.id.title) as AppCompatTextView
        pathInfoSelector = toolbar!!.findViewById(R.id.selector) as AppCompatImageView
        val parent = intent.getStringExtra("gallery")
        isGallery = parent != null
        // After a configuration change, the fragment manager has already restored the fragment
        // into remotecontent. It is reused so that a second fragment is not added on top; only
        // when none exists is a new one created via browserFragment and added with its isGallery
        // argument.
        if (findViewById<View?>(R.id.remotecontent) != null) {
            val restoredFragment = supportFragmentManager
                .findFragmentById(R.id.remotecontent) as? RemoteFileBrowserFragment
            if (restoredFragment != null) remoteFileBrowserFragment = restoredFragment
            // browserFragment creates a new instance on each access, so it is read only once here.
            val firstFragment = if (restoredFragment == null) browserFragment else null
            if (firstFragment != null) {
                remoteFileBrowserFragment = firstFragment
                val args = Bundle()
                args.putBoolean("isGallery", isGallery)
                firstFragment.setArguments(args)
                supportFragmentManager.beginTransaction().add(R.id.remotecontent, firstFragment).commit()
            }
        }
        val context = this
        // This launcher must be registered during onCreate, before the activity starts, as the
        // activity result API requires; deleteMessage relies on it being assigned.
        deleteConfirmationResultContract = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->
            when (result.resultCode) {
                // Result code 10 marks PhotoSyncApp as sending and then deletes either the one
                // selected remote file or every selected object, depending on delete_singleitem.
                // The fragment is looked up fresh from the fragment manager rather than taken from
                // the field.
                10 -> {
                    PhotoSyncApp.setSending(true)
                    if (delete_singleitem) {
                        val remoteFileBrowserFragment = context.supportFragmentManager
                            .findFragmentById(R.id.remotecontent) as RemoteFileBrowserFragment?
                        if (remoteFileBrowserFragment != null) {
                            remoteFileBrowserFragment.deleteObject(PhotoSyncApp.getSelectedRemoteFile())
                        }
                    } else {
                        val remoteFileBrowserFragment = context.supportFragmentManager
                            .findFragmentById(R.id.remotecontent) as RemoteFileBrowserFragment?
                        remoteFileBrowserFragment?.deleteSelectedObjects()
                    }
                }

                // Result code 11 clears the single-item deletion state; if a single item had been
                // recorded and a selected file exists, that file is also deselected.
                11 -> {
                    val selectedFile = PhotoSyncApp.getSelectedRemoteFile()
                    if (selectedFile != null) {
                        if (delete_singleitemid.isNotEmpty()) {
                            PhotoSyncApp.setRemoteSelected(selectedFile, false)
                        }
                    }
                    delete_singleitem = false
                    delete_singleitemid = ""
                }
            }

        }
        this.fixOrientation()
    }

    // --------------------------------------------------------------------------------------------
    fun importButtonClick(v: View) {
        try {
            val location = IntArray(2)
            v.getLocationOnScreen(location)

            // yyy is the button's bottom edge on screen, and xxx is the distance from the screen's
            // right edge to the button's centre. For example, a 120 px wide button at x 900 on a
            // 1080 px screen gives 1080 - 900 - 60 = 120, and at y 2000 with height 140 it gives
            // yyy = 2140.
            val yyy = location[1] + v.height
            val displayMetrics = resources.displayMetrics
            val xxx = displayMetrics.widthPixels - location[0] - v.width / 2
            PhotoSyncApp.setSyncButtonSizes(yyy, xxx)

            val remoteFileBrowserFragment = supportFragmentManager
                .findFragmentById(R.id.remotecontent) as RemoteFileBrowserFragment?
            if (remoteFileBrowserFragment != null) {
                remoteFileBrowserFragment.showActionMenu()
            }
        } catch (e: NullPointerException) {
            val log = Logger.getLogger(TAG)
            log.error(PhotoSyncApp.getLogInfo() + "import button clicked" + PhotoSyncApp.getExceptionMessage(e, ": "))
        }
    }

    /**
     * Returns null until onCreate has assigned remoteFileBrowserFragment, so callers use safe
     * calls or null checks.
     */
    val remoteFileAdapter: RemoteFileRecyclerViewAdapter?
        get() {
            if (remoteFileBrowserFragment != null) {
                return remoteFileBrowserFragment!!.remoteFileAdapter
            }
            return null
        }
    /**
     * Initialised during construction, before onCreate adds it to the dispatcher. Nothing happens
     * until the fragment has an adapter; then back at the root cancels the fragment's work without
     * finishing the activity, and back elsewhere opens the parent folder.
     */
    val onBackPressedCallback: OnBackPressedCallback =
        object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val fragment = supportFragmentManager
                    .findFragmentById(R.id.remotecontent) as RemoteFileBrowserFragment?
                if (fragment != null) {
                    if (fragment.remoteFileAdapter != null) {
                        if (fragment.isRootDirectory()) {
                            remoteFileBrowserFragment?.cancel()
                        } else {
                            remoteFileBrowserFragment?.openParentFolder()
                        }
                    }
                }
            }
        }

    /**
     * These getters return the views looked up in onCreate and return null before it has run.
     */
    fun getToolbar(): Toolbar? {
        return toolbar
    }

    fun getToolbarTitle(): TextView? {
        return this.toolbarTitle as TextView?
    }

    fun getToolbarSubTitle(): TextView? {
        return this.toolbarSubTitle as TextView?
    }

    fun getToolbarIcon(): ImageView? {
        return this.toolbarIcon as ImageView?
    }

    fun getImportButton(): ImageButton? {
        return importButton
    }

    fun getCloseButton(): ImageButton? {
        return closeButton
    }

    fun getOverflowMenu(): ImageButton? {
        return overflowMenu
    }

    fun getPathInfoTitle(): TextView? {
        return pathInfoTitle as TextView?
    }

    fun getPathInfoSelector(): ImageView? {
        return pathInfoSelector as ImageView?
    }

    /**
     * The overflow popup is anchored to parent. "Parent folder" is disabled at the root, and
     * "modify selection" is enabled only when the adapter holds objects; if the fragment or
     * adapter is missing, those items keep their default enabled state.
     */
    fun showPopupMenu(parent: View?) {
        val builder = CustomMenuPopup.Builder(this, parent)
        builder.triggerOnAnchorClick(false)
        val parentFolder = CustomMenuItem(PhotoSyncApp.getMenuItemString(R.string.parent_folder))
        parentFolder.setId(10009)
        val fragment = supportFragmentManager.findFragmentById(
            R.id.remotecontent
        ) as RemoteFileBrowserFragment?
        if (fragment != null) {
            if (fragment.isRootDirectory()) {
                parentFolder.setEnabled(false)
            } else {
                parentFolder.setEnabled(true)
            }
        }

        val deleteSelected = CustomMenuItem(PhotoSyncApp.getMenuItemString(R.string.delete_selected))
        deleteSelected.setId(10001)
        if (PhotoSyncApp.getRemoteSelectionCount() > 0) {
            deleteSelected.setEnabled(true)
        } else {
            deleteSelected.setEnabled(false)
        }

        val modifySelection = CustomMenuItem(PhotoSyncApp.getMenuItemString(R.string.modify_selection))
        modifySelection.setId(10004)
        val rfa = remoteFileAdapter
        if (rfa != null) {
            if (rfa.getObjectCount() > 0) {
                modifySelection.setEnabled(true)
            } else {
                modifySelection.setEnabled(false)
            }
        }

        val reload = CustomMenuItem(PhotoSyncApp.getMenuItemString(R.string.reload))
        reload.setId(10011)
        // The items appear in the order modify selection, delete selected, a separator, parent
        // folder, then reload; the ids set above select the branches in the click callback.
        builder.addMenuItem(modifySelection)
            .addMenuItem(deleteSelected)
        builder.addGroupSeparator()
            .addMenuItem(parentFolder)
        builder.addMenuItem(reload)
        builder.setOnClick(object : CustomClickCallbackInterface {
            override fun call(view: View, id: Int) {
                when (id) {
                    10009 -> {
                        val remoteFileBrowserFragment = supportFragmentManager.findFragmentById(
                            R.id.remotecontent
                        ) as RemoteFileBrowserFragment?
                        remoteFileBrowserFragment?.openParentFolder()
                    }

                    // "Modify selection" opens the selection context menu built by
                    // openContextMenu.
                    10004 -> openContextMenu()
                    10001 -> deleteMessage()
                    10011 -> {
                        val remoteFileBrowserFragment1 = supportFragmentManager.findFragmentById(
                            R.id.remotecontent
                        ) as RemoteFileBrowserFragment?
                        if (remoteFileBrowserFragment1 != null) {
                            remoteFileBrowserFragment1.refresh()
                        }
                    }
                }
            }
        })
        builder.build().show()
    }

    /**
     * The fragment's work is cancelled first. Unregistering the receiver swallows any exception,
     * so the teardown still reaches super.onDestroy.
     */
    protected override fun onDestroy() {
        if (remoteFileBrowserFragment != null) {
            remoteFileBrowserFragment!!.cancel()
        }
        try {
            ReceiverManager.unregisterReceiver(_openContextMenuReceiver)
        } catch (ex: Exception) {
        }
        super.onDestroy()
    }

    protected override fun onResume() {
        super.onResume()
        // The registered resume handler runs before the fragment refreshes after a transfer.
        if (onResumeHandler != null) {
            onResumeHandler!!.onResumeCalled()
        }
        val remoteFileBrowserFragment = supportFragmentManager.findFragmentById(
            R.id.remotecontent
        ) as RemoteFileBrowserFragment?
        if (remoteFileBrowserFragment != null) {
            remoteFileBrowserFragment.refreshAfterTransfer()
        }
        this.fixOrientation()
    }

    /**
     * Values 0 to 4 insert the matching filter label into the current_filter_value template, for
     * example 3 gives the videos label. Any other value returns the plain filter label without
     * formatting.
     */
    protected fun getFilterName(filterValue: Int): String {
        when (filterValue) {
            0 -> return String.format(
                PhotoSyncApp.getMenuItemString(R.string.current_filter_value),
                resources.getString(R.string.filter_all)
            )

            1 -> return String.format(
                PhotoSyncApp.getMenuItemString(R.string.current_filter_value),
                resources.getString(R.string.filter_photos)
            )

            2 -> return String.format(
                PhotoSyncApp.getMenuItemString(R.string.current_filter_value),
                resources.getString(R.string.filter_raw)
            )

            3 -> return String.format(
                PhotoSyncApp.getMenuItemString(R.string.current_filter_value),
                resources.getString(R.string.filter_videos)
            )

            4 -> return String.format(
                PhotoSyncApp.getMenuItemString(R.string.current_filter_value),
                resources.getString(R.string.filter_jpg)
            )
        }
        return PhotoSyncApp.getMenuItemString(R.string.filter)
    }

    protected override fun onPause() {
        super.onPause()
    }

    fun startWaitingHUD() {
    }

    fun endWaitingHUD() {
    }

    /**
     * A new object is created on each access from the class name held in the active service's
     * remotePathLoader. The result is null when there is no active configuration or the created
     * object is not a RemoteFileBrowserFragment, and the cast of the service target throws if it
     * is not a PhotoSyncService.
     */
    val browserFragment: RemoteFileBrowserFragment?
        get() {
            val currentServiceConfiguration = PhotoSyncApp.getActiveServiceConfiguration()
            if (currentServiceConfiguration != null) {
                val pathLoaderClassName: String =
                    (currentServiceConfiguration.service.target as PhotoSyncService).remotePathLoader
                val fragment = PhotoSyncApp.createObject(pathLoaderClassName)
                if (fragment is RemoteFileBrowserFragment) {
                    return fragment
                }
            }
            return null
        }

    /**
     * Parses the active configuration's remotePathHistory JSON array into RemoteFile entries in
     * array order. With no active configuration the list is empty, and if any entry fails to
     * parse, the partly filled list is dropped and an empty one is returned.
     */
    fun getDirHistory(): ArrayList<RemoteFile> {
        val dirhistory = ArrayList<RemoteFile>()
        try {
            val list = ArrayList<RemoteFile>()

            val csc = PhotoSyncApp.getActiveServiceConfiguration()
            if (csc != null) {
                val historyString = csc.remotePathHistory
                val jsonArray = JSONArray(historyString)
                val count = jsonArray.length()
                for (i in 0 until count) {
                    val jo = jsonArray.getJSONObject(i)
                    val rf = RemoteFile(jo)
                    list.add(rf)
                }
            }

            return list
        } catch (je: JSONException) {
            /* don't care */
        }
        return dirhistory
    }

    override fun finish() {
        super.finish()
    }

    /**
     * Unlike system back, the home button at the root also sets RESULT_CANCELED and finishes the
     * activity; below the root it opens the parent folder. It always returns true, even when no
     * fragment or adapter exists.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                val fragment = supportFragmentManager
                    .findFragmentById(R.id.remotecontent) as RemoteFileBrowserFragment?
                if (fragment != null) {
                    if (fragment.remoteFileAdapter != null) {
                        if (fragment.isRootDirectory()) {
                            remoteFileBrowserFragment?.cancel()
                            setResult(RESULT_CANCELED)
                            finish()
                        } else {
                            remoteFileBrowserFragment?.openParentFolder()
                        }
                    }
                }
                return true
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * The intent's contents are ignored; receiving any broadcast that matches the filter opens the
     * selection context menu.
     */
    private inner class ContextMenuReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            openContextMenu()
        }
    }

    companion object {
        /**
         * Logger name used when the import button click logs a NullPointerException.
         */
        private const val TAG = "RemoteFileBrowserActivity"
    }
}
