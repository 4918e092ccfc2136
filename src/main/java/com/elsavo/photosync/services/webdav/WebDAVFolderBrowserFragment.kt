/*
 * Runs a settings screen for browsing folders on a WebDAV server and choosing one as the sync
 * target. initClientConnection must create the client before loading or folder creation can do
 * anything, because those calls go through a nullable client. loadDirectory passes this fragment
 * as the listener; on success the result is narrowed to directories, sorted and handed to the
 * adapter on uiScope. Creating a folder reloads the listing on success and shows an alert on
 * failure. OK writes the current directory into the config, saves the history and the config, and
 * finishes.
 */
package com.elsavo.photosync.services.webdav

import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.startAlertDialogFor
import com.elsavo.photosync.R
import com.elsavo.photosync.settings.fragments.RemoteFolderListFragment

import kotlinx.coroutines.launch

class WebDAVFolderBrowserFragment : RemoteFolderListFragment(), WebDAVRESTClient.LoadDirectoryListener,
    WebDAVRESTClient.CreateFolderListener {
    private var client: WebDAVRESTClient? = null

    // Fragment overrides
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val actionBar = (activity as AppCompatActivity?)?.supportActionBar
        val config = config
        if (actionBar != null && config != null) {
            val defaultport =
                if (config.usessl) 443 else 80 // Determine if we have to show port number, only if no default

            // port is used
            val hasdefaultport = config.port == defaultport
            val subtitle = String.format(
                "http%1\$s://%2\$s%3\$s%4\$s",
                if (config.usessl) "s" else "",
                config.server,
                if (hasdefaultport) "" else ":",
                if (hasdefaultport) "" else config.port.toString()
            )
            actionBar.subtitle = subtitle
        }
    }

    // Directory load methods
    override fun loadDirectory(reload: Boolean) {
        startWaiting()
        client?.loadDirectory(getCurrentDirectory(), this)
    }

    // WebDAV specific override methods
    override fun initClientConnection() {
        if (config != null) {
            // The client stays null when no config is set, so loadDirectory and createFolder then
            // do nothing.
            client = WebDAVRESTClient(config!!)
            client!!.setUseCache(false)
        }
    }

    // Button Methods
    override fun onCancelButtonClick(v: View?) {
        finishActivity(false)
    }

    override fun onOKButtonClick(v: View?) {
        if (config != null) {
            // The target folder is assigned before config.save() below so that the save persists
            // it.
            config!!.targetFolder = getCurrentDirectory()
        }
        saveDirHistory()
        if (config != null) {
            config!!.save()
        }
        finishActivity(true)
    }


    // LoadDirectoryListener
    override fun onLoadDirectorySuccess(files: ArrayList<WebDAVFile>) {

        decryptNameIfNecessary(files)

        // Only get the directories
        val dirList = ArrayList(files.filter { it.isDirectory })
        // With "asc" the names sort A to Z ignoring case, so ["b", "A"] becomes ["A", "b"]; any
        // other value reverses that order.
        dirList.sortWith { obj, other ->
            if (directorySortOrder == "asc") obj.filename.compareTo(
                other.filename,
                ignoreCase = true
            ) else -obj.filename.compareTo(other.filename, ignoreCase = true)
        }
        // The adapter and refresh state are updated inside uiScope rather than directly in the
        // callback.
        uiScope.launch {
            updatePathInfo()
            adapter?.setEntries(dirList)
            adapter?.notifyDataSetChanged()
            hideRefreshStatus()
        }

    }

    override fun onLoadDirectoryFailure(statusCode: Int, statusText: String?) {
        loadDirectoryFailure(statusCode, statusText)

    }


    // Create Folder methods
    override fun createFolder(foldername: String) {
        client?.createFolder(getCurrentDirectory(), foldername, this)

    }

    // Listeners
    // CreateFolderListener
    override fun onCreateFolderSuccess(statusCode: Int, statusText: String?) {
        // Reloading the current directory makes the new folder appear in the list.
        loadDirectory(true)
    }

    override fun onCreateFolderFailure(statusCode: Int, statusText: String?) {
        val bundle = Bundle()
        bundle.putString("ttitle", R.string.error.resourceTranslation())
        // The server's status text is preferred, and the generic error string is used only when it
        // is null.
        bundle.putString(
            "tmessage",
            statusText ?: R.string.error_creating_folder.resourceTranslation()
        )
        bundle.putString("tpositive", R.string.cancel.resourceTranslation())
        bundle.putInt(
            "dialogtype", 2
        )
        activity?.startAlertDialogFor(emptyResultContract, bundle)
    }

    companion object {
        val TAG = "WebDAVFolderBrowserFragment"
    }
}
