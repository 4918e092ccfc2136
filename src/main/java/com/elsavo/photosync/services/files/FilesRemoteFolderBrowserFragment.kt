/*
 * Lets the user choose a local or USB (OTG) storage folder as the sync destination. It lists
 * folders through a FilesRESTClient and stores the chosen path and its volume details in the
 * configuration's preferences. The navigation history is kept as a JSON array of RemoteFile
 * entries, and the last entry is the current directory. Listing is gated on all-files access on
 * Android R and later for non-Play builds, and both listing and OK check that the folder is
 * writable. When access is missing, the code chains activity results: an explanation dialog, then
 * the storage picker, then a persisted URI grant, then a retry. USB broadcasts reload the list or
 * abort the activity as storage comes and goes.
 */
package com.elsavo.photosync.services.files

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.anggrayudi.storage.file.isWritable
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.startAlertDialogFor
import com.elsavo.extensions.otgPartitionFromPath
import com.elsavo.extensions.volumeRoot
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.saf.HybridFile
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.fragments.RemoteFolderListFragment
import com.elsavo.photosync.usb.USBDeviceManager
import kotlinx.coroutines.launch
import org.apache.log4j.Logger
import java.util.ArrayList
import java.util.Collections

/**
 * Open so that subclasses can override saveSelectedFolder while keeping the permission chains,
 * history persistence and USB handling.
 */
open class FilesRemoteFolderBrowserFragment : RemoteFolderListFragment() {

    /**
     * Stays null until initClientConnection runs with a non-null config. Every use goes through
     * ?., so listing, folder creation and volume lookup are silently skipped without it.
     */
    protected var client: FilesRESTClient? = null

    // Activity result launchers
    lateinit var usbDisconnectedContract: ActivityResultLauncher<Intent>
    /**
     * Launched only from the requestFullPermissionsContract callback. Its Boolean result comes
     * from RequestAllFilesAccessContract, not from the settings screen's result code.
     */
    lateinit var fullAccessPermissionContract: ActivityResultLauncher<Unit>
    /**
     * Receives the storage-tree pick made during the OK flow. On success it saves the folder; if
     * the folder is still not writable it reopens the dialog that leads back here.
     */
    lateinit var requestWritePermissionContract: ActivityResultLauncher<Intent>
    /**
     * Receives the storage-tree pick made while browsing. On success it reloads the listing; if
     * the folder is still not writable it reopens the dialog that leads back here.
     */
    lateinit var requestOtgPermissionContract: ActivityResultLauncher<Intent>
    lateinit var manageFilesAccessResultContract: ActivityResultLauncher<Intent>
    /**
     * Result of the all-files-access explanation dialog. Any result code moves on to the system
     * settings page.
     */
    lateinit var requestFullPermissionsContract: ActivityResultLauncher<Intent>
    /**
     * Result of the write-permission dialog in the OK flow, which opens the SD-card picker with
     * requestWritePermissionContract.
     */
    lateinit var requestOtgWritePermissionContract: ActivityResultLauncher<Intent>
    /**
     * Result of the write-permission dialog in the browse flow, which opens the SD-card picker
     * with requestOtgPermissionContract.
     */
    lateinit var requestOtgAccessPermissionContract: ActivityResultLauncher<Intent>

    /**
     * An empty history yields false here. getCurrentDirectory, by contrast, would first add the
     * root, so the two can disagree until that call runs.
     */
    val currentDirectoryIsRoot: Boolean
        get() {
            return if (history.size > 0) (history.last().fullpath == "/") else false
        }

    /**
     * Rebuilds history from the stored JSON. The blank default is not valid JSON array text, so
     * org.json throws JSONException and the history falls back to just the root. A stored "[]"
     * also ends with the root alone. A null config leaves the history untouched.
     */
    override fun initDirHistory() {
        val config = this.config
        if (config != null) {
            try {
                this.history = ArrayList()
                val historyJsonRepresentation = com.elsavo.photosync.settings.PhotoSyncPrefs.getStringPreference(config, "PREF_KEY_FILES_REMOTE_PATH_HISTORY", "")
                val jsonArray = org.json.JSONArray(historyJsonRepresentation)
                for (i in 0 until jsonArray.length()) {
                    val remoteFile = RemoteFile(jsonArray.getJSONObject(i))
                    this.history.add(remoteFile)
                }
                if (this.history.size == 0) {
                    this.history.add(getRoot())
                }
            } catch (e: org.json.JSONException) {
                this.history = ArrayList()
                this.history.add(getRoot())
            }
        }
    }

    /**
     * Order matters: the JSON is written to the preference before config.save(), so that save
     * includes it. The legacy remotePathHistory field is blanked on every save.
     */
    override fun saveDirHistory() {
        val historyJSONArray = org.json.JSONArray()
        for (file in this.history) {
            historyJSONArray.put(file.jsonRepresentation)
        }
        val config = this.config
        if (config != null) {
            com.elsavo.photosync.settings.PhotoSyncPrefs.setPreference(config, "PREF_KEY_FILES_REMOTE_PATH_HISTORY", historyJSONArray.toString())
            config.remotePathHistory = ""
            config.save()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val fragment = this
        // A true result means the app is now external storage manager. The listing is loaded, and
        // the app is restarted with the config id and current folder in the bundle so it can
        // reopen this browser. A false result, or a pre-R device, ends the activity with false.
        fullAccessPermissionContract = registerForActivityResult(RequestAllFilesAccessContract()) { result ->
            if (result) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    if (!android.os.Environment.isExternalStorageManager() && PhotoSyncPrefs.isNotForPlayStore) {
                        fragment.finishActivity(false)
                    } else {
                        fragment.loadDirectoryWithPermission(true)
                        val appStartBundle = Bundle()
                        fragment.config?.let {
                            appStartBundle.putLong("appstart_reopen_files_configuration", it.id)
                            appStartBundle.putString("appstart_reopen_files_destination_folder", fragment.getCurrentDirectory())
                        }
                        com.elsavo.photosync.PhotoSyncApp.INSTANCE.triggerRestart(appStartBundle)
                    }
                } else {
                    fragment.finishActivity(false)
                }
            } else {
                fragment.finishActivity(false)
            }
        }
        
        // Whatever the dialog returns, the activity finishes as cancelled, because the USB storage
        // being browsed is gone.
        usbDisconnectedContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (fragment.activity != null) {
                fragment.activity?.setResult(Activity.RESULT_CANCELED)
                fragment.activity?.finish()
            }
        }
        
        // On OK with a tree URI, persistable read and write access is taken so it survives
        // restarts, and the current folder's writability is checked again. A null URI does
        // nothing. A cancelled picker shows an error dialog whose result is routed to
        // emptyResultContract.
        requestWritePermissionContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
            if (res.resultCode == Activity.RESULT_OK) {
                if (fragment.activity != null) {
                    val treeUri = res.data?.data
                    if (treeUri != null) {
                        val contentResolver = com.elsavo.photosync.PhotoSyncApp.INSTANCE.contentResolver
                        val takeFlags = android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION or android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        contentResolver.takePersistableUriPermission(treeUri, takeFlags)
                        val hybridFile = com.elsavo.photosync.saf.HybridFile(fragment.getCurrentDirectory())
                        val file = hybridFile.documentFile
                        if (file.isWritable(com.elsavo.photosync.PhotoSyncApp.INSTANCE.appContext)) {
                            fragment.saveSelectedFolder()
                        } else {
                            val bundle = Bundle()
                            bundle.putString("ttitle", R.string.permission_request.resourceTranslation())
                            bundle.putString("tmessage", R.string.request_otg_write_permission.resourceTranslation())
                            bundle.putString("tpositive", R.string.text_continue.resourceTranslation())
                            bundle.putInt("dialogtype", 3)
                            fragment.activity?.let { it.startAlertDialogFor(fragment.requestOtgWritePermissionContract, bundle) }
                        }
                    }
                }
            } else {
                val bundle = Bundle()
                bundle.putString("ttitle", R.string.error.resourceTranslation())
                bundle.putString("tmessage", R.string.error_no_write_permission.resourceTranslation())
                bundle.putString("tpositive", R.string.cancel.resourceTranslation())
                bundle.putInt("dialogtype", 2)
                fragment.activity?.let { it.startAlertDialogFor(fragment.emptyResultContract, bundle) }
            }
        }
        
        // Same chain as the write flow, except success reloads the listing instead of saving, and
        // a retry is routed through requestOtgAccessPermissionContract.
        requestOtgPermissionContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
            if (res.resultCode == Activity.RESULT_OK) {
                if (fragment.activity != null) {
                    val treeUri = res.data?.data
                    if (treeUri != null) {
                        val contentResolver = com.elsavo.photosync.PhotoSyncApp.INSTANCE.contentResolver
                        val takeFlags = android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION or android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        contentResolver.takePersistableUriPermission(treeUri, takeFlags)
                        val hybridFile = com.elsavo.photosync.saf.HybridFile(fragment.getCurrentDirectory())
                        val file = hybridFile.documentFile
                        if (file.isWritable(com.elsavo.photosync.PhotoSyncApp.INSTANCE.appContext)) {
                            fragment.loadDirectory(true)
                        } else {
                            val bundle = Bundle()
                            bundle.putString("ttitle", R.string.permission_request.resourceTranslation())
                            bundle.putString("tmessage", R.string.request_otg_write_permission.resourceTranslation())
                            bundle.putString("tpositive", R.string.text_continue.resourceTranslation())
                            bundle.putInt("dialogtype", 3)
                            fragment.activity?.let { it.startAlertDialogFor(fragment.requestOtgAccessPermissionContract, bundle) }
                        }
                    }
                }
            } else {
                val bundle = Bundle()
                bundle.putString("ttitle", R.string.error.resourceTranslation())
                bundle.putString("tmessage", R.string.error_no_access_permission.resourceTranslation())
                bundle.putString("tpositive", R.string.cancel.resourceTranslation())
                bundle.putInt("dialogtype", 2)
                fragment.activity?.let { it.startAlertDialogFor(fragment.emptyResultContract, bundle) }
            }
        }
        
        // The result code is read but not acted on.
        manageFilesAccessResultContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            result.resultCode
        }
        
        requestFullPermissionsContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            fragment.fullAccessPermissionContract.launch(Unit)
        }
        
        requestOtgWritePermissionContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            PhotoSyncPrefs.startExternalSDCardSelection(fragment, fragment.requestWritePermissionContract, null)
        }
        
        requestOtgAccessPermissionContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            PhotoSyncPrefs.startExternalSDCardSelection(fragment, fragment.requestOtgPermissionContract, null)
        }

        // The launchers above are all registered before the base fragment's onViewCreated runs.
        super.onViewCreated(view, savedInstanceState)
        if (activity != null) {
            // Clears any subtitle the host action bar showed.
            val subtitle = ""
            (activity as AppCompatActivity).supportActionBar?.subtitle = subtitle
        }
    }

    /**
     * Has a side effect: an empty history gets the root added, so the return value always comes
     * from an existing entry.
     */
    override fun getCurrentDirectory(): String {
        if (this.history.size == 0) {
            this.history.add(getRoot())
        }
        return this.history.last().fullpath
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * On R and later, non-Play builds without all-files access get an explanation dialog instead
     * of a listing. Its result starts the requestFullPermissionsContract →
     * fullAccessPermissionContract chain.
     */
    override fun loadDirectory(reload: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!android.os.Environment.isExternalStorageManager() && PhotoSyncPrefs.isNotForPlayStore) {
                val bundle = Bundle()
                bundle.putString("ttitle", R.string.permission_request.resourceTranslation())
                bundle.putString("tmessage", R.string.request_all_file_access.resourceTranslation())
                bundle.putString("tpositive", R.string.text_continue.resourceTranslation())
                bundle.putInt("dialogtype", 3)
                activity?.let { it.startAlertDialogFor(requestFullPermissionsContract, bundle) }
            } else {
                loadDirectoryWithPermission(reload)
            }
        } else {
            loadDirectoryWithPermission(reload)
        }
    }

    /**
     * Runs on uiScope and does nothing once the fragment is detached from its activity.
     */
    protected fun disableBottomToolbar() {
        uiScope.launch {
            if (activity != null) {
                reloadButton?.setEnabled(false)
                orderButton?.setEnabled(false)
                addButton?.setEnabled(false)
            }
        }
    }

    protected fun enableBottomToolbar() {
        uiScope.launch {
            if (activity != null) {
                reloadButton?.setEnabled(true)
                orderButton?.setEnabled(true)
                addButton?.setEnabled(true)
            }
        }
    }

    /**
     * If the current path lies on an OTG partition whose device is no longer attached, the history
     * is reset to the root before loading. A non-OTG path gives an empty partition and skips this
     * reset.
     */
    private fun loadDirectoryWithPermission(reload: Boolean) {
        Logger.getLogger(TAG).debug(com.elsavo.photosync.PhotoSyncApp.INSTANCE.logInfo + "load current directory " + getCurrentDirectory())
        Logger.getLogger(TAG).debug(com.elsavo.photosync.PhotoSyncApp.INSTANCE.logInfo + "is device attached for partition " + otgPartitionFromPath(getCurrentDirectory()) + ": " + USBDeviceManager.isDeviceAttached(otgPartitionFromPath(getCurrentDirectory())))
        if (otgPartitionFromPath(getCurrentDirectory()).isNotEmpty() && !USBDeviceManager.isDeviceAttached(otgPartitionFromPath(getCurrentDirectory()))) {
            this.history = ArrayList()
            this.history.add(getRoot())
        }
        startWaiting()
        networkScope.launch {
            // The listener reports back through the two callbacks; failures go to the shared
            // loadDirectoryFailure handler.
            client?.loadDirectory(getCurrentDirectory(), object : LoadDirectoryListener {
                override fun onLoadDirectoryFailure(statusCode: Int, statusText: String?) {
                    loadDirectoryFailure(statusCode, statusText)
                }

                override fun onLoadDirectorySuccess(files: ArrayList<RemoteFile>) {
                    Logger.getLogger(TAG).debug(PhotoSyncApp.INSTANCE.logInfo + "found " + files.size + " entries")
                    // Only folders are shown in the browser
                    val directories = files.filter { it.isDirectory }
                    // Results arriving after the fragment has lost its activity are dropped.
                    if (activity != null) {
                        val dircontents = ArrayList(directories)
                        decryptNameIfNecessary(dircontents)
                        // Comparison ignores case. Only "asc" sorts ascending and any other value
                        // reverses the order, so "apps" and "Camera" come out as apps, Camera for
                        // "asc" and as Camera, apps otherwise.
                        val compareByName = { file1: RemoteFile, file2: RemoteFile ->
                            if (directorySortOrder == "asc") {
                                file1.filename.compareTo(file2.filename, true)
                            } else {
                                -file1.filename.compareTo(file2.filename, true)
                            }
                        }
                        Collections.sort(dircontents) { file1, file2 -> compareByName(file1, file2) }
                        // View changes are posted to uiScope, while the writability check below
                        // runs right after posting them.
                        uiScope.launch {
                            updatePathInfo()
                            adapter?.setEntries(dircontents)
                            adapter?.notifyDataSetChanged()
                            if (client != null) {
                                // At the root ("" or "/") the command button and toolbar are
                                // disabled, so the root itself cannot be selected or used for new
                                // folders.
                                if (getCurrentDirectory() != "" && getCurrentDirectory() != "/") {
                                    enableCommandButton()
                                    enableBottomToolbar()
                                } else {
                                    disableCommandButton()
                                    disableBottomToolbar()
                                }
                            }
                            hideRefreshStatus()
                        }
                        // Below the root, an unwritable folder triggers the browse-flow permission
                        // chain, which ends in requestOtgPermissionContract and a reload.
                        if (!currentDirectoryIsRoot && !HybridFile(getCurrentDirectory()).documentFile.isWritable(PhotoSyncApp.INSTANCE.appContext)) {
                            val bundle = Bundle()
                            bundle.putString("ttitle", R.string.permission_request.resourceTranslation())
                            bundle.putString("tmessage", R.string.request_otg_write_permission.resourceTranslation())
                            bundle.putString("tpositive", R.string.text_continue.resourceTranslation())
                            bundle.putInt("dialogtype", 3)
                            activity?.let { it.startAlertDialogFor(requestOtgAccessPermissionContract, bundle) }
                        }
                    }
                }
            })
        }
    }

    /**
     * Needs config. Without it client stays null and later calls do nothing.
     */
    override fun initClientConnection() {
        config?.let { client = FilesRESTClient(it) }
    }

    /**
     * Leaves without saving, reporting false to finishActivity.
     */
    override fun onCancelButtonClick(v: View?) {
        finishActivity(false)
    }

    /**
     * A writable folder is saved at once. Otherwise the OK-flow chain runs and saves from
     * requestWritePermissionContract once access is granted.
     */
    override fun onOKButtonClick(v: View?) {
        val hybridFile = com.elsavo.photosync.saf.HybridFile(getCurrentDirectory())
        val file = hybridFile.documentFile
        if (!file.isWritable(com.elsavo.photosync.PhotoSyncApp.INSTANCE.appContext)) {
            val bundle = Bundle()
            bundle.putString("ttitle", R.string.permission_request.resourceTranslation())
            bundle.putString("tmessage", R.string.request_otg_write_permission.resourceTranslation())
            bundle.putString("tpositive", R.string.text_continue.resourceTranslation())
            bundle.putInt("dialogtype", 3)
            activity?.let { it.startAlertDialogFor(requestOtgWritePermissionContract, bundle) }
        } else {
            saveSelectedFolder()
        }
    }

    /**
     * Stores the path, then, when a storage volume matches it, the volume uuid and root path (each
     * only if non-null) and its description. History and config are saved after that.
     * finishActivity(true) runs even when config is null and nothing was stored.
     */
    protected open fun saveSelectedFolder() {
        config?.let {
            com.elsavo.photosync.settings.PhotoSyncPrefs.setPreference(it, "PREF_KEY_FILES_REMOTE_PATH", getCurrentDirectory())
            val volume = client?.storageVolumeForPath(getCurrentDirectory())
            if (volume != null) {
                volume.uuid?.let { uuid ->
                    com.elsavo.photosync.settings.PhotoSyncPrefs.setPreference(it, "PREF_KEY_FILES_REMOTE_VOLUME_ID", uuid)
                }
                val file = volume.volumeRoot()
                if (file != null) {
                    com.elsavo.photosync.settings.PhotoSyncPrefs.setPreference(it, "PREF_KEY_FILES_REMOTE_VOLUME_ROOT", file.absolutePath)
                }
                com.elsavo.photosync.settings.PhotoSyncPrefs.setPreference(it, "PREF_KEY_FILES_REMOTE_VOLUME_DESCRIPTION", volume.getDescription(com.elsavo.photosync.PhotoSyncApp.INSTANCE.appContext))
            }
            this.saveDirHistory()
            it.save()
        }
        finishActivity(true)
    }

    /**
     * Success reloads through loadDirectory, so the new folder appears only after the permission
     * gate passes again. Failure shows the server status text in an error dialog.
     */
    override fun createFolder(foldername: String) {
        networkScope.launch {
            client?.createFolder(getCurrentDirectory(), foldername, object : com.elsavo.photosync.services.AbstractPhotoSyncTransferClient.CreateFolderListener {
                override fun onCreateFolderFailure(statusCode: Int, statusText: String) {
                    val bundle = Bundle()
                    bundle.putString("ttitle", R.string.error.resourceTranslation())
                    bundle.putString("tmessage", statusText)
                    bundle.putString("tpositive", R.string.cancel.resourceTranslation())
                    bundle.putInt("dialogtype", 2)
                    activity?.let { it.startAlertDialogFor(emptyResultContract, bundle) }
                }

                override fun onCreateFolderSuccess(result: Any?) {
                    loadDirectory(true)
                }
            })
        }
    }

    /**
     * Created with the fragment, registered in onCreate and unregistered in onDestroy.
     */
    private val usbConnectionLostReceiver: BroadcastReceiver = USBConnectionLostReceiver()
    private val usbAttachedDeviceReceiver: BroadcastReceiver = USBAttachedDeviceReceiver()

    /**
     * At the root a reload refreshes the available volumes. Deeper down the broadcast is ignored
     * while the current path still maps to a volume. Otherwise an error dialog is shown whose
     * result cancels the activity.
     */
    private inner class USBConnectionLostReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (currentDirectoryIsRoot) {
                loadDirectory(true)
            } else {
                if (config == null) return
                val client = client ?: return
                if (client.storageVolumeForPath(getCurrentDirectory()) != null) return
                // show alert
                if (activity != null) {
                    val bundle = Bundle()
                    bundle.putString("ttitle", R.string.error.resourceTranslation())
                    bundle.putString("tmessage", R.string.error_connection_to_usb_lost.resourceTranslation())
                    bundle.putString("tpositive", R.string.cancel.resourceTranslation())
                    bundle.putInt("dialogtype", 2)
                    activity?.let { it.startAlertDialogFor(usbDisconnectedContract, bundle) }
                }
            }
        }
    }

    /**
     * Only the root listing reloads on attach, since a newly attached device appears there.
     */
    private inner class USBAttachedDeviceReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (currentDirectoryIsRoot) {
                loadDirectory(true)
            }
        }
    }

    /**
     * Registration is skipped when ReceiverManager already reports the receiver as registered, so
     * a repeated onCreate does not register it twice.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val intentFilter = IntentFilter("com.elsavo.photosync.usbconnectionlost-broadcast")
        if (!com.elsavo.photosync.receiver.ReceiverManager.isReceiverRegistered(usbConnectionLostReceiver)) {
            com.elsavo.photosync.receiver.ReceiverManager.registerReceiver(usbConnectionLostReceiver, intentFilter)
        }
        val intentFilter2 = IntentFilter("com.elsavo.photosync.usbattachedstorage-broadcast")
        if (!com.elsavo.photosync.receiver.ReceiverManager.isReceiverRegistered(usbAttachedDeviceReceiver)) {
            com.elsavo.photosync.receiver.ReceiverManager.registerReceiver(usbAttachedDeviceReceiver, intentFilter2)
        }
    }

    /**
     * Exceptions from unregistering are swallowed, so teardown continues even if a receiver was
     * never registered.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            com.elsavo.photosync.receiver.ReceiverManager.unregisterReceiver(usbConnectionLostReceiver)
            com.elsavo.photosync.receiver.ReceiverManager.unregisterReceiver(usbAttachedDeviceReceiver)
        } catch (e: Exception) {
            
        }
    }

    /**
     * Opens the all-files-access settings page for this package. parseResult ignores the result
     * code and reports isExternalStorageManager. It is reached only through the Android R and
     * later branch of loadDirectory.
     */
    private class RequestAllFilesAccessContract : androidx.activity.result.contract.ActivityResultContract<Unit, Boolean>() {
        override fun createIntent(context: Context, input: Unit): Intent {
            val intent = android.content.Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
            intent.setData(android.net.Uri.fromParts("package", context.getPackageName(), null))
            return intent
        }

        override fun parseResult(resultCode: Int, intent: Intent?): Boolean {
            return android.os.Environment.isExternalStorageManager()
        }
    }

    companion object {
        /**
         * Logger name used for this browser's log4j debug output.
         */
        val TAG = "FilesRemoteFolderBrowserFragment"
    }
}
