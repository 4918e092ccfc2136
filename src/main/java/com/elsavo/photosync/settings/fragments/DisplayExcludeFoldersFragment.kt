/*
 * Shows a settings screen with a display-type entry and one row per folder path stored under
 * "pref_key_excluded_folders". Users add folders through the system folder-tree picker and remove
 * them with each row's delete button. The in-memory excludedFolders list is changed first, then
 * written back through PhotoSyncPrefs, and then applyChanges flags a media store update.
 * addEntries rebuilds the whole screen from that list on resume, on return to the top of the back
 * stack, after a delete, and when the change broadcast arrives. The broadcast receiver is
 * registered in onCreate and unregistered in onDestroy.
 */
package com.elsavo.photosync.settings.fragments

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Environment
import android.provider.DocumentsContract
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.preference.PreferenceScreen
import com.elsavo.extensions.documentUriToFolder
import com.elsavo.extensions.pathToDocumentUri
import com.elsavo.extensions.removeTrailingSlashes
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.stringByAddingPathComponent
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.CustomSettingsActivity
import com.elsavo.photosync.fragments.PhotoSyncPreferenceFragment
import com.elsavo.photosync.receiver.ReceiverManager
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.views.CustomEditablePreference
import com.elsavo.photosync.settings.views.CustomPreference
import com.elsavo.photosync.settings.views.CustomPreferenceCategory
import java.io.File
import kotlinx.coroutines.launch
import org.apache.log4j.Logger

class DisplayExcludeFoldersFragment : PhotoSyncPreferenceFragment(), SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Read once when the fragment is constructed. Adding and deleting change this list in place,
     * and only the broadcast receiver replaces it with a fresh read from preferences.
     */
    var excludedFolders = PhotoSyncPrefs.getArrayListPreference("pref_key_excluded_folders")
    /**
     * One receiver instance is kept so that onDestroy unregisters the same object onCreate
     * registered.
     */
    private val excludeFolderChangedReceiver: BroadcastReceiver = ExcludeFolderChangedReceiver()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        super.isEditable = true
        super.showAddButton = true
        // The hierarchy is built before the receiver is registered, so a broadcast arriving
        // afterwards always finds a root to rebuild.
        setPreferenceScreen(this.createPreferenceHierarchy())

        val filter = IntentFilter("com.elsavo.photosync.excludefolderchanged-broadcast")

        // The check stops the same receiver instance from being registered twice with
        // ReceiverManager.
        if (!ReceiverManager.isReceiverRegistered(this.excludeFolderChangedReceiver)) {
            ReceiverManager.registerReceiver(this.excludeFolderChangedReceiver, filter)
        }
    }

    override fun addButtonClick() {
        val activity = this.getActivity()

        if (activity != null) {
            // The cast throws if the host is not a CustomSettingsActivity. While edit mode is on,
            // the add button does nothing.
            val editMode = (activity as CustomSettingsActivity?)!!.editMode

            if (!editMode) {
                val intentSelectDir = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                // The starting location is the external storage path with trailing slashes removed
                // and "Pictures" appended. If that cannot be turned into a document URI, the
                // picker opens at its own default location.
                val mediaFolder = Environment.getExternalStorageDirectory().toString()
                val documentUri = mediaFolder.removeTrailingSlashes()
                    .stringByAddingPathComponent("Pictures")
                    .pathToDocumentUri()

                if (documentUri != null) {
                    intentSelectDir.putExtra(DocumentsContract.EXTRA_INITIAL_URI, documentUri)
                }

                // The chosen folder comes back through storageDirectorySelectionContract, declared
                // further down.
                this.storageDirectorySelectionContract.launch(intentSelectDir)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val screen = preferenceScreen
        val sharedPreferences = screen?.sharedPreferences
        // onResume registers the same listener again and onPause unregisters it, so it is active
        // only while the fragment is resumed.
        sharedPreferences?.registerOnSharedPreferenceChangeListener(this)

        this.updateSettings()
    }

    override val hasEditableContent: Boolean get() {
        return true
    }

    protected fun updateSettings() { }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
    }

    /**
     * Maps the stored folder type to an index: "include" gives 0, "exclude" gives 1, and any other
     * value, or no value, falls back to 0.
     */
    private val showHideFolderIndex: Int
        get() {
            val type = PhotoSyncPrefs.getStringPreference("pref_key_showhide_foldertype", "include")
            if (type == "include") return 0
            else if (type == "exclude") return 1
            return 0 // Default to include
        }

    /**
     * If no activity is attached, no new root is created, and the method returns whatever root
     * already holds, which may be null.
     */
    protected fun createPreferenceHierarchy(): PreferenceScreen? {
        this.activity?.let { anActivity ->
            this.setRoot(this.preferenceManager.createPreferenceScreen(anActivity))

            this.root?.let {
                this.addEntries(it)
            }
        }

        return this.getRoot()
    }

    /**
     * The method is called repeatedly to refresh the screen. Clearing the screen first means each
     * call rebuilds the rows instead of adding a second copy of them.
     */
    override fun addEntries(screen: PreferenceScreen) {
        val anActivity = activity
        if (anActivity != null) {
            screen.removeAll()

            val category = CustomPreferenceCategory(anActivity)
            category.setTitle(R.string.display_type)
            screen.addPreference(category)

            val typePref = CustomPreference(anActivity!!, 1)
            typePref.setHasChildren(!false)
            typePref.key = "pref_key_showhide_foldertype"
            typePref.setTitle(R.string.display_type)
            // A tap pushes the folder-type fragment. A NullPointerException from the
            // missing-activity path is logged rather than thrown.
            typePref.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val activity = anActivity

                    try {
                        (activity as CustomSettingsActivity?)!!
                            .pushPreferenceFragmentWithClassname(DisplayExcludeFoldersFolderTypeFragment::class.java.name, null)
                    } catch (e: NullPointerException) {
                        Logger.getLogger(ServiceSettingsFragment.TAG)
                            .error(PhotoSyncApp.getLogInfo()
                                    + PhotoSyncApp.getExceptionMessage(
                                e,
                                "Cannot open fragment DisplayExcludeFoldersFolderTypeFragment: "
                            )
                            )
                    }
                }
            })
            // The summary shows include only when the stored value is exactly "include" or absent;
            // any other value shows the exclude summary.
            if (PhotoSyncPrefs.getStringPreference("pref_key_showhide_foldertype", "include") == "include") {
                typePref.setSummary(R.string.showhide_folder_include)
            } else {
                typePref.setSummary(R.string.showhide_folder_exclude)
            }
            screen.addPreference(typePref)

            val folderCategory = CustomPreferenceCategory(anActivity!!)
            folderCategory.setTitle(R.string.folders)
            screen.addPreference(folderCategory)

            // One row is added per stored path, in list order, under the Folders category.
            for (fullpath in this.excludedFolders) {
                this.addPreferenceToExcludedFolders(screen, fullpath)
            }
        }
    }

    /**
     * Each row uses the full path as its key and summary and the last path component as its title.
     * For example, "/storage/emulated/0/DCIM" is titled "DCIM". Editing is turned off and deleting
     * is turned on.
     */
    private fun addPreferenceToExcludedFolders(
        excludedFolders: PreferenceScreen,
        fullpath: String?
    ) {
        val attachedActivity = activity
        if (attachedActivity != null) {
            val excludeFolderPreference = CustomEditablePreference(attachedActivity!!)
            excludeFolderPreference.setCanEdit(false)
            excludeFolderPreference.setCanDelete(true)
            excludeFolderPreference.key = fullpath
            excludeFolderPreference.setTitle(File(fullpath).name)
            excludeFolderPreference.setSummary(fullpath)
            // The row starts in the activity's current edit mode, so rows rebuilt during editing
            // keep showing their delete controls.
            excludeFolderPreference.setEditMode((requireActivity() as CustomSettingsActivity).editMode)
            excludeFolderPreference.setDeleteButtonClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // remove drops only the first matching entry. Duplicates are kept out when
                    // folders are added, so this removes the folder completely. The list is
                    // persisted before the rebuild is launched.
                    this@DisplayExcludeFoldersFragment.excludedFolders!!.remove(fullpath)
                    PhotoSyncApp.setRefreshNeeded(true)
                    PhotoSyncPrefs.setArrayListPreference(
                        "pref_key_excluded_folders",
                        this@DisplayExcludeFoldersFragment.excludedFolders
                    )

                    // The rebuild runs later on the UI scope. applyChanges below therefore runs
                    // before the new rows appear.
                    this@DisplayExcludeFoldersFragment.getUiScope().launch {
                        this@DisplayExcludeFoldersFragment.root?.let {
                            this@DisplayExcludeFoldersFragment.addEntries(it)
                        }

                        this@DisplayExcludeFoldersFragment.populateSettings()
                        this@DisplayExcludeFoldersFragment.updateSettings()
                    }

                    if (!this@DisplayExcludeFoldersFragment.hasEditableContent) {
                        (attachedActivity as CustomSettingsActivity?)!!.editMode = false
                        (requireActivity() as CustomSettingsActivity).slideOutEditToolbar()
                    }
                    this@DisplayExcludeFoldersFragment.applyChanges()
                }
            })
            excludeFolderPreference.setEditButtonClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val activity = attachedActivity
                    try {
                        val bundle = Bundle()
                        // The edit fragment receives the row's full path under the "excludefolder"
                        // key.
                        bundle.putString("excludefolder", fullpath)
                        (activity as CustomSettingsActivity?)!!
                            .pushPreferenceFragmentWithClassname(DisplayExcludeFoldersFolderEditFragment::class.java.name, bundle)
                    } catch (e: NullPointerException) {
                        Logger.getLogger(MainSettingsFragment.TAG)
                            .error(
                                PhotoSyncApp.getLogInfo()
                                        + PhotoSyncApp.getExceptionMessage(
                                    e,
                                    "Cannot open fragment DisplayExcludeFoldersFolderEditFragment: "
                                )
                            )
                    }
                }
            })

            excludedFolders.addPreference(excludeFolderPreference)
        }
    }

    override fun populateSettings() {
        getActivity()
    }

    /**
     * Sets the action bar title, then rebuilds from the in-memory list without reloading it from
     * preferences.
     */
    private fun callOnResume() {
        setActionBar(R.string.exclude_folders.resourceTranslation(), true, false)

        this.getUiScope().launch {
            this@DisplayExcludeFoldersFragment.root?.let {
                this@DisplayExcludeFoldersFragment.addEntries(it)
            }

            this@DisplayExcludeFoldersFragment.populateSettings()
        }
    }

    override fun backStackChanged() {
        super.backStackChanged()

        // Refreshes only when this fragment is visible again, for example after the type or edit
        // fragment pushed from here is popped.
        if (this.onTopOfStack) {
            this.callOnResume()
        }
    }

    override fun onResume() {
        super.onResume()

        this.callOnResume()

        val screen = preferenceScreen
        if (screen != null) {
            screen.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
        }
    }

    override fun onPause() {
        super.onPause()

        val screen = preferenceScreen
        if (screen != null) {
            screen.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
        }

        // Preferences are saved every time the fragment pauses, after its change listener has been
        // removed.
        PhotoSyncPrefs.save()
    }

    fun applyChanges() {
        PhotoSyncPrefs.needsMediaStoreUpdate()
    }

    override fun onDestroy() {
        super.onDestroy()

        try {
            // Unregistering can fail if the receiver was never registered or ReceiverManager holds
            // no reference. Both failures are logged so that destruction continues.
            ReceiverManager.unregisterReceiver(this.excludeFolderChangedReceiver)
        } catch (e: IllegalArgumentException) {
            Logger.getLogger(TAG)
                .error(PhotoSyncApp.getLogInfo() + "onDestroy" + PhotoSyncApp.getExceptionMessage(
                    e,
                    ": "
                ))
        } catch (e: NullPointerException) {
            Logger.getLogger(TAG)
                .error(PhotoSyncApp.getLogInfo() + "onDestroy" + PhotoSyncApp.getExceptionMessage(
                    e,
                    ": "
                ))
        }
    }

    inner class ExcludeFolderChangedReceiver :
        BroadcastReceiver() {
        /**
         * applyChanges runs right away. The list is then reread from preferences inside the
         * coroutine so that the rebuilt rows match what the other screen stored.
         */
        override fun onReceive(context: Context?, intent: Intent?) {
            this@DisplayExcludeFoldersFragment.applyChanges()

            this@DisplayExcludeFoldersFragment.getUiScope().launch {
                this@DisplayExcludeFoldersFragment.excludedFolders =
                    PhotoSyncPrefs.getArrayListPreference("pref_key_excluded_folders")

                this@DisplayExcludeFoldersFragment.root?.let {
                    this@DisplayExcludeFoldersFragment.addEntries(it)
                }

                this@DisplayExcludeFoldersFragment.populateSettings()
                this@DisplayExcludeFoldersFragment.updateSettings()
            }
        }
    }

    /**
     * Registering in a property initializer happens at construction, before the fragment is
     * created, as the Activity Result API requires.
     */
    val storageDirectorySelectionContract: ActivityResultLauncher<Intent> =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            val anActivity: Activity? = getActivity()
            // Cancelling the picker, or getting a result while detached, leaves the list and
            // preferences untouched.
            if (anActivity != null && result.getResultCode() == Activity.RESULT_OK) {
                val data = result.getData()
                if (data != null) {
                    val treeUri = data.data
                    if (treeUri != null) {
                        // The tree URI is converted to a folder path, the same form used as row
                        // keys and titles.
                        var folderName = treeUri.documentUriToFolder()
                        // Picking a folder that is already listed adds no duplicate, but the list
                        // is still written and applyChanges still runs.
                        if (!this.excludedFolders!!.contains(folderName)) {
                            this.excludedFolders!!.add(folderName)
                        }
                        PhotoSyncPrefs.setArrayListPreference(
                            "pref_key_excluded_folders",
                            this.excludedFolders
                        )
                        this.applyChanges()
                    }
                }
            }
        }

    companion object {
        val TAG: String = "DisplayExcludeFoldersFragment"
    }
}
