/*
 * Lets the user browse remote Zenfolio folders, create new ones and pick one as the sync target,
 * on top of the shared RemoteFolderListFragment. loadDirectory asks the REST client for the
 * listing of getCurrentDirectory, and the client answers through onLoadDirectorySuccess or
 * onLoadDirectoryFailure. Adding a folder opens a settings screen from addNewFolderDialog; the
 * launcher registered in onCreate reads its result and calls createFolder, and a successful create
 * reloads the listing. The client is set only when initClientConnection finds a config; until then
 * loads and creates are skipped.
 */
package com.elsavo.photosync.services.zenfolio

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
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.settings.fragments.FolderAddFragment
import com.elsavo.photosync.settings.fragments.RemoteFolderListFragment
import kotlinx.coroutines.launch

class ZenfolioFolderBrowserFragment : RemoteFolderListFragment(), ZenfolioRESTClient.LoadDirectoryListener, ZenfolioRESTClient.CreateFolderListener {
    /**
     * Null until initClientConnection runs with a config; every call made through it is skipped
     * while it is null.
     */
    private var client: ZenfolioRESTClient? = null

    /**
     * Registered in onCreate because result launchers must be registered before the fragment
     * starts; addNewFolderDialog hands it to the settings screen.
     */
    lateinit var addNewGroupOrGalleryResultContract: ActivityResultLauncher<Intent>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        addNewGroupOrGalleryResultContract = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            // handle only default okay result
            if (result.resultCode == Activity.RESULT_OK) {
                result.data?.let { resultIntent ->
                    resultIntent.getStringExtra("result-foldername")?.apply {

                        // A missing intent or missing extra counts as false; true makes
                        // createFolder send folder type 1, false sends 0.
                        val isGallery = result.data?.getBooleanExtra(
                            "result-switch",
                            false
                        ).let { it ?: false }

                        val isPublic = result.data?.getBooleanExtra(
                            "result-secondswitch",
                            false
                        ).let { it ?: false }

                        val createNewFolderWithResultInfo = {
                            createFolder(this, if (isGallery) 1 else 0, isPublic)
                        }

                        // we should have some text here
                        if (this.isEmpty()) {
                            // An empty title ends the callback here, so no create request is sent.
                            return@apply
                        }
                        createNewFolderWithResultInfo()
                    }
                }
            }
        }
    }

    override fun loadDirectory(reload: Boolean) {
        // The waiting state is shown before the request; onLoadDirectorySuccess hides the refresh
        // status once the listing arrives.
        startWaiting()
        client?.loadDirectories(getCurrentDirectory(), this)
    }

    /**
     * The last entry of the navigation history is the current folder; with an empty history the
     * root path is used.
     */
    override fun getCurrentDirectory(): String =
        if (history.size> 0) history.last().fullpath else getRoot().fullpath

    override fun initClientConnection() {
        config?.let {
            client = ZenfolioRESTClient.getInstance(it)
        }
    }

    override fun onCancelButtonClick(v: View?) {
        finishActivity(false)
    }

    override fun onOKButtonClick(v: View?) {
        config?.let {
            it.targetFolder = getCurrentDirectory()
            // Also stores the chosen folder's display name, taken from the last history entry, as
            // a client preference before the config is saved.
            ZenfolioRESTClient.getInstance(it).setPreference("pref-targetfoldername", history.last().filename)
            saveDirHistory()
            it.save()
            finishActivity(true)
        }
    }

    override fun onLoadDirectorySuccess(files: ArrayList<ZenfolioFile>) {
        // Copies the Zenfolio entries into a RemoteFile list so the inherited compare can order
        // them.
        val sortedFiles = ArrayList<RemoteFile>(files)
        sortedFiles.sortWith { file1: RemoteFile, file2: RemoteFile ->
            compare(
                file1,
                file2
            )
        }
        // All view updates after sorting run in uiScope.
        uiScope.launch {
            updatePathInfo()
            adapter?.setEntries(sortedFiles)
            adapter?.notifyDataSetChanged()
            // A path containing ':' enables the command button, so only such folders can be
            // confirmed; canCreateFolder uses the opposite test, so a path with ':' can be picked
            // but gets no new subfolders.
            if (getCurrentDirectory().contains(":")) {
                enableCommandButton()
            } else {
                disableCommandButton()
            }
            hideRefreshStatus()
        }
    }

    override fun canCreateFolder(): Boolean {
        return !getCurrentDirectory().contains(":")
    }

    override fun onLoadDirectoryFailure(statusCode: Int, statusText: String) {
        loadDirectoryFailure(statusCode, statusText)
    }

    override fun getAddNewFolderTitle(): String =
        PhotoSyncApp.getMenuItemString(R.string.add_new_group_or_gallery)

    /**
     * Describes the FolderAddFragment form through Bundle keys: a title field plus two switches,
     * both off by default, whose values come back as result-switch and result-secondswitch.
     */
    override fun addNewFolderDialog() {
        val settingsData = Bundle()
        settingsData.putString("fragment", FolderAddFragment::class.java.getName())
        settingsData.putString("sectiontitle", resourceTranslation(R.string.add_new_group_or_gallery))
        settingsData.putString("folderpreftitle", resourceTranslation(R.string.title))
        settingsData.putString("folderprefhint", resourceTranslation(R.string.enter_title))
        settingsData.putString("switchtitle", resourceTranslation(R.string.gallery))
        settingsData.putBoolean("showswitch", true)
        settingsData.putBoolean("switchdefault", false)
        settingsData.putString("secondswitchtitle", resourceTranslation(R.string.permission_public))
        settingsData.putBoolean("showsecondswitch", true)
        settingsData.putBoolean("secondswitchdefault", false)
        activity?.startTabletAwareActivity(
            AddNewFolderSettingsActivity::class.java,
            addNewGroupOrGalleryResultContract,
        settingsData)
    }

    fun createFolder(foldername: String, folderType: Int, isPublic: Boolean) {
        client?.createFolder(getCurrentDirectory(), foldername, folderType, isPublic, this)
    }

    /**
     * Reloads the current folder so the new one is listed; the returned id is not used.
     */
    override fun onCreateFolderSuccess(folderId: String) {
        loadDirectory(true)
    }

    override fun onCreateFolderFailure(statusCode: Int, statusText: String) {
        // Shows the server's status text in an alert with a single cancel button; the status code
        // is not shown.
        val errorBundle = Bundle()
        errorBundle.putString("ttitle", resourceTranslation(R.string.error))
        errorBundle.putString("tmessage", statusText)
        errorBundle.putString("tpositive", resourceTranslation(R.string.cancel))
        errorBundle.putInt("dialogtype", 2)
        activity?.startAlertDialogFor(emptyResultContract,errorBundle)
    }

    companion object {
        val TAG = "ZenfolioFolderBrowserFragment"
    }
}
