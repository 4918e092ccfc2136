/*
 * Lets the user browse Wasabi buckets and folders and pick one as the target folder of the current
 * configuration. initClientConnection must set the client from config first, because loadDirectory
 * does nothing but show the waiting state while the client is null. Listing and folder creation
 * run through WasabiRESTClient and report back through the listener callbacks here, and a
 * successful creation reloads the current directory. OK writes the current directory into config
 * and saves it before the activity is closed.
 */
package com.elsavo.photosync.services.wasabi

import android.os.Bundle
import android.view.View
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.startAlertDialogFor
import com.elsavo.photosync.R
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.settings.fragments.RemoteFolderListFragment
import java.util.Collections
import kotlinx.coroutines.launch

class WasabiFolderBrowserFragment : RemoteFolderListFragment(), WasabiRESTClient.IListFolderListener, WasabiRESTClient.ICreateFolderListener {
    private var client: WasabiRESTClient? = null

    companion object {
        val TAG: String = "WasabiFolderBrowserFragment"
    }

    override fun loadDirectory(reload: Boolean) {
        startWaiting()
        client?.listRequestForPath(getCurrentDirectory(), this)
    }

    override fun initClientConnection() {
        config?.let {
            client = WasabiRESTClient.getInstance(it)
        }
    }

    override fun onCancelButtonClick(v: View?) {
        finishActivity(false)
    }

    override fun onOKButtonClick(v: View?) {
        // The directory is stored and the history saved before config.save(), so that both are
        // persisted before the activity finishes with a positive result.
        config?.targetFolder = getCurrentDirectory()
        saveDirHistory()
        config?.save()
        finishActivity(true)
    }

    override fun onListFolderSuccess(folders: List<WasabiFile>, files: List<WasabiFile>) {
        // Only folders are shown and files are dropped. The sort runs on the callback's thread and
        // reorders the passed list itself, ignoring case, so "b" sorts before "C".
        Collections.sort(folders) { lhs, rhs -> lhs.filename.compareTo(rhs.filename, ignoreCase = true) }
        uiScope.launch {
            updatePathInfo()
            adapter?.setEntries(folders as ArrayList<RemoteFile>)
            adapter?.notifyDataSetChanged()
            // At the root "/" the command button is disabled; in every other directory it is
            // enabled.
            if (getCurrentDirectory() == "/") {
                disableCommandButton()
            } else {
                enableCommandButton()
            }
            hideRefreshStatus()
        }
    }

    override fun onListFolderFailure(e: Exception) {
        // The exception's hash code is passed as the error code, along with its localized message.
        loadDirectoryFailure(e.hashCode(), e.localizedMessage)
    }

    override fun createFolder(foldername: String) {
        client?.let { wasabiClient ->
            // at the root without a configured directory a new folder is a bucket
            if ((getCurrentDirectory() == "/" || getCurrentDirectory() == "") && wasabiClient.wasabiDirectory.length < 1) {
                wasabiClient.createBucket(foldername, this)
            } else {
                wasabiClient.createFolderInPath(getCurrentDirectory(), foldername, this)
            }
        }
    }

    override fun onCreateFolderSuccess(etag: String) {
        loadDirectory(true)
    }

    override fun onCreateFolderFailure(e: Exception) {
        val b = Bundle()
        b.putString("ttitle", R.string.error.resourceTranslation())
        // Without a localized message from the exception, the generic folder-creation error text
        // is shown.
        b.putString("tmessage",
            if (e.getLocalizedMessage() != null) e.getLocalizedMessage() else R.string.error_creating_folder.resourceTranslation()
        )
        b.putString("tnegative", R.string.cancel.resourceTranslation())
        b.putInt("dialogtype", 2)
        activity?.startAlertDialogFor(emptyResultContract, b)
    }
}
