/*
 * Lets the user browse folders in a B2 storage account, create folders or buckets, and save the
 * chosen path as the target folder. initClientConnection gets a shared client from the config.
 * loadDirectory asks that client to list the current directory, and the results come back through
 * the listener callbacks, which sort the folders and update the adapter in uiScope. Adding a
 * folder or bucket opens a settings activity; its result starts a network call, and the create
 * callbacks then reload the list or show an error dialog.
 */
package com.elsavo.photosync.services.backblaze

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.startAlertDialogFor
import com.elsavo.extensions.startTabletAwareActivity
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.AddNewFolderSettingsActivity
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.settings.fragments.FolderAddFragment
import com.elsavo.photosync.settings.fragments.RemoteFolderListFragment
import java.util.Collections
import java.util.Comparator
import kotlinx.coroutines.launch

class BackblazeFolderBrowserFragment : RemoteFolderListFragment(), BackblazeRESTClient.IB2ListFolderListener,
    BackblazeRESTClient.IB2CreateFolderListener {

    /**
     * Both launchers are lateinit and set only in onViewCreated, so opening the add dialog before
     * the view exists throws UninitializedPropertyAccessException.
     */
    lateinit var addNewBucketResultContract: ActivityResultLauncher<Intent>
    lateinit var addNewFolderResultContract: ActivityResultLauncher<Intent>

    /**
     * Stays null until initClientConnection finds a config. Calls made through client? are skipped
     * while it is null, but the add-folder title and dialog use client!! and would throw.
     */
    private var client: BackblazeRESTClient? = null

    companion object {
        val TAG = "BackblazeFolderBrowserFragment"
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        addNewFolderResultContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                val folderSettingsResultIntent = result.data
                if (folderSettingsResultIntent != null) {
                    // If the extra is missing, nothing is created. An empty name is still passed
                    // on, unlike in the bucket flow below.
                    val folderName = folderSettingsResultIntent.getStringExtra("result-foldername")
                    if (folderName != null) {
                        this.createFolder(folderName)
                    }
                }
            }
        }
        addNewBucketResultContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                val folderSettingsResultIntent = result.data
                if (folderSettingsResultIntent != null) {
                    val bucketName = folderSettingsResultIntent.getStringExtra("result-foldername")
                    if (bucketName != null) {
                        // If the switch extra is absent, the bucket is treated as not private.
                        val bucketIsPrivate = result.data?.getBooleanExtra("result-switch", false) ?: false
                        // An empty bucket name is dropped; the labelled return leaves only this
                        // lambda.
                        if (bucketName.isEmpty()) {
                            return@registerForActivityResult
                        }
                        this.createBucket(bucketName, bucketIsPrivate)
                    }
                }
            }
        }
    }

    override fun loadDirectory(reload: Boolean) {
        // The reload flag is ignored, so every call lists the directory again from the client.
        startWaiting()
        client?.listRequestForPath(getCurrentDirectory(), this@BackblazeFolderBrowserFragment)
    }

    override fun initClientConnection() {
        val config = config
        if (config != null) {
            client = BackblazeRESTClient.getInstance(config)
        }
    }


    override fun onCancelButtonClick(v: View?) {
        finishActivity(false)
    }

    override fun onOKButtonClick(v: View?) {
        // The path is written into config before save(), so the saved config holds it. If config
        // is null, only the history is saved, and the activity still finishes with true.
        config?.targetFolder = getCurrentDirectory()
        saveDirHistory()
        config?.save()
        finishActivity(true)
    }

    override fun onListFolderSuccess(folders: List<BackblazeFile>, files: List<BackblazeFile>) {
        // Names are decrypted in place before sorting, so the order follows the readable names.
        // Only folders reach the adapter.
        decryptNameIfNecessary(folders)
        decryptNameIfNecessary(files)

        // The comparison ignores case, so "beta", "Alpha" sorts to "Alpha", "beta".
        Collections.sort(folders, object : Comparator<BackblazeFile> {
            override fun compare(lhs: BackblazeFile, rhs: BackblazeFile): Int {
                return lhs.filename.compareTo(rhs.filename, ignoreCase = true)
            }
        })

        uiScope.launch {
            updatePathInfo()

            // This cast needs the client to deliver an ArrayList; any other List type throws
            // ClassCastException.
            adapter?.setEntries(folders as ArrayList<RemoteFile>)
            adapter?.notifyDataSetChanged()
            val config = config
            // Nothing can be selected at the root when no bucket directory is configured
            if (getCurrentDirectory() == "/" && config != null && config.directory?.isEmpty() == true) {
                // A null directory does not compare equal to true, so in that case the button
                // stays enabled even at the root.
                disableCommandButton()
            } else {
                enableCommandButton()
            }
            hideRefreshStatus()
        }
    }

    override fun onListFolderFailure(e: Exception) {
        // The exception's hash code is used as the error id, and the message may be null.
        loadDirectoryFailure(e.hashCode(), e.localizedMessage)
    }

    override fun getAddNewFolderTitle(): String {
        // Both "/" and the empty string count as the root. Here `or` and `and` evaluate both
        // sides, so client!! is always dereferenced.
        val isRoot = (getCurrentDirectory() == "/") or (getCurrentDirectory() == "")
        if (isRoot and (client!!.b2Directory.length < 1)) {
            return resources.getString(R.string.add_new_bucket)
        }
        return resources.getString(R.string.add_new_folder)
    }

    override fun addNewFolderDialog() {
        val isRoot = (getCurrentDirectory() == "/") or (getCurrentDirectory() == "")
        // At the root without a bucket directory, a new bucket is created instead of a folder
        if (isRoot and (client!!.b2Directory.length < 1)) {
            // Only the bucket form shows the switch, and it defaults to off, which matches the
            // false fallback in the bucket result handler.
            val settingsArguments = Bundle().apply {
                putString("fragment", FolderAddFragment::class.java.name)
                putString("sectiontitle", getAddNewFolderTitle())
                putString("folderpreftitle", resourceTranslation(R.string.bucket))
                putString("folderprefhint", resourceTranslation(R.string.enter_bucket_name))
                putString("switchtitle", resourceTranslation(R.string.permission_private))
                putBoolean("showswitch", true)
                putBoolean("switchdefault", false)
            }
            // If the fragment is detached, activity is null and nothing opens.
            activity?.let { startTabletAwareActivity(it, AddNewFolderSettingsActivity::class.java, addNewBucketResultContract, settingsArguments) }
        }
        else {
            val settingsArguments = Bundle().apply {
                putString("fragment", FolderAddFragment::class.java.name)
                putString("sectiontitle", getAddNewFolderTitle())
                putString("folderpreftitle", resourceTranslation(R.string.folder))
                putString("folderprefhint", resourceTranslation(R.string.enter_folder_name))
            }
            activity?.let { startTabletAwareActivity(it, AddNewFolderSettingsActivity::class.java, addNewFolderResultContract, settingsArguments) }
        }
    }

    fun createBucket(bucketname: String, isPrivate: Boolean) {
        networkScope.launch {
            // This fragment is passed as the create listener, so the outcome arrives in
            // onCreateFolderSuccess or onCreateFolderFailure.
            client?.b2_create_bucket(bucketname, isPrivate, this@BackblazeFolderBrowserFragment)
        }
    }

    override fun createFolder(foldername: String) {
        networkScope.launch {
            // getCurrentDirectory() is read when the coroutine runs, so the folder is created
            // wherever the browser is at that moment.
            client?.createFolderInPath(
                getCurrentDirectory(),
                foldername,
                this@BackblazeFolderBrowserFragment
            )
        }
    }

    override fun onCreateFolderSuccess(etag: String) {
        // Lists the same directory again so the new entry appears; the etag is not used.
        loadDirectory(true)
    }

    override fun onCreateFolderFailure(e: Exception) {
        uiScope.launch {
            // Uses the exception's message, or generic text when it has none, and offers only a
            // cancel button.
            val alertSettings = Bundle().apply {
                putString("ttitle", resourceTranslation(R.string.error))
                putString("tmessage", e.localizedMessage ?: resourceTranslation(R.string.error_creating_folder))
                putString("tpositive", resourceTranslation(R.string.cancel))
                putInt("dialogtype", 2)
            }
            activity?.let { startAlertDialogFor(it, emptyResultContract, alertSettings) }
        }
    }

}
