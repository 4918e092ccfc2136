/*
 * Provides the shared base for screens that list a service's remote albums or folders and let the
 * user pick or create one. In onCreate it registers two result launchers. In onViewCreated it
 * reads the host intent to choose a service configuration, wires up the list, toolbar and
 * pull-to-refresh, calls the subclass's initClientConnection and loadDirectory, and registers a
 * receiver that re-attaches the adapter. Subclasses supply loading, row selection and the OK and
 * cancel actions, while this class drives the refresh spinner on the Main scope. A new folder name
 * comes back through a launcher into createFolder.
 */
package com.elsavo.photosync.settings.fragments

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.startAlertDialogFor
import com.elsavo.extensions.startTabletAwareActivity
import com.elsavo.extensions.toolbarActionButtonIconResource
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.SimpleItemClickSupport
import com.elsavo.photosync.activities.AddNewFolderSettingsActivity
import com.elsavo.photosync.activities.FolderBrowserActivity
import com.elsavo.photosync.adapters.GalleryBrowserRecyclerAdapter
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.receiver.ReceiverManager
import com.elsavo.photosync.widgets.FolderListItemDecoration

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

abstract class RemoteGalleryListFragment : Fragment() {

    companion object {
        /**
         * listType returns one of these two values; the base returns the detailed value 0, and a
         * subclass may override it to return 1.
         */
        const val LIST_TYPE_SIMPLE = 1
        const val LIST_TYPE_DETAILED = 0
        val TAG = "RemoteGalleryListFragment"
    }

    protected var recyclerView: RecyclerView? = null

    protected var editToolbar: LinearLayoutCompat? = null
    protected var addButton: AppCompatImageButton? = null

    protected var selectButton: Button? = null
    protected var cancelButton: Button? = null

    /**
     * Both launchers are assigned in onCreate, because AndroidX requires result registration
     * before the fragment is created; using them before that throws as uninitialized.
     */
    lateinit var addNewRemoteAlbumResultContract: ActivityResultLauncher<Intent>
    lateinit var emptyResultContract: ActivityResultLauncher<Intent>

    protected var adapter: GalleryBrowserRecyclerAdapter? = null
    protected var remoteFileLayoutManager: RecyclerView.LayoutManager? = null

    /**
     * Chosen in onViewCreated from the intent extras; it stays null when the host has no intent,
     * and then the client connection and toolbar icon setup are skipped.
     */
    protected var config: ServiceConfiguration? = null
    /**
     * Cross transfers also set isTransfer to true, so code that checks only isTransfer treats both
     * transfer modes alike.
     */
    protected var isTransfer: Boolean = false
    protected var isCrossTransfer: Boolean = false
    protected var isStartedForResult: Boolean = false

    /**
     * Each scope is bound to one dispatcher; all UI changes made in this class go through uiScope.
     */
    protected val networkScope = CoroutineScope(Dispatchers.IO)
    protected val defaultScope = CoroutineScope(Dispatchers.Default)
    protected val uiScope = CoroutineScope(Dispatchers.Main)

    open val canCreateFolder: Boolean
        get() = true

    open val addNewFolderTitle: String
        get() = PhotoSyncApp.getMenuItemString(R.string.add_new_folder)

    open val listTitle: String
        get() = resourceTranslation(R.string.destination_album)

    open fun listType(): Int {
        return LIST_TYPE_DETAILED
    }

    /**
     * Created with the fragment, registered in onViewCreated and unregistered in onDestroy.
     */
    private val _remoteAdapterChangedReceiver: BroadcastReceiver = RemoteAdapterChangedReceiver()

    /**
     * When false, onViewCreated hides the toolbar icon instead of showing the service icon; a
     * subclass must set it before onViewCreated runs.
     */
    protected var showIcon: Boolean = true

    /**
     * Receives the name returned from the add-folder screen; the base does nothing, so a subclass
     * that allows creation overrides it.
     */
    open fun createFolder(foldername: String) {

    }

    private inner class RemoteAdapterChangedReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {
            // Re-attach the adapter on the main thread so the list is redrawn
            uiScope.launch {
                recyclerView?.adapter = adapter
            }
        }
    }

    open fun addNewFolderDialog() {
        // Initialize arguments for AddNewFolderSettingsActivity
        val arg = Bundle()
        arg.putString("fragment", FolderAddFragment::class.java.name)
        arg.putString("sectiontitle", resourceTranslation(R.string.add_new_album))
        arg.putString("folderpreftitle", resourceTranslation(R.string.title))
        arg.putString("folderprefhint", resourceTranslation(R.string.enter_album_name))
        // In either transfer mode the name field is prefilled with the active album name.
        if (isTransfer || isCrossTransfer) {
            arg.putString("folderprefdefault", PhotoSyncApp.activeAlbumName)
        }

        // The result returns through addNewRemoteAlbumResultContract, which passes the entered
        // name to createFolder; nothing is launched while the fragment is detached.
        activity?.let { startTabletAwareActivity(it, AddNewFolderSettingsActivity::class.java, addNewRemoteAlbumResultContract, arg) }
    }

    protected fun hideRefreshStatus() {
        // Switches to the Main dispatcher, then posts onto the layout's own queue; if the view is
        // gone, nothing happens. R.id.container is cast to SwipeRefreshLayout, so the layout must
        // keep that type.
        uiScope.launch {
            view?.let { it.findViewById<View>(R.id.container) as SwipeRefreshLayout }?.let {
                it.post {
                    it.isRefreshing = false
                }
            }
        }
    }

    protected fun showRefreshStatus() {
        uiScope.launch {
            view?.let { it.findViewById<View>(R.id.container) as SwipeRefreshLayout }?.let {
                // The spinner is switched on in a later post, and hideRefreshStatus clears it
                // in a later post too, so the two run in call order.
                it.post {
                    it.isRefreshing = true
                }
            }
        }
    }

    /**
     * Only shows the spinner.
     */
    protected fun startWaiting() {
        showRefreshStatus()
    }

    /**
     * Stops the spinner and opens an error dialog whose single button just dismisses it, since
     * emptyResultContract ignores the result.
     */
    fun loadDirectoryFailure(statusCode: Int, statusText: String?) {
        hideRefreshStatus()

        uiScope.launch {
            // Example: a null or "" statusText falls back to the unknown_error text, while
            // "Timeout" is used as is and inserted into the error_loading_album format string.
            val message =
                if (statusText != null && statusText.isNotEmpty()) {
                    statusText
                } else {
                    resources.getString(R.string.unknown_error)
                }

            var errorMessage = resources.getString(R.string.error_loading_album)
            errorMessage = String.format(errorMessage, message)

            val arg = Bundle()
            arg.putString("ttitle", resourceTranslation(R.string.error))
            arg.putString("tmessage", errorMessage)
            arg.putString("tpositive", resourceTranslation(R.string.cancel))
            arg.putInt("dialogtype", 2)

            activity?.let { startAlertDialogFor(it, emptyResultContract, arg) }
        }
    }

    abstract fun initClientConnection()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.gallerybrowser, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Register a listener on the startActivityForResult chain for alert dialogs
        // whose result is ignored
        emptyResultContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // Nothing
        }
        // Register a listener on the startActivityForResult chain handling a return
        // from FolderAddFragment
        addNewRemoteAlbumResultContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // Only an OK result carrying a non-null result-foldername extra reaches
                // createFolder; a cancel or a missing name is dropped.
                val data = result.data
                if (data != null) {
                    val foldername = data.getStringExtra("result-foldername")
                    if (foldername != null) {
                        createFolder(foldername)
                    }
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Without an attached activity the whole setup is skipped, including loading and receiver
        // registration.
        val activity = activity ?: return

        activity.intent?.run {
            isTransfer = getBooleanExtra("isTransfer", false)
            isCrossTransfer = getBooleanExtra("isCrossTransfer", false)

            // Example: isTransfer true takes the active configuration even if isCrossTransfer is
            // also true. isCrossTransfer alone takes the cross target and then sets isTransfer.
            // With neither flag, the settings configuration is used.
            if (isTransfer) {
                config = PhotoSyncApp.activeServiceConfiguration
            } else if (isCrossTransfer) {
                config = PhotoSyncApp.crossTargetServiceConfiguration
                isTransfer = true
            } else {
                config = PhotoSyncApp.settingsServiceConfiguration
            }

            isStartedForResult = getBooleanExtra("isStartedForResult", false)
        }

        // The host must be an AppCompatActivity here and a FolderBrowserActivity below, or these
        // casts throw.
        val ab = (activity as AppCompatActivity).supportActionBar
        ab?.setDisplayHomeAsUpEnabled(true)


        // Runs before the first loadDirectory call, so the adapter and layout manager are already
        // attached.
        initRecyclerView()

        editToolbar = view?.findViewById(R.id.toolbar_bottom_edit_layout)
        editToolbar?.run { visibility = View.VISIBLE }

        addButton = view?.findViewById(R.id.add_button)
        addButton?.run {
            drawable?.let {
                DrawableCompat.setTintList(it, PhotoSyncApp.buttonImageColorStateList(R.color.TBImageButtonColorLight, R.color.TBImageButtonColorDark))
            }
        }
        addButton?.let { b -> b.setOnClickListener { addNewFolderDialog() } }

        // Connection setup and the select button state depend on a configuration having been
        // chosen; loadDirectory below runs either way.
        config?.let { it ->
            if (showIcon) {
                val icon = toolbarActionButtonIconResource(it.service.target)
                icon?.let { intId ->
                    (activity as FolderBrowserActivity).toolbarIcon?.setImageResource(intId)
                }
            } else {
                (activity as FolderBrowserActivity).toolbarIcon?.visibility = View.GONE
            }


            (activity as FolderBrowserActivity).pathInfoTitle?.text = listTitle

            initClientConnection()

            // Select is enabled only when the configuration already names a target folder; an
            // empty targetFolder disables it.
            config?.let { it ->
                if (it.targetFolder.isNotEmpty()) {
                    selectButton?.isEnabled = true
                } else {
                    selectButton?.isEnabled = false
                }
            }
        }

        // Passes false for the first load; pull-to-refresh passes true for a reload.
        loadDirectory(false)

        val remoteFolderChangedFilter = IntentFilter("com.elsavo.photosync.remotefolderchange-broadcast")
        // Registration is skipped when ReceiverManager already reports this receiver as
        // registered.
        if (!ReceiverManager.isReceiverRegistered(_remoteAdapterChangedReceiver)) {
            ReceiverManager.registerReceiver(_remoteAdapterChangedReceiver, remoteFolderChangedFilter)
        }
    }

    abstract fun onOKButtonClick(v: View?)

    abstract fun onCancelButtonClick(v: View?)

    abstract fun loadDirectory(reload: Boolean)

    /**
     * Sets RESULT_OK with an empty intent on the host, then hands control to the subclass's OK
     * handler, passing no view.
     */
    fun openParentFolder() {
        activity?.run {
            setResult(Activity.RESULT_OK, Intent())
            onOKButtonClick(null)
        }
    }

    private fun initRecyclerView() {
        val view = view ?: return
        val activity = activity ?: return

        recyclerView = view.findViewById<View>(R.id.gallerybrowser) as RecyclerView
        recyclerView?.let {
            // Every tapped row's position goes to the subclass's onGallerySelected.
            SimpleItemClickSupport.addTo(it).setOnItemClickListener(object : SimpleItemClickSupport.OnItemClickListener {
                override fun onItemClicked(recyclerView: RecyclerView?, position: Int, v: View?) {
                    onGallerySelected(position)
                }
            })
        }

        val layoutManager: RecyclerView.LayoutManager = LinearLayoutManager(activity)
        remoteFileLayoutManager = layoutManager
        recyclerView?.layoutManager = layoutManager
        adapter = GalleryBrowserRecyclerAdapter(activity, this)
        recyclerView?.adapter = adapter

        recyclerView?.addItemDecoration(FolderListItemDecoration(resources))

        val refreshLayout = view.findViewById<View>(R.id.container) as SwipeRefreshLayout
        refreshLayout.setColorSchemeResources(PhotoSyncApp.getResourceForTheme(R.color.TBPrimaryDarkColorLight, R.color.TBPrimaryDarkColorDark))
        // A pull shows the spinner and asks the subclass for a reload; hideRefreshStatus and
        // loadDirectoryFailure are what turn the spinner off again.
        refreshLayout.setOnRefreshListener({
            showRefreshStatus()

            loadDirectory(true)
        })
    }

    abstract fun onGallerySelected(inPosition: Int)

    override fun onDestroy() {
        // Unregisters only while the fragment is still attached to an activity.
        if (activity != null) {
            ReceiverManager.unregisterReceiver(_remoteAdapterChangedReceiver)
        }
        super.onDestroy()
    }

    /**
     * Example: true sets RESULT_OK; false with isStartedForResult sets RESULT_CANCELED; false
     * otherwise sets no result. In every case an attached activity is finished.
     */
    protected fun finishActivity(withPositiveResult: Boolean) {
        activity?.run {
            if (withPositiveResult) {
                activity?.setResult(Activity.RESULT_OK)
            } else if (isStartedForResult) {
                activity?.setResult(Activity.RESULT_CANCELED)
            }
            activity?.finish()
        }
    }
}
