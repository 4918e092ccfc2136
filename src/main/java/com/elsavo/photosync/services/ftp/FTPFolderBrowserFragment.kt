/*
 * Lets the user browse folders on an FTP or SFTP server and pick one as the target folder. The
 * current path is built from `history`, a list of `RemoteFile` entries restored from the config's
 * saved JSON path history. `loadDirectory` and `createFolder` pass that path to the REST client on
 * `networkScope`, and the client reports back through the listener callbacks. A successful load is
 * cut down to directories, sorted and handed to the adapter. OK stores the path, saves the history
 * and config, then finishes. `initClientConnection` must run first, since with a null client both
 * network calls do nothing.
 */
package com.elsavo.photosync.services.ftp

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.startAlertDialogFor
import com.elsavo.photosync.R
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.fragments.RemoteFolderListFragment
import java.util.Collections
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException

class FTPFolderBrowserFragment : RemoteFolderListFragment(), AbstractFTPRESTClient.LoadDirectoryListener, AbstractFTPRESTClient.CreateFolderListener {

    companion object {
        val TAG = "FTPFolderBrowserFragment"
    }

    /**
     * Set only by `initClientConnection`; it stays null when there is no config.
     */
    private var client: AbstractFTPRESTClient? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val activity = this.activity
        if (activity != null) {
            val appCompatActivity = activity as AppCompatActivity
            val actionBar = appCompatActivity.supportActionBar
            val config = config
            if (config != null && actionBar != null) {
                val subtitle = java.lang.String.format("%1\$s://%2\$s:%3\$d",
                        config.protocol, config.server, config.port)
                actionBar.subtitle = subtitle
            }
        }
    }

    override fun loadDirectory(reload: Boolean) {
        // The `reload` flag is not used. The waiting state starts before the coroutine, so it
        // shows at once.
        startWaiting()
        this.networkScope.launch {
            client?.loadDirectory(getCurrentDirectory(), this@FTPFolderBrowserFragment)
        }
    }

    /**
     * Each history entry's filename is appended with a trailing slash, then "//" is collapsed. For
     * example, entries "/" and "photos" give "//photos/", which becomes "/photos/".
     */
    override fun getCurrentDirectory(): String {
            if (client != null && (client as FTPRESTClient).isSFTP) {
                var path = ""
                for (dir in history) {
                    path += "${dir.filename}/"
                }
                return path.replace("//", "/")
            } else {
                var path = ""
                for (dir in history) {
                    path += "${dir.filename}/"
                }
                return path.replace("//", "/")
            }
        }

    override fun initDirHistory() {
        // When picking for a transfer with folder memory turned off, browsing restarts at the root
        // instead of the saved path.
        if (isTransfer && !PhotoSyncPrefs.getBooleanPreference(config, "pref_key_memorize_folder", true)) {
            history = ArrayList()
            history.add(getRoot())
            return
        }

        val config = this.config
        if (config != null) {
            try {
                history = ArrayList()
                val dirHistory = config.pathHistory
                val dirHistoryArray = JSONArray(dirHistory)
                // Entries are restored in their stored order. An empty array falls back to the
                // root, and malformed JSON resets to the root. With no config, `history` is left
                // unchanged.
                for (i in 0..dirHistoryArray.length() - 1) {
                    val dirItem = dirHistoryArray.getJSONObject(i)
                    val directory = RemoteFile(dirItem)
                    history.add(directory)
                }

                if (history.size == 0) {
                    history.add(getRoot())
                }
            } catch (e: JSONException) {
                history = ArrayList()
                history.add(getRoot())
            }
        }
    }

    override fun initClientConnection() {
        val config = this.config
        if (config != null) {
            val client = FTPRESTClient.getInstance(config)
            this.client = client
            // The cache is turned off so each listing comes from the server.
            client?.useCache = false
        }
    }

    override fun onCancelButtonClick(v: View?) {
        finishActivity(false)
    }

    override fun onOKButtonClick(v: View?) {
        // The target folder is set before `save()`, so the stored config holds the chosen path
        // along with the history.
        this.config?.targetFolder = getCurrentDirectory()
        saveDirHistory()
        val config = this.config
        config?.save()
        finishActivity(true)
    }

    override fun onLoadDirectorySuccess(files: ArrayList<FTPFile>) {
        decryptNameIfNecessary(files)

        // Filter to only show directories
        var directories = files.filter { it.isDirectory }.toMutableList()

        // Sort the list according to the directory sort order
        Collections.sort(directories) { file1, file2 ->
            if (directorySortOrder == "asc") {
                // Names are compared case-insensitively. Any sort order other than "asc" gives
                // descending order.
                file1.filename.compareTo(file2.filename, true)
            } else {
                -file1.filename.compareTo(file2.filename, true)
            }
        }

        // If the fragment is detached by the time the callback arrives, the list, path and refresh
        // status are all left untouched.
        if (this.activity == null) {
            return
        }

        this.updatePathInfo()

        // Show in the list
        adapter?.setEntries(directories)

        hideRefreshStatus()
    }

    override fun onLoadDirectoryFailure(statusCode: Int, statusText: String) {
        // Error handling is left to the base class.
        this.loadDirectoryFailure(statusCode, statusText)
    }

    override fun createFolder(foldername: String) {
        this.networkScope.launch {
            client?.createFolder(getCurrentDirectory(), foldername, this@FTPFolderBrowserFragment)
        }
    }

    override fun onCreateFolderSuccess(created: Boolean) {
        // The `created` flag is ignored; the current folder is simply listed again.
        loadDirectory(true)
    }

    override fun onCreateFolderFailure(statusCode: Int, statusText: String) {
        val args = Bundle()
        args.putString("ttitle", R.string.error.resourceTranslation())
        args.putString("tmessage", statusText)
        args.putString("tpositive", R.string.cancel.resourceTranslation())
        // Shows the server's status text in an error dialog with only a cancel button, and only
        // while an activity is attached.
        args.putInt("dialogtype", 2)
        
        activity?.let {
            it.startAlertDialogFor(emptyResultContract, args)
        }
    }
}
