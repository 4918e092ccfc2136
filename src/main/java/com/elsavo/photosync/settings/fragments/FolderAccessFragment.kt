/*
 * Shows the folders the app holds persisted document-tree grants for, and lets the user add new
 * ones or release existing ones. The preference list hangs off root and is rebuilt from scratch by
 * addEntries whenever a grant is taken or released: a folder-selection entry, a category, a help
 * entry when no grants exist, then one deletable entry per grant. Folder selection goes through
 * requestWritePermissionContract, whose result handler persists read and write access before
 * rebuilding. Edit mode lives on the hosting activity, which is cast to both SettingsActivity and
 * CustomSettingsActivity, so it must be both.
 */
package com.elsavo.photosync.settings.fragments

import android.app.Activity
import android.content.Intent
import android.content.UriPermission
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.preference.PreferenceScreen
import com.elsavo.extensions.documentFolderRepresentation
import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.CustomSettingsActivity
import com.elsavo.photosync.fragments.PhotoSyncPreferenceFragment
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.SettingsActivity
import com.elsavo.photosync.settings.views.CustomEditablePreference
import com.elsavo.photosync.settings.views.CustomPreference
import com.elsavo.photosync.settings.views.CustomPreferenceCategory
import com.elsavo.photosync.settings.views.CustomSDCardHelpPreference
import kotlinx.coroutines.launch

class FolderAccessFragment : PhotoSyncPreferenceFragment() {

    /**
     * Assigned in onCreate and only read when the select-folder entry is clicked, so the lateinit
     * value exists by the time it is used.
     */
    lateinit var requestWritePermissionContract: ActivityResultLauncher<Intent>
    private var selectedUri: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        this.isEditable = true
        // Building the list before the launcher is registered works because addEntries only
        // captures the launcher inside a click listener, which reads it at click time.
        preferenceScreen = createPreferenceHierarchy()

        // Registration happens in onCreate because AndroidX requires result launchers to be
        // registered before the fragment is started.
        requestWritePermissionContract = this.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            result ->
            if (result.resultCode == Activity.RESULT_OK) {
                val activity = activity ?: return@registerForActivityResult
                val uri = result.data?.data ?: return@registerForActivityResult
                // Persisting read and write access keeps the grant across restarts, which puts it
                // in persistedUriPermissions so the addEntries call below lists it.
                activity.contentResolver.takePersistableUriPermission(
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                )
                addEntries()
            }
        }
    }

    /**
     * True once at least one persisted grant exists; with zero grants the help entry is shown and
     * deleting the last folder leaves edit mode.
     */
    override val hasEditableContent: Boolean
        get() = PhotoSyncApp.INSTANCE.contentResolver.persistedUriPermissions.size != 0

    /**
     * Returns null while the fragment is detached; otherwise root is assigned here so that
     * addEntries and the edit toggle can find the screen later.
     */
    private fun createPreferenceHierarchy(): PreferenceScreen? {
        val activity = activity ?: return null
        root = preferenceManager.createPreferenceScreen(activity)

        addEntries()

        return root
    }

    fun addEntries() {
        val activity = activity ?: return
        val screen = root ?: return

        // Clearing first stops each rebuild from appending duplicates of the entries already
        // shown.
        screen.removeAll()

        val selectFolderPref = CustomPreference(activity)
        selectFolderPref.setIcon(PhotoSyncApp.INSTANCE.getResourceForTheme(R.drawable.icon_sdcard_light, R.drawable.icon_sdcard_dark))
        selectFolderPref.setTitle(R.string.select_folder)
        selectFolderPref.setHasChildren(true)
        // Copying the activity's current mode makes rebuilt entries match the toolbar state rather
        // than resetting to normal mode.
        selectFolderPref.setEditMode((activity as SettingsActivity).editMode)
        selectFolderPref.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Taps are ignored while editing, so the picker only opens in normal mode.
                if (!(activity as SettingsActivity).editMode) {
                    PhotoSyncPrefs.startExternalSDCardSelection(this@FolderAccessFragment, requestWritePermissionContract, null)
                }
            }
        })
        screen.addPreference(selectFolderPref)

        val albumsCategory = CustomPreferenceCategory(activity)
        albumsCategory.setTitle(R.string.folders_with_access)
        screen.addPreference(albumsCategory)

        if (!hasEditableContent) {
            // If there's no SD card access yet, we present the user with a description how to obtain this
            screen.addPreference(CustomSDCardHelpPreference(activity))
        }

        // Iterate over the folders we at this point have access to and add these to the list
        val uriPermissionsList: MutableList<UriPermission>? = PhotoSyncApp.INSTANCE.contentResolver.persistedUriPermissions
        if (uriPermissionsList != null) {
            for (permission in uriPermissionsList) {
                addPreferenceToAlbumsScreen(screen, permission)
            }
        }
    }

    private fun addPreferenceToAlbumsScreen(screen: PreferenceScreen, permission: UriPermission) {
        val activity = activity ?: return
        val pref = CustomEditablePreference(activity)
        val uri = permission.uri
        // Key and title both come from the folder representation, so two grants that map to the
        // same text share one key.
        val uriName = uri.documentFolderRepresentation()
        pref.setKey(uriName)
        pref.setCanDelete(true)
        pref.setEditMode((activity as SettingsActivity).editMode)
        pref.setTitle(uriName)
        pref.setDeleteButtonClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The permission object was captured when this entry was built, so the grant
                // released is the one shown in this row.
                val permissionUri = permission.uri
                if (permissionUri != null) {
                    (activity as SettingsActivity).contentResolver.releasePersistableUriPermission(
                        permissionUri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    )

                    // Ensure the write permission dialog opens when entering the app next time
                    if (!PhotoSyncPrefs.hasWritePermissions()) {
                        PhotoSyncPrefs.setWritePermissionCheckOpen()
                    }
                }

                // Rebuilding drops the released folder from the list and, when none remain, brings
                // back the help entry.
                uiScope.launch {
                    addEntries()
                }

                // Read straight after the release, so deleting the last folder switches edit mode
                // off and slides the edit toolbar away.
                if (!hasEditableContent) {
                    (activity as SettingsActivity).editMode = false
                    val activity = this@FolderAccessFragment.requireActivity() as SettingsActivity
                    activity.slideOutEditToolbar()
                }
            }
        })
        screen.addPreference(pref)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Register a listener to set edit mode
        val activity = activity
        if (activity != null) {
            (activity as CustomSettingsActivity).editToolbarShowAddButton = this.showAddButton

            (activity as SettingsActivity).editButtonListener =
                object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        (activity as SettingsActivity).editMode = !(activity as SettingsActivity).editMode
                        val localScreen = root
                        if (localScreen != null) {
                            setEditMode((activity as SettingsActivity).editMode, localScreen)
                        }
                        preferenceRecyclerView?.adapter?.notifyDataSetChanged()
                    }
                }

            (activity as CustomSettingsActivity).addButtonListener =
                View.OnClickListener {
                    addButtonClick()
                }
        }
    }

    override fun onResume() {
        super.onResume()

        val title = R.string.write_permissions.resourceTranslation()
        // Runs on every resume, so the title is restored after returning from the folder picker.
        setActionBar(title, true, false)
    }

    companion object {

        private val TAG: String = "FolderAccessFragment"
    }
}
