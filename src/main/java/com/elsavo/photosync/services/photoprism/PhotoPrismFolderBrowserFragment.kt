/*
 * Lets the user browse folders on a PhotoPrism server through the WebDAV client and pick one as
 * the upload target. initClientConnection must create the client first, because loadDirectory and
 * createFolder call it through a null-safe call and do nothing while it is null. Results arrive
 * through the listener callbacks: a listing refills the adapter with sorted folders, a created
 * folder triggers a reload, and a failed creation opens an error dialog. The OK button stores the
 * current directory as the target folder and saves the configuration.
 */
package com.elsavo.photosync.services.photoprism

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.startAlertDialogFor
import com.elsavo.photosync.R
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.webdav.WebDAVFile
import com.elsavo.photosync.services.webdav.WebDAVRESTClient
import com.elsavo.photosync.settings.fragments.RemoteFolderListFragment
import kotlinx.coroutines.launch

class PhotoPrismFolderBrowserFragment : RemoteFolderListFragment(),
    WebDAVRESTClient.LoadDirectoryListener, WebDAVRESTClient.CreateFolderListener {

    private var client: PhotoPrismRESTClient? = null

    companion object {
        val TAG = "PhotoPrismFolderBrowserFragment"
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val activity = activity ?: return
        val ab = (activity as AppCompatActivity).supportActionBar

        config?.let { config ->
            val s = if ((config.usessl && config.port == 443) || (!config.usessl && config.port == 80)) "" else ":"
            val p = if ((config.usessl && config.port == 443) || (!config.usessl && config.port == 80)) "" else config.port.toString()
            val serverUrlDisplay = "http${if (config.usessl) "s" else ""}://${config.server}${s}${p}"
            ab?.subtitle = serverUrlDisplay
        }
    }

    override fun loadDirectory(reload: Boolean) {
        startWaiting()
        client?.loadDirectory(getCurrentDirectory(), this)
    }

    override fun initClientConnection() {
        config?.let { config ->
            client = PhotoPrismRESTClient(config)
            client?.setUseCache(false)
        }
    }

    override fun onCancelButtonClick(view: View?) {
        finishActivity(false)
    }

    /**
     * This is the only path that writes the target folder and saves the configuration, and the
     * only one that finishes the activity with true.
     */
    override fun onOKButtonClick(view: View?) {
        config?.let { config ->
            config.targetFolder = this.getCurrentDirectory()
        }
        saveDirHistory()
        config?.save()
        finishActivity(true)
    }

    override fun onLoadDirectorySuccess(files: ArrayList<WebDAVFile>) {
        // Only directories are kept, because the browser picks a target folder rather than a file.
        val dircontents = ArrayList<RemoteFile>(files.filter { it.isDirectory })
        // Names compare case-insensitively, and any sort order other than "asc" is descending. For
        // example, "b" and "A" become A, b when ascending and b, A otherwise.
        dircontents.sortWith { a, b ->
            if (directorySortOrder == "asc") {
                a.filename.compareTo(b.filename, ignoreCase = true)
            } else {
                -a.filename.compareTo(b.filename, ignoreCase = true)
            }
        }

        // Path info, adapter entries and the refresh indicator are updated together in one
        // coroutine on uiScope.
        uiScope.launch {
            updatePathInfo()
            adapter?.setEntries(dircontents)
            adapter?.notifyDataSetChanged()
            hideRefreshStatus()
        }
    }

    override fun onLoadDirectoryFailure(statusCode: Int, statusText: String?) {
        loadDirectoryFailure(statusCode, statusText)
    }

    override fun createFolder(foldername: String) {
        client?.createFolder(getCurrentDirectory(), foldername, this)
    }

    override fun onCreateFolderSuccess(statusCode: Int, statusText: String?) {
        // The new folder only shows up once the current directory is listed again.
        loadDirectory(true)
    }

    override fun onCreateFolderFailure(statusCode: Int, statusText: String?) {
        val errorBundle = Bundle()
        errorBundle.putString("ttitle", R.string.error.resourceTranslation())
        // The server's status text is shown when present; otherwise a generic folder-creation
        // error is shown.
        errorBundle.putString("tmessage",
            if (statusText != null) statusText else R.string.error_creating_folder.resourceTranslation()
        )
        errorBundle.putString("tpositive", R.string.cancel.resourceTranslation())
        errorBundle.putInt("dialogtype", 2)
        activity?.let { activity ->
            activity.startAlertDialogFor(emptyResultContract, errorBundle)
        }
    }

}
