/*
 * Lets the user browse folders on a Canvio device and pick one as the sync target.
 * initClientConnection builds the client from the stored config. loadDirectory and createFolder
 * then call that client with the current directory and pass this fragment as the listener. Listing
 * results are filtered, sorted and shown through the adapter, and a successful folder creation
 * reloads the list. OK writes the chosen folder into the config and saves it before closing.
 */
package com.elsavo.photosync.services.canvio

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.startAlertDialogFor
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.services.webdav.WebDAVFile
import com.elsavo.photosync.services.webdav.WebDAVRESTClient
import com.elsavo.photosync.settings.fragments.RemoteFolderListFragment
import kotlinx.coroutines.launch

class CanvioFolderBrowserFragment: RemoteFolderListFragment(), WebDAVRESTClient.LoadDirectoryListener, WebDAVRESTClient.CreateFolderListener {

    /**
     * Stays null until initClientConnection runs with a non-null config. While it is null,
     * loadDirectory still calls startWaiting but sends no request, and createFolder does nothing.
     */
    private var client: CanvioRESTClient? = null

    companion object {
        val TAG = "CanvioFolderBrowserFragment"
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Show the server address as the action bar subtitle
        config?.let { config ->
            activity?.let {
                (it as AppCompatActivity).supportActionBar?.subtitle = String.format("http%1\$s://%2\$s:%3\$d", if (config.usessl) "s" else "", config.server, config.port)
            }
        }
    }

    override fun loadDirectory(reload: Boolean) {
        startWaiting()
        client?.loadDirectory(getCurrentDirectory(), this)
    }

    override fun initClientConnection() {
        config?.let {
            client = CanvioRESTClient(
                it.server,
                it.port,
                it.username,
                try {
                    // If decryption throws, the client is still built, using an empty password
                    // instead of failing.
                    PhotoSyncApp.decrypt(it.password)
                } catch (e: Exception) {
                    ""
                },
                it.usessl,
                it.directory
            )
        }
    }


    override fun onCancelButtonClick(v: View?) {
        finishActivity(false)
    }

    override fun onOKButtonClick(v: View?) {
        // The target folder is set before config.save so that the saved config contains it.
        config?.targetFolder = getCurrentDirectory()
        saveDirHistory()
        config?.save()

        finishActivity(true)
    }


    override fun onLoadDirectorySuccess(files: ArrayList<WebDAVFile>) {
        // Only folders are listed, sorted by name in the configured order
        val l = ArrayList(files.filter {
            it.isDirectory
        })
        // Names are compared ignoring case, and the result is negated for any order other than
        // "asc". For example, "photos" and "Archive" give Archive first under "asc" and photos
        // first otherwise.
        l.sortWith(Comparator { f0: WebDAVFile, f1: WebDAVFile ->
            if (directorySortOrder == "asc")
                f0.filename.compareTo(f1.filename, true)
            else
                -f0.filename.compareTo(f1.filename, true)
        })
        // The path info, the adapter's list, the change notification and the hidden refresh status
        // are all updated inside uiScope.
        uiScope.launch {
            updatePathInfo()
            adapter?.setEntries(l)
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
        // Reloads the current directory so that the new folder appears in the list.
        loadDirectory(true)
    }
    override fun onCreateFolderFailure(statusCode: Int, statusText: String?) {
        // The dialog shows the server's status text when there is one, and a generic
        // folder-creation error otherwise.
        val b = bundleOf(
            "ttitle" to R.string.error.resourceTranslation(),
            "tmessage" to (statusText ?: R.string.error_creating_folder.resourceTranslation()),
            "tpositive" to R.string.cancel.resourceTranslation(),
            "dialogtype" to 2
        )

        activity?.startAlertDialogFor(emptyResultContract, b)
    }

}
