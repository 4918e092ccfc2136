/*
 * Lets the user pick a remote album as the sync target and create new albums. initClientConnection
 * gets the client from config, and loadDirectory asks it for the album list. The listener
 * callbacks fill the adapter on uiScope and mark the entry whose fullpath matches
 * config.targetFolder as default. Tapping a writeable row moves that mark and records targetFolder
 * and targetFolderName, which onOKButtonClick saves. A new album's name comes back from
 * AddNewFolderSettingsActivity; createFolder then creates it, remembers it in createdFolders and
 * reloads the list.
 */
package com.elsavo.photosync.services.googleplus

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts

import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.startAlertDialogFor
import com.elsavo.extensions.startTabletAwareActivity
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.AddNewFolderSettingsActivity
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.fragments.FolderAddFragment
import com.elsavo.photosync.settings.fragments.RemoteGalleryListFragment

import kotlinx.coroutines.launch

import org.apache.log4j.Logger

class GooglePlusFolderBrowserFragment : RemoteGalleryListFragment(), GooglePlusRESTClient.LoadDirectoryListener {

	private var client: GooglePlusRESTClient? = null
	private var targetFolder: String? = null
	private var targetFolderName: String? = null
	/**
	 * Albums created while this fragment lives; merged into every later listing and never cleared.
	 */
	private val createdFolders = ArrayList<GooglePlusFile>()

	lateinit var addNewAlbumResultContract: ActivityResultLauncher<Intent>

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		showIcon = false

		addNewAlbumResultContract = registerForActivityResult(
			ActivityResultContracts.StartActivityForResult()
		) { result ->
			if (result.resultCode == Activity.RESULT_OK) {
				// The result is ignored unless it is RESULT_OK and carries a "result-foldername"
				// extra.
				result.data?.getStringExtra("result-foldername")?.let { foldername ->
					createFolder(foldername)
				}
			}
		}
	}

	override val listTitle: String
		get() = resourceTranslation(R.string.googleplus_albums)

	/**
	 * The reload flag is not used. While client is null, only startWaiting runs.
	 */
	override fun loadDirectory(reload: Boolean) {
		startWaiting()
		client?.let { client ->
			client.loadDirectory("", true, this, "")
			// The pending selection is reset to the saved config on each load, so an unconfirmed
			// pick is dropped.
			config?.let {
				targetFolder = it.targetFolder
				targetFolderName = PhotoSyncPrefs.getStringPreference(it, "pref-targetfoldername")
			}
		}
	}

	override fun initClientConnection() {
		config?.let {
			client = GooglePlusRESTClient.getInstance(it)
		}
	}

	override fun listType(): Int {
		return 1
	}

	override fun onGallerySelected(position: Int) {
		if (activity == null) {
			return
		}

		val adapter = adapter ?: return

		val folder = adapter.getItem(position) as GooglePlusFile
		// A read-only album shows an error dialog and leaves the current selection and select
		// button unchanged.
		if (!folder.isWriteable()) {
			val args = Bundle().apply {
				putString("ttitle", resourceTranslation(R.string.error))
				putString("tmessage", resourceTranslation(R.string.googleplus_notwriteable_error))
				putString("tpositive", resourceTranslation(R.string.cancel))
				putInt("dialogtype", 2)
			}
			activity?.let { act ->
				startAlertDialogFor(act, emptyResultContract, args)
			}
		} else {
			// Only the tapped row and rows that were default are redrawn, while the flag is
			// cleared on every item. Example: default at row 3, tap row 5 → rows 5 and 3 are
			// notified.
			val indexesToReload = mutableListOf<Int>().apply {
				add(position)
			}
			val count = adapter.getItemCount()
			for (i in 0 until count) {
				val iteratorFile = adapter.getItem(i) as GooglePlusFile
				if (iteratorFile.isDefault) {
					indexesToReload.add(i)
				}
				iteratorFile.makeDefault(false)
			}

			folder.makeDefault(true)

			targetFolder = folder.fullpath
			targetFolderName = folder.filename
			selectButton?.isEnabled = true

			for (i in indexesToReload) {
				adapter.notifyItemChanged(i)
			}
		}
	}

	override fun onLoadDirectorySuccess(files: ArrayList<GooglePlusFile>, nextPageToken: String?) {
		// Albums created in this session are shown alongside the loaded ones
		files.addAll(createdFolders.filter { created -> files.none { it.fullpath == created.fullpath } })

		// With no config, the adapter is not updated and the refresh status is not hidden.
		config?.let { conf ->
			for (entry in files) {
				if (entry.fullpath == conf.targetFolder) {
					entry.makeDefault(true)
				}
			}

			// The adapter gets a copy of the list, and the update runs on uiScope.
			uiScope.launch {
				adapter?.setEntries(ArrayList(files))
				adapter?.notifyDataSetChanged()
				hideRefreshStatus()
			}
		}
	}

	/**
	 * The status code and text are dropped here; the user sees a generic loading error.
	 */
	override fun onLoadDirectoryFailure(statusCode: Int, statusText: String) {
		uiScope.launch {
			hideRefreshStatus()

			val args = Bundle().apply {
				putString("ttitle", resourceTranslation(R.string.error))
				putString("tmessage", resourceTranslation(R.string.error_loading_directory))
				putString("tpositive", resourceTranslation(R.string.cancel))
				putInt("dialogtype", 2)
			}
			activity?.let { act ->
				startAlertDialogFor(act, emptyResultContract, args)
			}
		}
	}

	override val addNewFolderTitle: String
		get() = PhotoSyncApp.getMenuItemString(R.string.add_new_album)

	override fun addNewFolderDialog() {
		val bundle = Bundle().apply {
			putString("fragment", FolderAddFragment::class.java.name)
			putString("sectiontitle", resourceTranslation(R.string.add_new_album))
			putString("folderpreftitle", resourceTranslation(R.string.title))
			putString("folderprefhint", resourceTranslation(R.string.enter_album_name))
			// The album name is prefilled only for transfer or cross-transfer.
			if (isTransfer || isCrossTransfer) {
				putString("folderprefdefault", PhotoSyncApp.getActiveAlbumName())
			}

		}
		activity?.let { act ->
			startTabletAwareActivity(act, AddNewFolderSettingsActivity::class.java, addNewAlbumResultContract, bundle)
		}
	}

	override fun createFolder(foldername: String) {
		// The client is fetched from config again rather than using the client field.
		val client = GooglePlusRESTClient.getInstance(config)
		client.createFolder(foldername, object : GooglePlusRESTClient.CreateFolderListener {
			override fun onCreateFolderSuccess(foldername: String, folderId: String) {
				createdFolders.add(GooglePlusFile(foldername, folderId))
				// The reload also resets the pending selection from config, as in loadDirectory.
				networkScope.launch {
					loadDirectory(true)
				}
			}

			override fun onCreateFolderFailure(statusCode: Int, statusText: String) {
				val logger: Logger = Logger.getLogger(TAG)
				// The code and text are logged, and statusText is shown as the dialog message.
				logger.error(PhotoSyncApp.getLogInfo() + String.format("Error %1\$d: %2\$s", statusCode, statusText))
				uiScope.launch {
					val args = Bundle().apply {
						putString("ttitle", resourceTranslation(R.string.error))
						putString("tmessage", statusText)
						putString("tpositive", resourceTranslation(R.string.cancel))
						putInt("dialogtype", 2)
					}
					activity?.let { act ->
						startAlertDialogFor(act, emptyResultContract, args)
					}
				}
			}

		})
	}

	override val canCreateFolder: Boolean
		get() = true

	override fun onOKButtonClick(v: View?) {
		// Nothing happens until a folder has been chosen or loaded from config. The folder name
		// preference is written before config.save, then the activity finishes with true.
		targetFolder?.let { targetFolder ->
			config?.let { conf ->
				conf.targetFolder = targetFolder
				GooglePlusRESTClient.getInstance(conf).setPreference("pref-targetfoldername", targetFolderName)
				conf.save()
				finishActivity(true)
			}
		}
	}

	override fun onCancelButtonClick(v: View?) {
		// Finishes without saving, so the pending selection is discarded.
		finishActivity(false)
	}

	companion object {
		val TAG = "GooglePlusFolderBrowserFragment"
	}

}
