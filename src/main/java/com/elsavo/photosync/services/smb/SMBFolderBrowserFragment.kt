/*
 * Lets the user browse folders on the configured SMB server and pick one as the target folder.
 * initClientConnection creates an SMBRESTClient from config. loadDirectory and createFolder run
 * the client calls on networkScope with this fragment as the listener. The load callback shows
 * only directories, sorted by name, and switches to uiScope to update the list and buttons. OK
 * stores the current directory as targetFolder, records the history, saves the config and finishes
 * with true, while cancel finishes with false and saves nothing.
 */
package com.elsavo.photosync.services.smb

import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.startAlertDialogFor
import com.elsavo.photosync.R
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.settings.fragments.RemoteFolderListFragment

import kotlinx.coroutines.launch

class SMBFolderBrowserFragment : RemoteFolderListFragment(), SMBRESTClient.LoadDirectoryListener, SMBRESTClient.CreateFolderListener {
    private var client: SMBRESTClient? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (activity != null) {
            (activity as AppCompatActivity).supportActionBar?.subtitle = String.format("smb://%1\$s", config?.server)
        }
    }

    override fun initClientConnection() {
        if (config != null) {
            // If config is null, client stays null and every later client?. call is skipped
            // without any callback.
            client = SMBRESTClient(config!!)
        }
    }

    override fun onCancelButtonClick(v: View?) {
        finishActivity(false)
    }

    override fun onOKButtonClick(v: View?) {
        // The target is set before config.save() so the saved configuration holds the chosen
        // folder.
        config?.targetFolder = getCurrentDirectory()
        saveDirHistory()
        config?.save()
        finishActivity(true)
    }

    override fun onLoadDirectorySuccess(files: ArrayList<SMBFile>) {
        // Files are dropped from the listing, so only folders can be browsed or chosen.
        val smb1dircontents: ArrayList<SMBFile> = files.filter {
            it.isDirectory
        }.toCollection(ArrayList())

        decryptNameIfNecessary(smb1dircontents)

        if (activity != null) {
            val dircontents = ArrayList<RemoteFile>(smb1dircontents)
            // The "asc" setting compares names ignoring case. Any other value negates the result:
            // "Apple" against "banana" is negative, so "asc" lists Apple first and other values
            // list banana first.
            dircontents.sortWith { o1, o2 -> if (directorySortOrder == "asc") {
                o1!!.filename.compareTo(o2!!.filename, ignoreCase = true)
            } else {
                -o1!!.filename.compareTo(o2!!.filename, ignoreCase = true)
            }
            }
            // The callback comes from the client call started on networkScope, so adapter and
            // button changes are moved onto uiScope.
            uiScope.launch {
                updatePathInfo()
                if (adapter != null) {
                    adapter!!.setEntries(dircontents)
                    adapter!!.notifyDataSetChanged()
                }
                // The command button is disabled only when no share is selected and the path is
                // empty, null or "/". Otherwise it is enabled.
                if (client != null) {
                    // The share list at the root cannot be chosen as a target folder
                    if (client!!.share == null && (getCurrentDirectory() == null || getCurrentDirectory() == "" || getCurrentDirectory() == "/")) {
                        disableCommandButton()
                    } else {
                        enableCommandButton()
                    }
                }
                hideRefreshStatus()
            }
        }
    }

    override fun onLoadDirectoryFailure(statusCode: Int, statusText: String?) {
        loadDirectoryFailure(statusCode, statusText)
    }

    override fun loadDirectory(reload: Boolean) {
        // The waiting state started here is cleared by hideRefreshStatus in the success path.
        startWaiting()

        networkScope.launch {
            client?.loadDirectory(getCurrentDirectory(), this@SMBFolderBrowserFragment)
        }
    }

    override fun createFolder(foldername: String) {
        networkScope.launch {
            client?.createFolder(getCurrentDirectory(), foldername, this@SMBFolderBrowserFragment)
        }
    }

    override fun onCreateFolderSuccess(statusCode: Int, statusText: String?) {
        // Reloads the current directory so the new folder appears in the list.
        loadDirectory(true)
    }

    override fun onCreateFolderFailure(statusCode: Int, statusText: String?) {
        val args: Bundle = Bundle()
        args.putString("ttitle", resourceTranslation(R.string.error))
        // The server's status text is shown when present, and a generic folder-creation error is
        // used when it is null.
        args.putString("tmessage", if (statusText == null) resourceTranslation(R.string.error_creating_folder) else statusText)
        args.putString("tpositive", resourceTranslation(R.string.cancel))
        args.putInt("dialogtype", 2)
        activity?.let { startAlertDialogFor(it, emptyResultContract, args) }
    }

    companion object {
        val TAG: String = "SMBFolderBrowserFragment"
    }
}
