/*
 * Lets the user browse folders of a remote service inside a FolderBrowserActivity and pick one.
 * `history` is the navigation stack: the first entry is the root and the last is the folder shown
 * now. onCreate registers the result launchers. onViewCreated then wires the toolbar, builds the
 * list, picks the service configuration from the intent extras, restores the saved history and
 * calls the subclass's loadDirectory. Tapping a row pushes it onto the history and reloads. A
 * failed load rolls back through historyBackup and can offer a reset to the root. The history is
 * stored as a JSON array in the configuration's pathHistory.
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

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.elsavo.extensions.fileExtension
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.startAlertDialogFor
import com.elsavo.extensions.startTabletAwareActivity
import com.elsavo.extensions.toolbarActionButtonIconResource
import com.elsavo.menu.CustomMenuItem
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.SimpleItemClickSupport
import com.elsavo.photosync.activities.AddNewFolderSettingsActivity
import com.elsavo.photosync.activities.FolderBrowserActivity
import com.elsavo.photosync.activities.HistorySelectionActivity
import com.elsavo.photosync.adapters.FolderBrowserRecyclerAdapter
import com.elsavo.photosync.data.PhotoSyncService
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.encryption.TBAssetEncryptorDecryptor
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.receiver.ReceiverManager
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.widgets.FolderListItemDecoration

import java.text.Collator
import java.util.Date
import java.util.Locale

import org.json.JSONArray
import org.json.JSONException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Subclasses supply the service-specific parts: the client connection, the actual directory
 * listing and the OK/Cancel handling. The base class keeps the navigation state and the UI wiring.
 */
abstract class RemoteFolderListFragment : Fragment() {

	/**
	 * Registered in onCreate with a callback that ignores the result. Like the other three
	 * launchers it is lateinit, so it must not be used before onCreate has run.
	 */
	lateinit var emptyResultContract: ActivityResultLauncher<Intent>
	/**
	 * Receives the index the user chose in HistorySelectionActivity and hands it to
	 * changeToHistoryEntry.
	 */
	lateinit var historyResultContract: ActivityResultLauncher<Intent>
	/**
	 * Receives the name entered in AddNewFolderSettingsActivity and passes it to createFolder.
	 */
	lateinit var addNewCreatedFolderResultContract: ActivityResultLauncher<Intent>
	/**
	 * Receives the answer to the load-error dialog; only result code 10 resets the view to the
	 * root.
	 */
	lateinit var loadDirectoryErrorResultContract: ActivityResultLauncher<Intent>

	
	protected var recyclerView: RecyclerView? = null

	protected var remoteFileLayoutManager: RecyclerView.LayoutManager? = null

	/**
	 * Created in initRecyclerView; readable from outside, replaceable only by subclasses.
	 */
	var adapter: FolderBrowserRecyclerAdapter? = null
		protected set

	protected var editToolbar: LinearLayoutCompat? = null
	protected var addButton: AppCompatImageButton? = null
	protected var reloadButton: AppCompatImageButton? = null

	protected var orderButton: AppCompatImageButton? = null
	protected var statusText: AppCompatTextView? = null
	
	/**
	 * Set from the intent in onViewCreated. It is also forced to true when isCrossTransfer is set,
	 * so the transfer-only behaviour (album name prefill, the memorize-folder preference) applies
	 * to both modes.
	 */
	protected var isTransfer: Boolean = false
	protected var isCrossTransfer: Boolean = false
	protected var isStartedForResult: Boolean = false
	protected var longPress: Boolean = false
	protected var scrolled: Boolean = false

	 /**
	  * The order button toggles this between "asc" and "desc" and forces a reload; this class
	  * assigns no other values.
	  */
	 var directorySortOrder: String = "asc"
		protected set

	/**
	 * Chosen in onViewCreated from the intent extras. While it is null, name decryption, the item
	 * counter, the toolbar icon and history persistence are all skipped.
	 */
	protected var config: ServiceConfiguration? = null

	/**
	 * The last entry is the current folder. Assigning a whole new list goes through this setter,
	 * which first copies the old list into historyBackup. In-place add/remove calls bypass the
	 * setter, which is why appendHistoryEntry takes its snapshot explicitly.
	 */
	protected var history = ArrayList<RemoteFile>()
		set(value) {
			historyBackup = ArrayList(history)
			field = value
		}

	// Make a backup of the history list, just in case we need to roll back
	private var historyBackup = ArrayList<RemoteFile>()
	protected val networkScope = CoroutineScope(Dispatchers.IO)
	protected val defaultScope = CoroutineScope(Dispatchers.Default)
	/**
	 * Used to move view updates onto the main thread from whatever thread the subclass's loading
	 * code runs on.
	 */
	val uiScope = CoroutineScope(Dispatchers.Main)
	/**
	 * Registered through ReceiverManager in onViewCreated and unregistered in onDestroy.
	 */
	private val _remoteAdapterChangedReceiver = RemoteAdapterChangedReceiver()

	/**
	 * Called from onViewCreated only when a configuration was found, before setFolderStatus and
	 * initDirHistory.
	 */
	abstract fun initClientConnection()

	/**
	 * Assumes the host is a FolderBrowserActivity, since the cast throws otherwise. It does
	 * nothing while the fragment is detached or the activity has no command button.
	 */
	fun disableCommandButton() {
		if (activity != null) {
			val button = (activity as FolderBrowserActivity).commandButton
			if (button != null) {
				button.isEnabled = false
			}
		}
	}

	fun enableCommandButton() {
		if (activity != null) {
			val button = (activity as FolderBrowserActivity).commandButton
			if (button != null) {
				button.isEnabled = true
			}
		}
	}

	/**
	 * Quietly does nothing before onViewCreated has looked up addButton or after the fragment is
	 * detached.
	 */
	protected fun disableAddButton() {
		if (activity != null) {
			if (addButton != null) {
				addButton!!.isEnabled = false
			}
		}
	}

	protected fun enableAddButton() {
		if (activity != null) {
			if (addButton != null) {
				addButton!!.isEnabled = true
			}
		}
	}

	protected fun showCommandButton() {
		if (activity != null) {
			val button = (activity as FolderBrowserActivity).commandButton
			if (button != null) {
				button.visibility = View.VISIBLE
			}
		}
	}

	protected fun hideCommandButton() {
		if (activity != null) {
			val button = (activity as FolderBrowserActivity).commandButton
			if (button != null) {
				button.visibility = View.GONE
			}
		}
	}

	/**
	 * Works in place on the given files. decryptName returns a pair: the name to show and whether
	 * the stored name was encrypted; both are copied onto the file. Only for encrypted entries is
	 * the parent folder name also decrypted, and it is stored only if that result also reports it
	 * as encrypted. The whole method is a no-op without a configuration.
	 */
	open fun decryptNameIfNecessary(files: List<RemoteFile>) {
		if (config != null) {
			for (remoteFile in files) {
				val decryptedResult = TBAssetEncryptorDecryptor.decryptName(
					remoteFile.filename,
					config!!,
					remoteFile.isDirectory
				)
				remoteFile.decryptedFilename = decryptedResult.first
				remoteFile.hasEncryptedName = decryptedResult.second

				if (remoteFile.hasEncryptedName) {
					val decryptedParentFolderNameResult = TBAssetEncryptorDecryptor.decryptName(remoteFile.getParentFolderName(), config!!, true)
					if (decryptedParentFolderNameResult.second) {
						remoteFile.decryptedParentFolderName =
							decryptedParentFolderNameResult.first
					}
				}
			}
		}
	}

	/**
	 * forceReload is true for the reload button, swipe-to-refresh and the sort toggle, and false
	 * for plain navigation.
	 */
	abstract fun loadDirectory(forceReload: Boolean)

	/**
	 * The bundle tells AddNewFolderSettingsActivity to host FolderAddFragment, with its title,
	 * field label and hint. In both transfer modes the field is prefilled with the active album
	 * name. The entered name comes back through addNewCreatedFolderResultContract into
	 * createFolder.
	 */
	open fun addNewFolderDialog() {
		val bundle = Bundle()
		bundle.putString(
			"fragment",
			FolderAddFragment::class.java.name
		)
		bundle.putString("sectiontitle", resourceTranslation(R.string.add_new_folder))
		bundle.putString("folderpreftitle", resourceTranslation(R.string.title))
		bundle.putString("folderprefhint", resourceTranslation(R.string.enter_folder_name))
		if (isTransfer || isCrossTransfer) {
			bundle.putString("folderprefdefault", PhotoSyncApp.activeAlbumName)
		}
		activity?.let {
			startTabletAwareActivity(it, AddNewFolderSettingsActivity::class.java, addNewCreatedFolderResultContract, bundle)
		}
	}

	open fun canCreateFolder(): Boolean {
		return true
	}

	open fun getAddNewFolderTitle(): String {
		return resourceTranslation(R.string.add_new_folder)
	}

	/**
	 * Empty by default, so the add button has no effect unless a subclass overrides this.
	 */
	open fun createFolder(foldername: String) {

	}

	/**
	 * Snapshots before pushing, so loadDirectoryFailure can undo a failed step. Example: history
	 * [/, A], the user taps B: the backup becomes [/, A] and history becomes [/, A, B]. If B fails
	 * to load, restoreHistory returns to [/, A].
	 */
	fun appendHistoryEntry(f: RemoteFile) {
		historyBackup = ArrayList(history)
		history.add(f)
	}

	/**
	 * Assigning through the setter first overwrites the backup with the current list, so the
	 * backup is cleared explicitly afterwards. A second call without a new snapshot therefore
	 * leaves the history empty.
	 */
	fun restoreHistory() {
		history = ArrayList(historyBackup)
		historyBackup = ArrayList()
	}

	/**
	 * This pop bypasses the setter and does not refresh historyBackup. At the root, or with an
	 * empty history, the failure path is used with status -1 and a generic error text.
	 */
	protected fun handleMissingFolder(forceReload: Boolean) {
		if (history.size > 1) {
			// Load parent folder of current folder if known
			history.removeLastOrNull()
			loadDirectory(forceReload)
		} else {
			this.loadDirectoryFailure(-1, resources.getString(R.string.error))
		}
	}

	/**
	 * Joins the filenames with "/" and then collapses the doubled slash that the root entry "/"
	 * produces. Example: [/, Photos] gives "//Photos/" and then "/Photos/". The result always ends
	 * in "/", and an empty history gives an empty string.
	 */
	protected open fun getCurrentDirectory(): String {
		var path = ""
		for (file in history) {
			path += file.filename + "/"
		}
		return path.replace("//", "/")
	}

	/**
	 * Safe to call from any thread: it hops to the main thread and then posts to the container
	 * view. The cast assumes the container in the layout is a SwipeRefreshLayout. It does nothing
	 * once the fragment has no view.
	 */
	fun hideRefreshStatus() {
		uiScope.launch {
			view?.findViewById<View>(R.id.container)?.let { container ->
				container.post {
					(container as SwipeRefreshLayout).isRefreshing =
						false
				}
			}
		}
	}

	protected fun showRefreshStatus() {
		uiScope.launch {
			view?.findViewById<View>(R.id.container)?.let { container ->
				container.post {
					(container as SwipeRefreshLayout).isRefreshing =
						true
				}
			}
		}
	}

	/**
	 * Only shows the refresh spinner; hideRefreshStatus ends it.
	 */
	protected fun startWaiting() {
		showRefreshStatus()
	}

	/**
	 * Does nothing while the history is empty. The title shows the current folder's name, run
	 * through decryptName when a configuration exists. The folder selector is visible only below
	 * the root.
	 */
	fun updatePathInfo() {
		if (history.size > 0) {
			uiScope.launch {
				// Update navigation bar
				activity?.apply {
					var lastFolder = history.last().filename
					val configp = config
					if (configp != null) {
						lastFolder =
							TBAssetEncryptorDecryptor.decryptName(lastFolder, configp, true).first
					}
					(this as FolderBrowserActivity).pathInfoTitle?.setText(lastFolder)
					this.pathInfoSelector?.visibility =
						if (history.size > 1) View.VISIBLE else View.INVISIBLE
				}

				// Update item counter
				adapter?.apply {
					// Fragment.resources throws IllegalStateException once the fragment is
					// detached, and this block may run after that, so the counter update is
					// guarded. The counter is written only when a configuration exists.
					try {
						if (config != null) {
							// At the top level of the service whose title is "filesservice", the
							// entries are counted as devices; everywhere else they are counted as
							// folders.
							if (((config!!.service.target) as PhotoSyncService).title.lowercase(
									Locale.ROOT
								) == "filesservice" && history.last().fullpath == "/"
							) {
								statusText?.apply {
									text = String.format(
										this@RemoteFolderListFragment.resources.getQuantityString(
											R.plurals.n_devices,
											getFolderCount()
										), getFolderCount()
									)
								}
							} else {
								statusText?.apply {
									text = String.format(
										this@RemoteFolderListFragment.resources.getQuantityString(
											R.plurals.n_folders,
											getFolderCount()
										), getFolderCount()
									)
								}
							}
						}
					} catch (e: IllegalStateException) {
					}
				}
			}
		}
	}

	/**
	 * A synthetic "/" directory stamped with the current time. Subclasses may override it to
	 * supply their own root.
	 */
	protected open fun getRoot(): RemoteFile {
		val f = RemoteFile("/")
		f.isDirectory = true
		f.creationDate = Date()
		f.lastModificationDate = Date()
		return f
	}

	/**
	 * statusCode is not used here, and the statusText parameter shadows the field of the same
	 * name. Nothing happens when the fragment is not added or the history is empty. The message is
	 * built before restoreHistory runs, so it names the folder that failed. The rollback itself
	 * happens straight away, before the user answers the yes/no dialog (type 2); the answer
	 * arrives in loadDirectoryErrorResultContract.
	 */
	fun loadDirectoryFailure(statusCode: Int, statusText: String?) {
		if (isAdded) {
			hideRefreshStatus()

			if (history.size > 0) {
				val currentDirectory = history.last()
				// Show an appropriate message
				var messageText =
					if (statusText.isNullOrEmpty()) resources.getString(R.string.unknown_error) else statusText
				messageText = String.format(
					resources.getString(R.string.dir_not_found_load_root_instead),
					currentDirectory.decryptedFilename,
					messageText,
					PhotoSyncPrefs.appName()
				)
				uiScope.launch {
					val dialogSettings = Bundle()
					dialogSettings.putString("ttitle", resourceTranslation(R.string.error))
					dialogSettings.putString("tmessage", messageText)
					dialogSettings.putString("tpositive", resourceTranslation(R.string.yes))
					dialogSettings.putString("tnegative", resourceTranslation(R.string.no))
					dialogSettings.putInt("dialogtype", 2)
					activity?.let {
						startAlertDialogFor(it, loadDirectoryErrorResultContract, dialogSettings)
					}
				}
				// Roll back history to previous version
				restoreHistory()
			}
		}
	}

	override fun onCreateView(
		inflater: LayoutInflater, container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.folderbrowser, container, false)
	}

// register the forResult callback
	override fun onCreate(savedInstanceState: Bundle?) {
		// The Activity Result API requires launchers to be registered before the fragment is
		// started, which is why all four are registered here and not on demand.
		super.onCreate(savedInstanceState)

		emptyResultContract = registerForActivityResult(
			ActivityResultContracts.StartActivityForResult()
		) { result: ActivityResult ->
		}

		val fragment = this

		historyResultContract = registerForActivityResult(
			ActivityResultContracts.StartActivityForResult()
		) { result: ActivityResult ->
			if (result.resultCode == Activity.RESULT_OK) {
				val intent: Intent? = result.data
				val extras: Bundle? = intent?.extras
				var selected: Int? = null

				if (intent != null && extras != null) {
					// A missing "selected" extra becomes -1 and is ignored. Index 0 is the current
					// folder, which changeToHistoryEntry also ignores.
					selected = extras.getInt("selected", -1)
				}
				if (selected != null) {
					if (selected > -1) {
						fragment.changeToHistoryEntry(selected)
					}
				}
			}

		}

		addNewCreatedFolderResultContract = registerForActivityResult(
			ActivityResultContracts.StartActivityForResult()
		) { result: ActivityResult ->
			if (result.resultCode == Activity.RESULT_OK) {
				val intent: Intent? = result.data
				if (intent != null) {
					val foldername = intent.getStringExtra("result-foldername")
					if (foldername != null) {
						fragment.createFolder(foldername)
					}
				}
			}
		}

		loadDirectoryErrorResultContract = registerForActivityResult(
			ActivityResultContracts.StartActivityForResult()
		) { result: ActivityResult ->
			if (result.resultCode == 10) {
				// Show root
				fragment.history = ArrayList()
				fragment.history.add(fragment.getRoot())
				fragment.loadDirectory(false)
			}
		}
	}

	/**
	 * With exactly one entry (the root), leaving the root means closing the browser as cancelled.
	 * Otherwise the current entry is popped and its parent is loaded. With an empty history the
	 * pop is a no-op and the load still runs.
	 */
	fun openParentFolder() {
		if (this.history.size == 1) {
			// Exit
			val resultIntent = Intent()
			activity?.setResult(Activity.RESULT_CANCELED, resultIntent)
			onCancelButtonClick(null)
		} else {
			// Load parent of current folder if specified
			this.history.removeLastOrNull()
			loadDirectory(false)
		}
	}


	/**
	 * The list is reversed, so a chosen index equals the number of levels to go up. Example:
	 * history [/, Photos, Trips] becomes the names [Trips, Photos, /]; choosing index 2 pops two
	 * entries and leaves [/]. Decrypted names are shown, and the configuration id is passed along
	 * when one exists.
	 */
	fun showFolderSelection(v: View?) {
		val dialogSettings = Bundle()
		val items = ArrayList<String>()

		// Traverse the history table in reverse order
		for (file in history) {
			items.add(0, file.decryptedFilename)
		}

		dialogSettings.putStringArrayList("names", items)
		if (config != null) {
			dialogSettings.putLong("config", config!!.id)
		}
		dialogSettings.putInt("selected", 0)

		activity?.let {
			startTabletAwareActivity(it, HistorySelectionActivity::class.java, historyResultContract, dialogSettings)
		}
	}

	/**
	 * Checked items get the check icon with a theme-dependent tint. Unchecked items only swap the
	 * drawable and leave the tint as it was.
	 */
	protected fun setMenuItemChecked(item: CustomMenuItem, `val`: Boolean) {
		if (`val`) {
			item.setIconResource(R.drawable.menu_icon_checked)
			item.setIconTint(
				PhotoSyncApp.getResourceForTheme(
					R.color.TBCustomMenuItemIconColorLight,
					R.color.TBCustomMenuItemIconColorDark
				)
			)
		} else {
			item.setIconResource(R.drawable.menu_icon_checked_invisible)
		}
	}

	/**
	 * True for an empty history as well as for the root alone. It gates the folder selection
	 * dialog.
	 */
	val isRootDirectory: Boolean
		get() = this.history.size < 2

	/**
	 * The order matters. The list and adapter are built before any load. The configuration is
	 * resolved from the extras before initClientConnection, setFolderStatus and initDirHistory
	 * run, and those three run only when a configuration exists. loadDirectory is called in every
	 * case. Nothing here runs while the fragment has no activity.
	 */
	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		activity?.apply activity@{
			val actionBar = (this as AppCompatActivity).supportActionBar
			actionBar?.setDisplayHomeAsUpEnabled(true)
			actionBar?.title = ""
			(this as FolderBrowserActivity).commandButton?.apply {
				// RESULT_OK is set before onOKButtonClick, so a subclass can still override it,
				// for example through finishActivity.
				setOnClickListener { view: View? ->
					this@activity.setResult(
						Activity.RESULT_OK,
						Intent()
					)
					onOKButtonClick(view)
				}
			}
			showCommandButton()

			this@RemoteFolderListFragment.editToolbar =
				view.findViewById(R.id.toolbar_bottom_edit_layout)
			this@RemoteFolderListFragment.editToolbar?.visibility = View.VISIBLE

			this@RemoteFolderListFragment.addButton = view.findViewById(R.id.add_button)
			// Required to get button tinting to work on API levels < 21
			this@RemoteFolderListFragment.addButton?.drawable?.apply {
				DrawableCompat.setTintList(
					this,
					PhotoSyncApp.buttonImageColorStateList(
						R.color.TBImageButtonColorLight,
						R.color.TBImageButtonColorDark
					)
				)
			}

			this@RemoteFolderListFragment.addButton?.apply {
				setOnClickListener { addNewFolderDialog() }
			}

			this@RemoteFolderListFragment.reloadButton = view.findViewById(R.id.reload_button)
			// Required to get button tinting to work on API levels < 21
			this@RemoteFolderListFragment.reloadButton?.drawable?.apply {
				DrawableCompat.setTintList(
					this,
					PhotoSyncApp.buttonImageColorStateList(
						R.color.TBImageButtonColorLight,
						R.color.TBImageButtonColorDark
					)
				)
			}

			this@RemoteFolderListFragment.reloadButton?.apply {
				setOnClickListener { loadDirectory(true) }
			}


			this@RemoteFolderListFragment.orderButton = view.findViewById(R.id.order_button)
			// Required to get button tinting to work on API levels < 21
			this@RemoteFolderListFragment.orderButton?.drawable?.apply {
				DrawableCompat.setTintList(
					this,
					PhotoSyncApp.buttonImageColorStateList(
						R.color.TBImageButtonColorLight,
						R.color.TBImageButtonColorDark
					)
				)
			}

			this@RemoteFolderListFragment.orderButton?.apply {
				setOnClickListener {
					directorySortOrder = if (directorySortOrder == "asc") "desc" else "asc"
					loadDirectory(true)
				}
			}

			this@RemoteFolderListFragment.statusText = view.findViewById(R.id.status_text)

			(this as FolderBrowserActivity).pathInfoTitle?.apply {
				setOnClickListener {
					if (!isRootDirectory) {
						showFolderSelection((this@activity as FolderBrowserActivity).toolbarIcon)
					}
				}
			}
			this.pathInfoSelector?.apply {
				setOnClickListener {
					if (!isRootDirectory) {
						showFolderSelection((this@activity as FolderBrowserActivity).toolbarIcon)
					}
				}
			}
			this.toolbarIcon?.apply {
				setOnClickListener {
					if (!isRootDirectory) {
						showFolderSelection((this@activity as FolderBrowserActivity).toolbarIcon)
					}
				}
			}
			this.closeButton?.apply {
				setOnClickListener { view: View? ->
					this@activity.setResult(
						Activity.RESULT_CANCELED,
						Intent()
					)
					onCancelButtonClick(view)
				}
			}

			initRecyclerView()

			val intent = this.intent
			if (intent != null) {
				// If both extras are set, isTransfer takes precedence and the active configuration
				// is used.
				isTransfer = intent.getBooleanExtra("isTransfer", false)
				isCrossTransfer = intent.getBooleanExtra("isCrossTransfer", false)

				if (isTransfer) {
					this@RemoteFolderListFragment.config =
						PhotoSyncApp.getActiveServiceConfiguration()
				} else if (isCrossTransfer) {
					this@RemoteFolderListFragment.config =
						PhotoSyncApp.getCrossTargetServiceConfiguration()
					// Cross transfers reuse all behaviour guarded by isTransfer.
					isTransfer = true
				} else {
					this@RemoteFolderListFragment.config =
						PhotoSyncApp.getSettingsServiceConfiguration()
				}
				isStartedForResult = intent.getBooleanExtra("isStartedForResult", false)
			}

			if (this@RemoteFolderListFragment.config != null) {
				initClientConnection()
				setFolderStatus()
				initDirHistory()
			}

			loadDirectory(false)

			val filter = IntentFilter("com.elsavo.photosync.remotefolderchange-broadcast")
			// onViewCreated can run more than once for the same fragment instance, while onDestroy
			// unregisters only once, so a second registration is avoided.
			if (!ReceiverManager.isReceiverRegistered(_remoteAdapterChangedReceiver)) {
				ReceiverManager.registerReceiver(_remoteAdapterChangedReceiver, filter)
			}

		}
	}

	abstract fun onOKButtonClick(v: View?)
	abstract fun onCancelButtonClick(view: View?)

	/**
	 * On success, a browser started for a result reports RESULT_OK. Otherwise a cross transfer or
	 * a normal send is triggered by an app-wide broadcast. On cancel, only browsers started for a
	 * result set RESULT_CANCELED. The activity is finished in every case while one is attached.
	 */
	protected fun finishActivity(result: Boolean) {
		activity?.apply {
			if (result) {
				if (this@RemoteFolderListFragment.isStartedForResult) {
					setResult(Activity.RESULT_OK)
				} else if (this@RemoteFolderListFragment.isCrossTransfer) {
					val timerIntent = Intent("com.elsavo.photosync.webservice-cross")
					PhotoSyncApp.getAppContext().sendBroadcast(timerIntent)
				} else {
					val timerIntent = Intent("com.elsavo.photosync.webservice-send")
					PhotoSyncApp.getAppContext().sendBroadcast(timerIntent)
				}
			} else if (this@RemoteFolderListFragment.isStartedForResult) {
				setResult(Activity.RESULT_CANCELED)
			}
			finish()
		}
	}

	/**
	 * A tapped row is pushed onto the history and loaded without forcing a reload; a position with
	 * no item is ignored. Swipe-to-refresh shows the spinner and forces a reload.
	 */
	private fun initRecyclerView() {
		activity?.apply activity@{
			view?.apply {
				this@RemoteFolderListFragment.recyclerView = findViewById(R.id.folderbrowser)
				this@RemoteFolderListFragment.recyclerView?.let {
					SimpleItemClickSupport.addTo(it).setOnItemClickListener(object :
						SimpleItemClickSupport.OnItemClickListener {
						override
						fun onItemClicked(recyclerView: RecyclerView?, position: Int, v: View?) {
							adapter?.getItem(position)?.apply {
								appendHistoryEntry(this)
								loadDirectory(false)
							}
						}
					})
				}

				remoteFileLayoutManager = LinearLayoutManager(this@activity)
				recyclerView?.layoutManager = remoteFileLayoutManager

				adapter = FolderBrowserRecyclerAdapter(this@activity)
				recyclerView?.adapter = adapter

				recyclerView?.addItemDecoration(FolderListItemDecoration(resources))

				(findViewById<View>(R.id.container) as SwipeRefreshLayout?)?.apply {
					setColorSchemeResources(
						PhotoSyncApp.getResourceForTheme(
							R.color.TBPrimaryDarkColorLight,
							R.color.TBPrimaryDarkColorDark
						)
					)
					setOnRefreshListener {
						showRefreshStatus()
						loadDirectory(true)
					}
				}
			}
		}
	}

	/**
	 * Leaves the toolbar icon unchanged when the service has no matching icon resource or no
	 * configuration is set.
	 */
	fun setFolderStatus() {
		val activity = activity ?: return
		val config = config
		if (config != null) {
			val strID = toolbarActionButtonIconResource(config.service.target as PhotoSyncService)
			if (strID != null) {
				(activity as FolderBrowserActivity).toolbarIcon?.setImageResource(strID)
			}
		}
	}

	override fun onDestroy() {
		ReceiverManager.unregisterReceiver(_remoteAdapterChangedReceiver)
		super.onDestroy()
	}

	/**
	 * Removes `selected` entries from the top. Index 0 means the current folder, so nothing is
	 * reloaded for it. A value at or beyond the history size empties the history before loading.
	 */
	fun changeToHistoryEntry(selected: Int) {
		if (selected > 0) {
			// Drop the newest history entries
			for (x in 0 until selected) {
				history.removeLastOrNull()
			}
			loadDirectory(false)
		}
	}

	/**
	 * Directories always sort before files, whatever the setting. It returns 0 when there is no
	 * configuration or the sortFiles value is not recognised. Date ties fall back to ascending
	 * collator order, even for date_desc. Directories use a case-insensitive name order for the
	 * size settings. Extension ties break by ascending name in both directions. Example: with
	 * size_desc, files of 10 and 5 bytes return -1, so the larger one comes first.
	 * Collator.getInstance is fetched again on each comparison.
	 */
	fun compare(ex1: RemoteFile, ex2: RemoteFile): Int {
		val config = config ?: return 0
		val ex1ext = fileExtension(ex1.filename)
		val ex2ext = fileExtension(ex2.filename)

		if (ex1.isDirectory && ex2.isDirectory) {
			// Both parameters are directories
			if (config.sortFiles == "date_asc") {
				val dateComparison = ex1.creationDate.compareTo(ex2.creationDate)
				if (dateComparison == 0) {
					return Collator.getInstance(Locale.getDefault()).compare(ex1.filename, ex2.filename)
				} else {
					return dateComparison
				}
			} else if (config.sortFiles == "date_desc") {
				val dateComparison = ex2.creationDate.compareTo(ex1.creationDate)
				if (dateComparison == 0) {
					return Collator.getInstance(Locale.getDefault()).compare(ex1.filename, ex2.filename)
				} else {
					return dateComparison
				}
			} else if (config.sortFiles == "name_asc") {
				return Collator.getInstance(Locale.getDefault()).compare(ex1.filename, ex2.filename)
			} else if (config.sortFiles == "name_desc") {
				return Collator.getInstance(Locale.getDefault()).compare(ex2.filename, ex1.filename)
			} else if (config.sortFiles == "size_asc") {
				// Directories are sorted by name instead
				return ex1.filename.compareTo(ex2.filename, ignoreCase = true)
			} else if (config.sortFiles == "size_desc") {
				// Directories are sorted by name instead
				return ex2.filename.compareTo(ex1.filename, ignoreCase = true)
			} else if (config.sortFiles == "extension_asc") {
				if (ex1ext.equals(ex2ext, ignoreCase = true)) {
					return ex1.filename.compareTo(ex2.filename, ignoreCase = true)
				} else {
					return ex1ext.compareTo(ex2ext, ignoreCase = true)
				}
			} else if (config.sortFiles == "extension_desc") {
				if (ex1ext.equals(ex2ext, ignoreCase = true)) {
					return ex1.filename.compareTo(ex2.filename, ignoreCase = true)
				} else {
					return ex2ext.compareTo(ex1ext, ignoreCase = true)
				}
			}
		} else if (ex1.isDirectory && !ex2.isDirectory) {
			// ex1 directory, ex2 file
			return -1
		} else if (!ex1.isDirectory && ex2.isDirectory) {
			// ex1 file, ex2 directory
			return 1
		} else if (!ex1.isDirectory && !ex2.isDirectory) {
			// Both parameter are files
			if (config.sortFiles == "date_asc") {
				val dateComparison = ex1.creationDate.compareTo(ex2.creationDate)
				if (dateComparison == 0) {
					return Collator.getInstance(Locale.getDefault()).compare(ex1.filename, ex2.filename)
				} else {
					return dateComparison
				}
			} else if (config.sortFiles == "date_desc") {
				val dateComparison = ex2.creationDate.compareTo(ex1.creationDate)
				if (dateComparison == 0) {
					return Collator.getInstance(Locale.getDefault()).compare(ex1.filename, ex2.filename)
				} else {
					return dateComparison
				}
			} else if (config.sortFiles == "name_asc") {
				return Collator.getInstance(Locale.getDefault()).compare(ex1.filename, ex2.filename)
			} else if (config.sortFiles == "name_desc") {
				return Collator.getInstance(Locale.getDefault()).compare(ex2.filename, ex1.filename)
			} else if (config.sortFiles == "size_asc") {
				if (ex1.length < ex2.length) {
					return -1
				} else if (ex1.length == ex2.length) {
					return 0
				} else {
					return 1
				}
			} else if (config.sortFiles == "size_desc") {
				if (ex2.length < ex1.length) {
					return -1
				} else if (ex1.length == ex2.length) {
					return 0
				} else {
					return 1
				}
			} else if (config.sortFiles == "extension_asc") {
				if (ex1ext.equals(ex2ext, ignoreCase = true)) {
					return ex1.filename.compareTo(ex2.filename, ignoreCase = true)
				} else {
					return ex1ext.compareTo(ex2ext, ignoreCase = true)
				}
			} else if (config.sortFiles == "extension_desc") {
				if (ex1ext.equals(ex2ext, ignoreCase = true)) {
					return ex1.filename.compareTo(ex2.filename, ignoreCase = true)
				} else {
					return ex2ext.compareTo(ex1ext, ignoreCase = true)
				}
			}
		}
		return 0
	}

	/**
	 * In transfer mode with the memorize-folder preference off (it defaults to on), navigation
	 * always starts at the root. Otherwise the JSON array in pathHistory is rebuilt entry by
	 * entry. An empty or malformed array falls back to the root alone. Without a configuration the
	 * existing history is left untouched.
	 */
	protected open fun initDirHistory() {
		if (isTransfer && !PhotoSyncPrefs.getBooleanPreference(
				config,
				"pref_key_memorize_folder",
				true
			)
		) {
			// Do not preserve directory history, always start at the top
			history = ArrayList()
			history.add(this.getRoot())
			return
		}
		if (config != null) {
			try {
				history = ArrayList()
				val JSONString = config!!.pathHistory
				val ja = JSONArray(JSONString)
				var i = 0
				while (i < ja.length()) {
					val jo = ja.getJSONObject(i)
					val jf = RemoteFile(jo)
					history.add(jf)
					i++
				}

				if (history.size == 0) {
					history.add(getRoot())
				}
			} catch (ex: JSONException) {
				history = ArrayList()
				history.add(getRoot())
			}
		}
	}

	/**
	 * The inverse of initDirHistory. It writes each entry's JSON representation into pathHistory
	 * and saves the configuration. Without a configuration nothing is stored.
	 */
	open fun saveDirHistory() {
		val ja = JSONArray()
		for (file in history) {
			ja.put(file.jsonRepresentation)
		}
		if (config != null) {
			config!!.pathHistory = ja.toString()
			config!!.save()
		}
	}

	/**
	 * Handles the remote-folder-change broadcast. Reassigning the same adapter makes the
	 * RecyclerView drop its current item views and bind every row again. The null check runs
	 * before the coroutine is launched, and the assignment runs on the main thread.
	 */
	private inner class RemoteAdapterChangedReceiver : BroadcastReceiver() {

		override fun onReceive(context: Context, intent: Intent) {
			if (recyclerView != null) {
				uiScope.launch {
					recyclerView!!.adapter = adapter
				}
			}
		}
	}

	companion object {
		val TAG: String = "RemoteFolderListFragment"
	}
}
