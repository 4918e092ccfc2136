/*
 * Lets the user browse S3 buckets and folders and pick one as a configuration's target folder.
 * initClientConnection must run first, because loadDirectory and createFolder send nothing without
 * a client. Listing results arrive through the IListFolderListener callbacks, which prepare names,
 * sort the folders and refresh the list on uiScope. Creating a bucket or folder reloads the
 * listing on success or shows an alert on failure.
 */
package com.elsavo.photosync.services.s3

import android.os.Bundle
import android.view.View
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.startAlertDialogFor
import com.elsavo.photosync.R
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.settings.fragments.RemoteFolderListFragment
import java.util.Collections
import kotlinx.coroutines.launch

class S3FolderBrowserFragment : RemoteFolderListFragment(), S3RESTClient.IListFolderListener, S3RESTClient.ICreateFolderListener {

    companion object {
        val TAG = "S3FolderBrowserFragment"
    }

    private var client: S3RESTClient? = null

    override fun loadDirectory(reload: Boolean) {
        startWaiting()
        // Shows the waiting state first, then passes this fragment as the listener, so results
        // come back through the callbacks below.
        client?.listRequestForPath(getCurrentDirectory(), this)
    }

    override fun initClientConnection() {
        config?.let {
            client = S3RESTClient.getInstance(it)
        }
    }

    override fun onCancelButtonClick(v: View?) {
        finishActivity(false)
    }

    override fun onOKButtonClick(v: View?) {
        config?.let {
            // The target folder is assigned before the history and configuration are saved, so the
            // saved configuration holds the choice.
            it.targetFolder = getCurrentDirectory()
        }
        this.saveDirHistory()
        config?.let {
            it.save()
        }
        finishActivity(true)
    }

    ///////////////////////////////////////////////
    // Protocol : IListFolderListener
    ///////////////////////////////////////////////
    override fun onListFolderSuccess(folders: List<S3File>, files: List<S3File>) {
        // These casts need the client to deliver mutable lists. Names are handled before sorting,
        // so the sort compares the final filenames.
        decryptNameIfNecessary(folders as MutableList<RemoteFile>)
        decryptNameIfNecessary(files as MutableList<RemoteFile>)

        // Sort the folder contents
        Collections.sort(folders as MutableList<S3File>) { lhs, rhs ->
            lhs.filename.compareTo(rhs.filename, ignoreCase = true)
        }

        // Sorting is case-insensitive, so "alpha" comes before "Beta". Only the sorted folders go
        // to the adapter. At the root "/" the command button is disabled; every deeper directory
        // enables it.
        uiScope.launch {
            updatePathInfo()
            this@S3FolderBrowserFragment.adapter?.setEntries(folders as ArrayList<RemoteFile>)
            this@S3FolderBrowserFragment.adapter?.notifyDataSetChanged()
            if (this@S3FolderBrowserFragment.getCurrentDirectory() == "/") {
                this@S3FolderBrowserFragment.disableCommandButton()
            } else {
                this@S3FolderBrowserFragment.enableCommandButton()
            }
            this@S3FolderBrowserFragment.hideRefreshStatus()
        }
    }

    override fun onListFolderFailure(e: Exception) {
        // The exception's hashCode is passed as the code, along with its localized message.
        this.loadDirectoryFailure(e.hashCode(), e.localizedMessage)
    }

    override fun createFolder(foldername: String) {
        client?.let {
            // A bucket is created only at the root ("/" or "") when the client's s3Directory is
            // empty. For example, "photos" at "/" becomes a bucket, while inside "/photos" it
            // becomes a folder there.
            if (((getCurrentDirectory() == "/") or (getCurrentDirectory() == "")) and (it.s3Directory.isEmpty())) { // we need to create a bucket
                it.createBucket(foldername, this)
            } else {
                it.createFolderInPath(getCurrentDirectory(), foldername, this)
            }
        }
    }

    override fun onCreateFolderSuccess(etag: String) {
        // The etag is not needed; reloading lists the directory again, including the new entry.
        loadDirectory(true)
    }

    override fun onCreateFolderFailure(e: Exception) {
        val b = Bundle()
        b.putString("ttitle", R.string.error.resourceTranslation())
        // Falls back to the translated error_creating_folder text when the exception has no
        // localized message.
        b.putString("tmessage", if (e.localizedMessage != null) e.localizedMessage else R.string.error_creating_folder.resourceTranslation())
        b.putString("tpositive", R.string.cancel.resourceTranslation())
        b.putInt("dialogtype", 2)
        activity?.startAlertDialogFor(emptyResultContract, b)
    }
}
