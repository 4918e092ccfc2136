package com.elsavo.photosync.services.adobecloud

import android.os.Bundle
import android.view.View
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.startAlertDialogFor
import com.elsavo.photosync.R
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.settings.fragments.RemoteFolderListFragment
import kotlinx.coroutines.launch

/**
 * Lists the albums of the Lightroom catalog through AdobeCloudRESTClient. An album ("/<album id>") can be chosen as
 * the target; new albums are made at the top level.
 */
class AdobeCloudFolderBrowserFragment : RemoteFolderListFragment(), AdobeCloudRESTClient.LoadDirectoryListener, AbstractPhotoSyncTransferClient.CreateFolderListener {
    private var client: AdobeCloudRESTClient? = null

    override fun loadDirectory(reload: Boolean) {
        startWaiting()
        client?.loadDirectories(getCurrentDirectory(), this)
    }

    /**
     * This is the deepest visited album, or root when history is empty.
     */
    override fun getCurrentDirectory(): String =
        if (history.size > 0) history.last().fullpath else getRoot().fullpath

    override fun initClientConnection() {
        config?.let {
            client = AdobeCloudRESTClient.getInstance(it)
        }
    }

    override fun onCancelButtonClick(v: View?) {
        finishActivity(false)
    }

    override fun onOKButtonClick(v: View?) {
        config?.let {
            it.targetFolder = getCurrentDirectory()
            AdobeCloudRESTClient.getInstance(it).setPreference("pref-targetfoldername", history.last().filename)
            saveDirHistory()
            it.save()
            finishActivity(true)
        }
    }

    override fun onLoadDirectorySuccess(files: ArrayList<AdobeCloudFile>) {
        val sortedFiles = ArrayList<RemoteFile>(files)
        sortedFiles.sortWith { file1: RemoteFile, file2: RemoteFile ->
            compare(
                file1,
                file2
            )
        }
        uiScope.launch {
            updatePathInfo()
            adapter?.setEntries(sortedFiles)
            adapter?.notifyDataSetChanged()
            // Only an album can be the target; the top level only holds albums.
            if (canCreateFolder()) {
                disableCommandButton()
            } else {
                enableCommandButton()
            }
            hideRefreshStatus()
        }
    }

    override fun canCreateFolder(): Boolean {
        return getCurrentDirectory().trim('/').isEmpty()
    }

    override fun onLoadDirectoryFailure(statusCode: Int, statusText: String) {
        uiScope.launch { loadDirectoryFailure(statusCode, statusText) }
    }

    override fun createFolder(foldername: String) {
        // A blank title creates nothing and shows no error.
        if (foldername.isEmpty()) {
            return
        }
        client?.createAlbum(foldername, this)
    }

    override fun onCreateFolderSuccess(result: Any?) {
        // This reloads so the new album appears in the list.
        uiScope.launch { loadDirectory(true) }
    }

    override fun onCreateFolderFailure(statusCode: Int, statusText: String) {
        val errorBundle = Bundle()
        errorBundle.putString("ttitle", resourceTranslation(R.string.error))
        errorBundle.putString("tmessage", statusText)
        errorBundle.putString("tpositive", resourceTranslation(R.string.cancel))
        errorBundle.putInt("dialogtype", 2)
        uiScope.launch { activity?.startAlertDialogFor(emptyResultContract, errorBundle) }
    }

    companion object {
        val TAG = "AdobeCloudFolderBrowserFragment"
    }
}
