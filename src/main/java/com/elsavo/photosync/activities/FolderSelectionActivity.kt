/*
 * Lets the user browse the albums and folders of the current send target and return one of them to
 * the caller as the destination. `history` is a stack of `DirEntry` records whose last entry is
 * the folder on screen. `loadFolder` asks `PhotoSyncRESTClient` for that folder's contents, and
 * its listener hands the list to `redrawWithAlbums`, which refreshes the adapter, the status text
 * and the button states. Taps on the list either mark an album active or push a folder and reload.
 * Creating a folder or album goes through a dialog activity whose result calls `createFolder` or
 * `createAlbum`, and these reload the current folder.
 */
package com.elsavo.photosync.activities

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.transition.TransitionInflater
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.elsavo.extensions.fixOrientation
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.startTabletAwareActivity
import com.elsavo.extensions.styleSystemBars
import com.elsavo.menu.CustomClickCallbackInterface
import com.elsavo.menu.CustomMenuItem
import com.elsavo.menu.CustomMenuPopup
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.SimpleItemClickSupport
import com.elsavo.photosync.adapters.FolderSelectionAdapter
import com.elsavo.photosync.data.PhotoSyncService
import com.elsavo.photosync.media.Screenshot
import com.elsavo.photosync.services.ComputerFolder
import com.elsavo.photosync.services.DeviceAlbum
import com.elsavo.photosync.services.IOSAlbum
import com.elsavo.photosync.services.PhotoSyncRESTClient
import com.elsavo.photosync.services.PhotoSyncRESTClientCreateAlbumListener
import com.elsavo.photosync.services.PhotoSyncRESTClientGetAlbumsListener
import com.elsavo.photosync.services.computer.ComputerSendProvider
import com.elsavo.photosync.services.ios.IOSSendProvider
import com.elsavo.photosync.settings.fragments.FolderAddFragment
import com.elsavo.photosync.widgets.DirEntry
import com.elsavo.photosync.widgets.FolderListItemDecoration
import java.util.Locale
import java.util.Observable
import java.util.Observer
import kotlinx.coroutines.launch
import org.json.JSONArray

/**
 * Acts as its own click listener for the folder list, so every row tap arrives in `onItemClicked`.
 * The `Observer` callback does nothing.
 */
class FolderSelectionActivity : PhotoSyncAppCompatActivity(), Observer,
    SimpleItemClickSupport.OnItemClickListener {


    /**
     * Shows the number of entries returned by the last load, as set in `redrawWithAlbums`.
     */
    private var statusText: AppCompatTextView? = null

    private var overflowMenu: ImageButton? = null
    private var parentFolder: ImageButton? = null
    private var pathInfoTitle: TextView? = null
    private var pathInfoSelector: ImageView? = null
    private var folderlist: RecyclerView? = null
    private var bottomToolbar: LinearLayoutCompat? = null
    private var swipeLayout: SwipeRefreshLayout? = null

    private var selectButton: AppCompatButton? = null
    private var addButton: AppCompatImageButton? = null
    private var reloadButton: AppCompatImageButton? = null
    /**
     * A local placeholder for a folder that is to be created on send rather than on the server.
     * `redrawWithAlbums` shows it as the first row, makes it active, and then clears it, so it
     * lasts for a single redraw.
     */
    private var newFolder: DeviceAlbum? = null
    /**
     * Taken from the launching intent's "method" extra. The non-Photokit branches of `loadFolder`
     * unwrap it with `!!`, so those targets need the extra or the load throws.
     */
    private var method : String? = null
    /**
     * Set from the mode string of each non-Photokit album response. The value "photos" turns on
     * nested folder navigation, album creation and path-style target ids. It stays empty until the
     * first such response arrives.
     */
    private var mode: String = ""

    /**
     * Set to true after every redraw. The next history-popup callback only clears it and does not
     * switch history entries.
     */
    private var suppressReload = false

    /**
     * Registered as a field initializer, so registration happens during construction, before the
     * activity starts, as the result API requires. A RESULT_OK reply that carries a name always
     * becomes a folder.
     */
    var addNewFolderResultContract: ActivityResultLauncher<Intent> =
        registerForActivityResult(StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode == RESULT_OK) {
                result.data?.getStringExtra("result-foldername")?.apply {
                    createFolder(this)
                }
            }
        }

    /**
     * Launcher whose results are ignored.
     */
    var emptyResultContract: ActivityResultLauncher<Intent> =
        registerForActivityResult(StartActivityForResult()) { result: ActivityResult -> }

    /**
     * Result of the album-or-folder dialog. The dialog's switch decides the kind: on means folder,
     * off means album.
     */
    var addNewAlbumOrFolderResultContract: ActivityResultLauncher<Intent> =
        registerForActivityResult(StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode == RESULT_OK) {
                result.data?.getStringExtra("result-foldername")?.apply {
                    // A missing switch extra counts as false, so the reply is treated as an album.
                    val isFolder = result.data?.getBooleanExtra("result-switch", false) ?: false

                    // An empty name is dropped here, so neither create call runs.
                    if (this.isEmpty()) {
                        return@registerForActivityResult
                    }

                    if (isFolder) {
                        createFolder(this)
                        return@registerForActivityResult
                    }
                    createAlbum(this)
                }
            }
        }

    /**
     * Navigation stack. Index 0 is always the root entry ("/", ""), added in onCreate. The pop
     * operations keep at least one entry, so `history[history.size - 1]` and `last()` have an
     * entry to read.
     */
    private var history = ArrayList<DirEntry>()

    val toolbarIcon: ImageView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme has to be set before `super.onCreate` and before the layout is inflated, or it
        // does not apply to the inflated views.
        if (PhotoSyncApp.isTablet()) {
            setTheme(PhotoSyncApp.getThemeStyle(16))
        } else {
            setTheme(PhotoSyncApp.getThemeStyle(2))
        }
        super.onCreate(savedInstanceState)

        setContentView(R.layout.folderselection)

        if (!PhotoSyncApp.isTablet()) {
            // Slide the window in from the bottom
            val w = window
            // On phones the window slides up from the bottom. Exit and reenter transitions are set
            // to null, so only the entry animates.
            val slide = TransitionInflater.from(this)
                .inflateTransition(R.transition.slide_in_from_bottom)
            // Excluding the system bar backgrounds keeps them from sliding along with the content.
            slide.excludeTarget(android.R.id.statusBarBackground, true)
            slide.excludeTarget(android.R.id.navigationBarBackground, true)
            w.enterTransition = slide
            w.exitTransition = null
            w.reenterTransition = null
            w.setAllowEnterTransitionOverlap(true)
            w.setAllowReturnTransitionOverlap(true)
            // Show the stored screenshot as the window background
            window.setBackgroundDrawable(BitmapDrawable(resources, Screenshot.image))

            if (PhotoSyncApp.getThemeValue() == PhotoSyncApp.THEME_DARK) {
                this.styleSystemBars(false, false)
            } else {
                this.styleSystemBars(false, true)
            }

            // Defer the entering slide until the decor view is about to be drawn
            supportPostponeEnterTransition()
            // Together with the postpone call above, this starts the slide only once the decor
            // view has been laid out and is about to draw its first frame.
            val decor: View = window.decorView
            decor.getViewTreeObserver().addOnPreDrawListener(
                object : ViewTreeObserver.OnPreDrawListener {
                    override fun onPreDraw(): Boolean {
                        // The listener removes itself first, so the transition is started once and
                        // later frames are not affected.
                        decor.getViewTreeObserver().removeOnPreDrawListener(this)
                        supportStartPostponedEnterTransition()
                        return true
                    }
                }
            )
        }

        val contentArea: CardView? = findViewById(R.id.contentArea)
        val container: LinearLayoutCompat = findViewById(R.id.container)
        // Tablets also tint the card around the content. Both branches give the container the same
        // background.
        if (PhotoSyncApp.isTablet()) {
            contentArea?.setCardBackgroundColor(
                ResourcesCompat.getColor(
                    resources,
                    PhotoSyncApp.getResourceForTheme(
                        R.color.TBSettingsWindowBackgroundColorLight, R.color.TBSettingsWindowBackgroundColorDark
                    ), null
                )
            )
            container.setBackgroundResource(PhotoSyncApp.getResourceForTheme(
                R.color.TBSettingsWindowBackgroundColorLight, R.color.TBSettingsWindowBackgroundColorDark
            ))
        } else {
            container.setBackgroundResource(PhotoSyncApp.getResourceForTheme(
                R.color.TBSettingsWindowBackgroundColorLight, R.color.TBSettingsWindowBackgroundColorDark
            ))
        }

        val photosyncToolbar = findViewById<Toolbar>(R.id.photosync_toolbar)
        setSupportActionBar(photosyncToolbar)
        supportActionBar?.setDisplayShowCustomEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        folderlist = findViewById<View>(R.id.folderlist) as? RecyclerView
        bottomToolbar = findViewById<View>(R.id.toolbar_bottom_layout) as? LinearLayoutCompat
        swipeLayout = findViewById(R.id.swipeRefreshLayout)
        swipeLayout?.setColorSchemeResources(PhotoSyncApp.getResourceForTheme(
            R.color.TBPrimaryDarkColorLight, R.color.TBPrimaryDarkColorDark
        ))
        // Pull-to-refresh reloads the folder on top of the history stack.
        swipeLayout?.setOnRefreshListener {
            loadFolder(history[history.size - 1].path)
        }

        // Inflated without a parent and used as the action bar's custom view. It becomes the
        // Select button.
        val topButton: View = layoutInflater.inflate(R.layout.preference_top_toolbar_button, null)

        selectButton = topButton as AppCompatButton
        selectButton?.setText(R.string.select.resourceTranslation())
        selectButton?.setBackgroundResource(
            PhotoSyncApp.getResourceForTheme(
                R.drawable.preference_top_toolbar_button_background_light,
                R.drawable.preference_top_toolbar_button_background_dark
            )
        )
        selectButton?.setTextColor(
            ResourcesCompat.getColorStateList(resources, PhotoSyncApp.getResourceForTheme(
                R.color.preference_top_toolbar_button_text_color_light,
                R.color.preference_top_toolbar_button_text_color_dark
            ), null)
        )
        // Turns the active adapter item into "targetAlbumId" and "targetAlbumName" result extras
        // and closes the activity. The button is disabled while no item is active (see
        // `setSelectButtonStatus`).
        selectButton?.setOnClickListener {
                val adapter = (folderlist?.adapter as FolderSelectionAdapter?) ?: return@setOnClickListener

                val selectedAlbum = adapter.getActiveFolder()
                var targetAlbumId: String?
                var targetAlbumName: String?
                if (selectedAlbum != null) {
                    // The check is on the exact runtime class, so a subclass of `ComputerFolder`
                    // or `IOSAlbum` falls through to the "new" branch.
                    if (selectedAlbum.javaClass == ComputerFolder::class.java) {
                        // Inside a photos-mode subfolder the id is the full comma-joined path from
                        // `getTargetFolderPath`. At the root it is just the uuid.
                        if (mode == "photos" && history.size > 1) {
                            targetAlbumId = getTargetFolderPath(selectedAlbum)
                            targetAlbumName = (selectedAlbum as ComputerFolder).title
                        } else {
                            targetAlbumId = (selectedAlbum as ComputerFolder).uuid
                            targetAlbumName = selectedAlbum.title
                        }
                    } else if (selectedAlbum.javaClass == IOSAlbum::class.java) {
                        // An `IOSAlbum` with a non-empty `newFolder` is the placeholder made by
                        // `createFolder`. It is returned as id "new" with the typed name, so the
                        // folder is created on send.
                        if (selectedAlbum.newFolder.isNullOrEmpty()) {
                            targetAlbumId = (selectedAlbum as IOSAlbum).id
                            targetAlbumName = selectedAlbum.name
                        } else {
                            targetAlbumId = "new"
                            targetAlbumName = selectedAlbum.newFolder
                        }
                    } else {
                        // Any other item type is also returned as "new", named by its `newFolder`.
                        targetAlbumId = "new"
                        targetAlbumName = selectedAlbum.newFolder
                    }
                } else {
                    targetAlbumId = null
                    targetAlbumName = null
                }

                val resultIntent = Intent()
                // Null values are left out of the intent, so the caller sees a missing extra
                // rather than a null one. The result is RESULT_OK in every case.
                if (targetAlbumId != null) {
                    resultIntent.putExtra("targetAlbumId", targetAlbumId)
                }
                if (targetAlbumName != null) {
                    resultIntent.putExtra("targetAlbumName", targetAlbumName)
                }
                setResult(RESULT_OK, resultIntent)
                finish()

        }

        // Places the Select button at the right end of the toolbar, vertically centred, 12 dp from
        // the edge.
        val params = ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END or Gravity.CENTER_VERTICAL)
        params.setMargins(0, 0, PhotoSyncApp.px(12), 0)
        supportActionBar?.setCustomView(selectButton, params)

        // The root entry has an empty path. `loadFolder` uses an empty path to choose the root
        // request, and the path builders skip it.
        history.add(DirEntry("/", ""))

        this.newFolder = null

        this.method = intent.getStringExtra("method")

        addButton = findViewById(R.id.add_button)
        addButton?.drawable?.let { drawable ->
            DrawableCompat.setTintList(drawable, PhotoSyncApp.buttonImageColorStateList(
                R.color.TBImageButtonColorLight, R.color.TBImageButtonColorDark
            ))
        }
        // Chooses the dialog by target type. Photokit targets, and IOS targets that are not
        // Android devices, get the album-or-folder dialog. IOS targets reporting "android" get the
        // folder-only dialog. Other providers get the album-or-folder dialog in photos mode only,
        // and a tap does nothing otherwise.
        addButton?.setOnClickListener {
            val targetSystem = PhotoSyncApp.getSendProvider()
            if (targetSystem != null) {
                if (targetSystem.isPhotokit) {
                    addNewAlbumOrFolderDialog()
                } else if (targetSystem is IOSSendProvider) {
                    // Compared with ROOT-locale lowercasing, so the match does not depend on the
                    // device's language.
                    if (targetSystem.targetSystem.lowercase(Locale.ROOT) == "android") {
                        addNewFolderDialog()
                    } else {
                        addNewAlbumOrFolderDialog()
                    }
                } else {
                    if (mode == "photos") {
                        addNewAlbumOrFolderDialog()
                    }
                }
            }
        }

        reloadButton = findViewById(R.id.reload_button)
        reloadButton?.drawable?.let { drawable ->
            DrawableCompat.setTintList(drawable, PhotoSyncApp.buttonImageColorStateList(
                R.color.TBImageButtonColorLight, R.color.TBImageButtonColorDark
            ))
        }
        reloadButton?.setOnClickListener {
            loadFolder(history[history.size - 1].path)
        }

        statusText = findViewById(R.id.status_text)

        val context: Context = this

        parentFolder = ImageButton(context)

        // Photokit and IOS targets are titled as album choices, others as folder choices.
        // `loadFolder` changes the title to albums later if the server reports photos mode.
        val photoSyncApp = PhotoSyncApp.getSendProvider()
        if (photoSyncApp!= null) {
            if (photoSyncApp.isPhotokit) {
                supportActionBar?.setTitle(R.string.select_album)
            } else if (photoSyncApp is IOSSendProvider) {
                supportActionBar?.setTitle(R.string.select_album)
            } else {
                supportActionBar?.setTitle(R.string.select_folder)
            }
        }

        // Routes row taps to `onItemClicked`.
        folderlist?.let {
            SimpleItemClickSupport.addTo(it)
                .setOnItemClickListener(this)
        }

        folderlist?.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)

        // Starts with an empty list. The first `redrawWithAlbums` replaces it through
        // `adapter.albums`.
        folderlist?.adapter = FolderSelectionAdapter(context, ArrayList<DeviceAlbum>())

        folderlist?.addItemDecoration(
            FolderListItemDecoration(resources)
        )

        // At this point the history holds only the root, so this loads the root with an empty
        // path.
        val parentEntry: String = history.last().path
        loadFolder(parentEntry)
        fixOrientation(false)

    }

    /**
     * On tablets a fade replaces the default animation. It is called after `super.finish()` so
     * that it applies to this closing.
     */
    override fun finish() {
        super.finish()
        if (PhotoSyncApp.isTablet()) {
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }
    }

    /**
     * Both orientation branches are empty, so only the superclass handling runs.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        when (newConfig.orientation) {
            Configuration.ORIENTATION_LANDSCAPE -> {}
            Configuration.ORIENTATION_PORTRAIT -> {}
        }

    }

    protected fun hideRefreshStatus() {
        uiScope.launch {
            // Posted like the show step, so a quick hide is not overtaken by a pending show.
            swipeLayout?.post({
                swipeLayout?.isRefreshing = false
            })
        }
    }

    /**
     * Like `hideRefreshStatus`, this launches on `uiScope` and then posts to the layout. It can be
     * called from listener callbacks as well as from UI code.
     */
    protected fun showRefreshStatus() {
        uiScope.launch {
            swipeLayout?.post({
                swipeLayout?.isRefreshing = true
            })
        }
    }

    /**
     * Does nothing if the position has no item or there is no send target. On Photokit targets
     * every item is treated as an `IOSAlbum`. On other targets in photos mode every item is
     * treated as a `ComputerFolder`. Otherwise any tapped item becomes the active one. An item
     * that is neither album nor folder is ignored.
     */
    override fun onItemClicked(recyclerView: RecyclerView?, position: Int, v: View?) {
        val adapter = (folderlist?.adapter as FolderSelectionAdapter?) ?: return

        val selectedFolder: DeviceAlbum? = adapter.getItemAtPosition(position)

        if (selectedFolder == null) {
            return
        }

        val targetSystem = PhotoSyncApp.getSendProvider()

        if (targetSystem == null) {
            return
        }

        if (targetSystem.isPhotokit) {
            // An album is only marked active. Only folders push a history entry and navigate.
            if ((selectedFolder as IOSAlbum).isAlbum()) {
                adapter.setActiveFolder(selectedFolder)

                (folderlist?.layoutManager as? LinearLayoutManager)?.let { layoutManager ->
                    val firstVisible = layoutManager.findFirstVisibleItemPosition()
                    val lastVisible = layoutManager.findLastVisibleItemPosition()

                    // Rebinds just the rows on screen so the old and new selection marks update.
                    // Rows off screen pick up the change when they are bound again.
                    if (firstVisible == lastVisible) {
                        adapter.notifyItemChanged(firstVisible)
                    } else {
                        // The count is inclusive. For example, first 3 and last 7 gives
                        // `notifyItemRangeChanged(3, 5)`, covering rows 3 to 7.
                        adapter.notifyItemRangeChanged(firstVisible, (lastVisible - firstVisible) + 1)
                    }
                }

                setSelectButtonStatus()
                return
            } else if (selectedFolder.isFolder()) {
                // Photokit folders are pushed with their `id` as the path, which `loadFolder` then
                // sends as the parent.
                history.add(DirEntry(selectedFolder.name, selectedFolder.id))
                // Load folders and albums from history.last()
                var parentEntry: String = history.last().path
                loadFolder(parentEntry)
                return
            }
        } else {
            // Only photos mode on non-Photokit targets has nested folders. In any other mode a tap
            // just selects the item.
            if (mode == "photos") {
                if ((selectedFolder as ComputerFolder).isAlbum()) {
                    adapter.setActiveFolder(selectedFolder)

                    (folderlist?.layoutManager as? LinearLayoutManager)?.let { layoutManager ->
                        val firstVisible = layoutManager.findFirstVisibleItemPosition()
                        val lastVisible = layoutManager.findLastVisibleItemPosition()

                        if (firstVisible == lastVisible) {
                            adapter.notifyItemChanged(firstVisible)
                        } else {
                            adapter.notifyItemRangeChanged(firstVisible, (lastVisible - firstVisible) + 1)
                        }
                    }

                    setSelectButtonStatus()
                    return
                } else if (selectedFolder.isFolder()) {
                    // Computer folders use the uuid as the path. `getTargetFolderPath` and
                    // `getCurrentFolderPath` later join these path values.
                    history.add(DirEntry(selectedFolder.title, selectedFolder.uuid))
                    // Load folders and albums from history.last()
                    val parentEntry: String = history.last().path
                    loadFolder(parentEntry)
                    return
                }
            } else {
                adapter.setActiveFolder(selectedFolder)

                (folderlist?.layoutManager as? LinearLayoutManager)?.let { layoutManager ->
                    val firstVisible = layoutManager.findFirstVisibleItemPosition()
                    val lastVisible = layoutManager.findLastVisibleItemPosition()

                    if (firstVisible == lastVisible) {
                        adapter.notifyItemChanged(firstVisible)
                    } else {
                        adapter.notifyItemRangeChanged(firstVisible, (lastVisible - firstVisible) + 1)
                    }
                }

                setSelectButtonStatus()
                return
            }
        }
    }

    /**
     * The position counts back from the top of the stack, as in `showFolderSelection`, and
     * everything above the chosen entry is dropped. A negative position is ignored. Positions come
     * from that popup, so they range from 0 to `history.size - 1`.
     */
    protected fun changeToHistoryEntry(position: Int) {
        if (position < 0)
            return
        // Example: with history [root, A, B, C], position 0 gives subIndex 3 and keeps all four
        // entries, so C reloads. Position 2 gives subIndex 1 and keeps [root, A].
        val subIndex  = history.size - 1 - position
        history = ArrayList(history.subList(0, subIndex + 1))
        // Load folders and albums from history.last()
        val parentEntry: String = history.last().path
        loadFolder(parentEntry)
    }

    /**
     * Shows a popup of the history with the current folder first. Each item's id is its distance
     * from the top of the stack, which `changeToHistoryEntry` turns back into an index.
     */
    fun showFolderSelection(parent: View?) {
        val context: Context = this

        val builder =
            CustomMenuPopup.Builder(context, parent).triggerOnAnchorClick(
                false
            )


        var index = 0;
        // Reversed so that id 0 is the current folder and the highest id is the root.
        for (entry in history.reversed()) {
            val pathItem1 = CustomMenuItem(entry.name)

            pathItem1.setId(index++)
            builder.addMenuItem(pathItem1)
        }

        builder.setOnClick(object : CustomClickCallbackInterface {
            override fun call(v: View, id: Int) {
                // The first callback after a redraw only clears the flag that `redrawWithAlbums`
                // set.
                if (suppressReload == true) {
                    suppressReload = false
                    return
                }
                changeToHistoryEntry(id)
            }
        })

        val anchor = builder.build()
        // Shown 28 dp above its anchor.
        anchor.show(0, -PhotoSyncApp.px(28))
    }

    /**
     * The stack always keeps the root entry, so a size of 1 means the root is on screen.
     */
    fun isRootDirectory(): Boolean {
        if (history.size <= 1) {
            return true
        } else {
            return false
        }
    }

    /**
     * Pops one level and reloads. At the root it does nothing. The Up handler calls `finish()`
     * there instead.
     */
    protected fun openParentFolder() {
        if (history.size > 1) {
            history = ArrayList(history.subList(0, history.size - 1))
            // Load folders and albums from history.last()
            val parentEntry: String = history.last().path
            loadFolder(parentEntry)
        }
    }

    /**
     * Picks the request by target type and by whether the parent path is empty. Each listener
     * hides the spinner on failure or success, but only a success redraws, so a failed load leaves
     * the previous list on screen.
     */
    private fun loadFolder(parent: String) {
        showRefreshStatus()
        val targetSystem = PhotoSyncApp.getSendProvider()
        if (targetSystem != null) {
            if (targetSystem.isPhotokit) {
                // Photokit targets are queried with the parent path alone. At the root that path
                // is the empty string.
                PhotoSyncRESTClient.getAlbumsFromPhotokit(parent, object : PhotoSyncRESTClientGetAlbumsListener() {
                    override fun onFailure(message: String) {
                        hideRefreshStatus()
                    }

                    override fun onAlbumList(albums: ArrayList<DeviceAlbum>, mode: String) {
                        hideRefreshStatus()

                        redrawWithAlbums(albums)
                    }
                })
            } else {
                // A non-empty path means a subfolder, and the whole `history` is passed so the
                // server can resolve the nested location.
                if(parent.length > 0) {
                    PhotoSyncRESTClient.getAlbumsInPhotosMode(method!!, history, object : PhotoSyncRESTClientGetAlbumsListener() {
                        override fun onFailure(message: String) {
                            hideRefreshStatus()
                        }

                        override fun onAlbumList(albums: ArrayList<DeviceAlbum>, mode: String) {
                            // The activity's `mode` is overwritten by each response. It is set
                            // before the redraw so that the button states computed there use the
                            // new value.
                            this@FolderSelectionActivity.mode = mode
                            if (mode == "photos") {
                                uiScope.launch {
                                    supportActionBar?.setTitle(R.string.select_album)
                                }
                            }
                            hideRefreshStatus()

                            redrawWithAlbums(albums)
                        }
                    })
                } else {
                    // The root listing is requested with `method` alone, without the history.
                    PhotoSyncRESTClient.getAlbums(method!!, object : PhotoSyncRESTClientGetAlbumsListener() {
                        override fun onFailure(message: String) {
                            hideRefreshStatus()
                        }

                        override fun onAlbumList(albums: ArrayList<DeviceAlbum>, mode: String) {
                            this@FolderSelectionActivity.mode = mode
                            if (mode == "photos") {
                                uiScope.launch {
                                    supportActionBar?.setTitle(R.string.select_album)
                                }
                            }
                            hideRefreshStatus()

                            redrawWithAlbums(albums)
                        }
                    })
                }
            }
        }
    }

    /**
     * Rebuilds the list from a fresh response and refreshes the header, the status text and the
     * button states. All view work is posted to the main looper, so the view updates run on the
     * main thread whichever thread delivers the response.
     */
    private fun redrawWithAlbums(albums: ArrayList<DeviceAlbum>) {
        Handler(Looper.getMainLooper()).post {
            val albumList = ArrayList<DeviceAlbum>()
            // A pending placeholder from `createFolder` goes in front of the server entries.
            if (newFolder != null) {
                albumList.add(newFolder!!)
            }
            albumList.addAll(albums)

            // At the root the header shows the target's name. Any provider that is not an
            // `IOSSendProvider` is cast to `ComputerSendProvider`.
            if (isRootDirectory()) {
                val targetDevice = PhotoSyncApp.getSendProvider()
                if (targetDevice != null) {
                    if (targetDevice is IOSSendProvider) {
                        pathInfoTitle?.setText(targetDevice.targetName)
                    } else {
                        pathInfoTitle?.setText((targetDevice as ComputerSendProvider).targetName)
                    }
                }
            } else {
                pathInfoTitle?.setText(history[history.size -1].name)
            }

            val targetSystem = PhotoSyncApp.getSendProvider()
            if (targetSystem != null) {
                // Only Photokit targets toggle the path selector and parent button, hiding them at
                // the root.
                if (targetSystem.isPhotokit) {
                    if (isRootDirectory()) {
                        pathInfoSelector?.setVisibility(View.GONE)
                        parentFolder?.setVisibility(View.GONE)
                    } else {
                        pathInfoSelector?.setVisibility(View.VISIBLE)
                        parentFolder?.setVisibility(View.VISIBLE)
                    }
                }
            }

            (folderlist?.adapter as FolderSelectionAdapter?)?.let { adapter ->
                adapter.albums = albumList

                // Makes the placeholder the active item so Select is enabled for it right away.
                if (newFolder != null) {
                    adapter.setActiveFolder(newFolder!!)
                }

                adapter.notifyDataSetChanged()
            }

            // Counts only the server entries. For example, 3 albums plus a pending placeholder
            // show 4 rows but a count of 3.
            var folderString = resources.getQuantityString(R.plurals.n_folders, albums.size)
            folderString = String.format(folderString, albums.size)
            statusText?.text = folderString

            // Cleared after being shown, so the next reload shows the placeholder only if
            // `createFolder` sets it again.
            newFolder = null

            suppressReload = true

            setSelectButtonStatus()
            setAddButtonStatus()
        }
    }

    /**
     * Select is enabled exactly when the adapter has an active item.
     */
    private fun setSelectButtonStatus() {
        val adapter = (folderlist?.adapter as FolderSelectionAdapter?) ?: return
        if (adapter.getActiveFolder() != null) {
            selectButton?.setEnabled(true)
        } else {
            selectButton?.setEnabled(false)
        }
    }

    /**
     * Enables Add in the same cases in which the Add click handler opens a dialog. With no send
     * target it is disabled.
     */
    private fun setAddButtonStatus() {
        val targetSystem = PhotoSyncApp.getSendProvider()
        if (targetSystem != null) {
            if (targetSystem.isPhotokit) {
                addButton?.isEnabled = true
            } else if (targetSystem is IOSSendProvider) {
                addButton?.isEnabled = true
            } else {
                if (mode == "photos") {
                    addButton?.isEnabled = true
                } else {
                    addButton?.isEnabled = false
                }
            }
        } else {
            addButton?.isEnabled = false
        }
    }

    /**
     * Joins the non-empty history paths and the selected uuid with commas. For example, history
     * [root "", A "u1", B "u2"] and selected "u3" give "u1,u2,u3". The cast throws for anything
     * but a `ComputerFolder`.
     */
    private fun getTargetFolderPath(selectedAlbum: DeviceAlbum?): String {
        var list = ArrayList<String>()
        for (dirEntry in history) {
            if (dirEntry.path.length > 0) {
                list.add(dirEntry.path)
            }
        }
        list.add((selectedAlbum as ComputerFolder).uuid)
        return list.joinToString(",")
    }

    /**
     * Builds the same path as a JSON array without the selected item. For example, [root, A "u1"]
     * gives ["u1"]. At the root it is empty, and callers then pass "".
     */
    private fun getCurrentFolderPath(): JSONArray {
        var list = JSONArray()
        for (dirEntry in history) {
            if (dirEntry.path.length > 0) {
                list.put(dirEntry.path)
            }
        }
        return list
    }

    /**
     * Writes the chosen target straight onto the shared send provider, then opens `HUDSending`.
     * Unlike the Select button, an `IOSAlbum` is always sent by id and name, even when it has a
     * `newFolder`. If there is no provider, nothing starts.
     */
    private fun startSendHUD(selectedAlbum: DeviceAlbum?) {
        var targetSystem = PhotoSyncApp.getSendProvider()

        if (targetSystem == null) {
            return
        }

        var startHUD = Intent(this@FolderSelectionActivity, HUDSending::class.java)

        // The "service" extra is added only when the provider has a destination service
        // configuration.
        var selectedService = targetSystem.destinationServiceConfiguration
        if (selectedService != null) {
            startHUD.putExtra("service", (selectedService.service.target as PhotoSyncService).title)
        }
        if (selectedAlbum != null) {
            if (selectedAlbum.javaClass == ComputerFolder::class.java) {
                if (mode == "photos" && history.size > 1) {
                    targetSystem.targetAlbumId = getTargetFolderPath(selectedAlbum)
                    targetSystem.targetAlbumName = (selectedAlbum as ComputerFolder).title
                } else {
                    targetSystem.targetAlbumId = (selectedAlbum as ComputerFolder).uuid
                    targetSystem.targetAlbumName = selectedAlbum.title
                }
            } else if (selectedAlbum.javaClass == IOSAlbum::class.java) {
                targetSystem.targetAlbumId = (selectedAlbum as IOSAlbum).id
                targetSystem.targetAlbumName = selectedAlbum.name
            } else {
                targetSystem.targetAlbumId = "new"
                targetSystem.targetAlbumName = selectedAlbum.newFolder
            }
        }

        startActivity(startHUD)
    }


    /**
     * Up goes one folder back, or closes the activity at the root. The event is consumed in both
     * cases.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id: Int = item.getItemId()

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            if (isRootDirectory()) {
                finish()
            } else {
                openParentFolder()
            }
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Required by `Observer`. It has no effect.
     */
    @Deprecated("Deprecated in Java")
    override fun update(observable: Observable?, data: Any?) {
    }

    /**
     * Opens the name dialog without the folder switch. Its reply goes to
     * `addNewFolderResultContract`, which always creates a folder.
     */
    private fun addNewFolderDialog() {
        val args = Bundle()
        args.putString("fragment", FolderAddFragment::class.java.name)
        args.putString("sectiontitle", R.string.add_new_folder.resourceTranslation())
        args.putString("folderpreftitle",  R.string.title.resourceTranslation())
        args.putString("folderprefhint",  R.string.enter_folder_name.resourceTranslation())

        // The active album name, when there is one, pre-fills the field.
        if (!(PhotoSyncApp.getActiveAlbumName() ?: "").isEmpty()) {
            args.putString("folderprefdefault", PhotoSyncApp.getActiveAlbumName())
        }

        startTabletAwareActivity(AddNewFolderSettingsActivity::class.java, addNewFolderResultContract, args)
    }

    /**
     * Same dialog as `addNewFolderDialog`, plus a switch that starts off, so the default choice is
     * an album.
     */
    private fun addNewAlbumOrFolderDialog() {

        val args = Bundle()
        args.putString("fragment", FolderAddFragment::class.java.name)
        args.putString("sectiontitle",  R.string.add_new_album_or_folder.resourceTranslation())
        args.putString("folderpreftitle",  R.string.title.resourceTranslation())
        args.putString("folderprefhint",  R.string.enter_title.resourceTranslation())

        if (!(PhotoSyncApp.getActiveAlbumName() ?: "").isEmpty()) {
            args.putString("folderprefdefault", PhotoSyncApp.getActiveAlbumName())
        }

        // The switch is labelled "folder". Its state comes back as "result-switch".
        args.putString("switchtitle",  R.string.folder.resourceTranslation())
        args.putBoolean("showswitch", true)
        args.putBoolean("switchdefault", false)

        startTabletAwareActivity(AddNewFolderSettingsActivity::class.java, addNewAlbumOrFolderResultContract, args)
    }

    /**
     * Photokit targets create the folder on the server inside the current folder. Targets in
     * photos mode create it at the current JSON path. All other targets only get a local
     * placeholder that is returned as "new". Each branch reloads the current folder, on success
     * for the server calls.
     */
    fun createFolder(foldername: String) {
        var targetSystem = PhotoSyncApp.getSendProvider()
        if (targetSystem == null) {
            return
        }

        if (targetSystem.isPhotokit) {
            showRefreshStatus()
            // At the root the folder is created with an empty parent. Deeper down it uses the
            // current entry's path.
            var createIn = ""
            if (history.size > 1) {
                createIn = history.get(history.size - 1).path
            }

            // The trim drops leading and trailing characters at or below the space character,
            // which covers spaces and control characters.
            PhotoSyncRESTClient.createPhotokitFolder(foldername.trim { it <= ' ' }, createIn, object : PhotoSyncRESTClientCreateAlbumListener() {
                override fun onFailure(message: String) {
                    hideRefreshStatus()
                }

                override fun onSuccess() {
                    hideRefreshStatus()
                    loadFolder(history[history.size - 1].path)
                }

            })
        } else if (mode == "photos") {
            showRefreshStatus()
            var createIn = getCurrentFolderPath()
            // A JSON array string such as ["u1","u2"] when inside folders, or "" at the root.
            PhotoSyncRESTClient.createPhotosFolder(foldername.trim { it <= ' ' }, if (createIn.length() > 0) createIn.toString() else "", object : PhotoSyncRESTClientCreateAlbumListener() {
                override fun onFailure(message: String) {
                    hideRefreshStatus()
                }

                override fun onSuccess() {
                    hideRefreshStatus()
                    loadFolder(history[history.size - 1].path)
                }

            })
        } else {
            // The placeholder has empty id and name. Its `newFolder` carries the trimmed name, and
            // the reload triggered below displays it.
            newFolder = IOSAlbum("", "", 0, false)
            newFolder!!.setNewFolder(foldername.trim { it <= ' ' })
            // Called although nothing showed the spinner in this branch. This keeps the spinner
            // state consistent before the reload shows it again.
            hideRefreshStatus()
            loadFolder(history[history.size - 1].path)
        }
    }

    /**
     * Photos mode is checked before Photokit here, the reverse of `createFolder`. A target that is
     * neither gets no album and no reload.
     */
    fun createAlbum(foldername: String) {
        var targetSystem = PhotoSyncApp.getSendProvider()
        if (targetSystem == null) {
            return
        }

        val createIn: JSONArray

        // Uses the current folder as a JSON array path, or "" at the root, as in `createFolder`.
        if (mode == "photos") {
            showRefreshStatus()
            createIn = getCurrentFolderPath()

            PhotoSyncRESTClient.createPhotosAlbum(foldername.trim { it <= ' ' }, if (createIn.length() > 0) createIn.toString() else "", object : PhotoSyncRESTClientCreateAlbumListener() {
                override fun onFailure(message: String) {
                    hideRefreshStatus()
                }

                override fun onSuccess() {
                    hideRefreshStatus()
                    loadFolder(history[history.size - 1].path)
                }

            })
        } else if (targetSystem.isPhotokit) {
            // The Photokit parent is the current entry's path, or "" at the root.
            showRefreshStatus()
            var createIn = ""
            if (history.size > 1) {
                createIn = history.get(history.size - 1).path
            }

            PhotoSyncRESTClient.createPhotokitAlbum(foldername.trim { it <= ' ' }, createIn, object : PhotoSyncRESTClientCreateAlbumListener() {
                override fun onFailure(message: String) {
                    hideRefreshStatus()
                }

                override fun onSuccess() {
                    hideRefreshStatus()
                    loadFolder(history[history.size - 1].path)
                }

            })
        }
    }


    /**
     * `MODE_PHOTOS` holds the same string that the code compares `mode` against as a literal.
     */
    companion object {
        val TAG = "FolderSelectionActivity"
        const val MODE_PHOTOS: String = "photos"
    }

}
