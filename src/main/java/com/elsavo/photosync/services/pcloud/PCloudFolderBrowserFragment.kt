/*
 * Lets the user browse pCloud folders and pick one as the sync target. The visited-folder history
 * is restored from saved JSON, or started at a synthetic root, and the last entry in that history
 * is the current directory. Listing and folder creation go through a PCloudRESTClient obtained in
 * initClientConnection. Results come back through listeners, and the UI is updated on uiScope.
 * Confirming the choice writes the chosen folder into the configuration and saves it.
 */
package com.elsavo.photosync.services.pcloud

import android.os.Bundle
import android.view.View
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.startAlertDialogFor
import com.elsavo.photosync.R
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.fragments.RemoteFolderListFragment
import java.util.ArrayList
import java.util.Collections
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class PCloudFolderBrowserFragment : RemoteFolderListFragment() {
    companion object {
        val TAG = "PCloudFolderBrowserFragment"
    }
    private var client: PCloudRESTClient? = null
    private var _reauthListener: AbstractPhotoSyncTransferClient.ReAuthenticationListener? = null

    /**
     * The root is a synthetic folder with path "/" and folderid 0, so getComplexPath on it yields
     * path "/" with id "0".
     */
    override fun getRoot(): RemoteFile {
        val root = Content()
        root.isfolder = true
        root.name = "/"
        root.path = "/"
        root.id = ""
        root.folderid = 0L
        return PCloudFile(root, "")
    }

    /**
     * Falls back to a history holding only the root when there is no config, when folder memory is
     * switched off during a transfer, or when the saved JSON fails to parse.
     */
    override fun initDirHistory() {
        var success = false
        if (config != null) {
            if (isTransfer && !PhotoSyncPrefs.getBooleanPreference(config, "pref_key_memorize_folder", true)) {
                this.history = ArrayList()
                this.history.add(getRoot())
                success = true
            }
            else {
                try {
                    this.history = ArrayList()

                    if (config != null) {
                        // Each array element must be a JSON object written by
                        // PCloudFile.jsonRepresentation. If an element is not an object, the
                        // JSONException is caught below and the history resets to root.
                        if (config!!.pathHistory.length > 0) {
                            val array = JSONArray(config!!.pathHistory)
                            val length: Int = array.length()
                            var i = 0
                            while (i < length) {
                                val item: JSONObject? = array.getJSONObject(i)
                                val lastpath = PCloudFile(item!!)
                                this.history.add(lastpath)
                                i++
                            }
                            success = true
                        } else {
                            this.history.add(getRoot())
                            success = true
                        }
                    }
                } catch (ignored: JSONException) {
                    this.history = ArrayList()
                    this.history.add(getRoot())
                    success = true
                }
            }
        }
        if (!success) {
            this.history = ArrayList()
            this.history.add(getRoot())
        }

    }

    /**
     * When client is null, startWaiting still runs but no request is made, so the result callbacks
     * are never called.
     */
    override fun loadDirectory(reload: Boolean) {
        startWaiting()
        client?.loadDirectory(getCurrentDirectory(), true, object: PCloudRESTClient.LoadDirectoryListener {
            override fun onLoadDirectoryFailure(statusCode: Int, statusText: String) {
                loadDirectoryFailure(statusCode, statusText)
            }

            override fun onLoadDirectorySuccess(files: List<PCloudFile>) {
                // Names are decrypted before sorting, so the order follows the names the user
                // sees. For example, "b" and "A" are listed as "A", "b".
                decryptNameIfNecessary(files)

                Collections.sort(files) {
                        s1: PCloudFile, s2: PCloudFile -> s1.filename.compareTo(s2.filename, ignoreCase = true)
                }

                uiScope.launch {
                    updatePathInfo()
                    this@PCloudFolderBrowserFragment.adapter?.setEntries(files)
                    this@PCloudFolderBrowserFragment.adapter?.notifyDataSetChanged()
                    hideRefreshStatus()
                }
            }
        })
    }

    /**
     * Uses the last history entry. last() throws if the history is empty, for example after
     * restoring an empty saved array.
     */
    override fun getCurrentDirectory(): String {
        return (this.history.last() as PCloudFile).getComplexPath().toString()
    }

    override fun initClientConnection() {
        config?.let {
            client = PCloudRESTClient.getInstance(it)
        }
    }

    override fun onCancelButtonClick(v: View?) {
        finishActivity(false)
    }

    /**
     * The target folder is set and the history saved before config.save() persists the
     * configuration, and the activity then finishes reporting success.
     */
    override fun onOKButtonClick(v: View?) {
        config?.let { config ->
            config.targetFolder = getCurrentDirectory()
            PCloudRESTClient.getInstance(config).setPreference("targetFolderName", this.history.last().filename)
            this.saveDirHistory()
            config.save()
            finishActivity(true)
        }
    }

    override fun canCreateFolder(): Boolean {
        return true
    }

    override fun createFolder(foldername: String) {
        client?.createFolder(getCurrentDirectory(), foldername, object: PCloudRESTClient.CreateFolderListener {
            override fun onCreateFolderFailure(statusCode: Int, statusText: String) {
                val bundle = Bundle()
                bundle.putString("ttitle", R.string.error.resourceTranslation())
                bundle.putString("tmessage", statusText)
                bundle.putString("tpositive", R.string.cancel.resourceTranslation())
                // On failure an alert shows the server's status text under an error title, with
                // only a cancel button. It is shown only while the fragment is attached to an
                // activity.
                bundle.putInt("dialogtype", 2)

                val a = activity
                if (a != null)
                    a.startAlertDialogFor(this@PCloudFolderBrowserFragment.emptyResultContract, bundle)
            }

            override fun onCreateFolderSuccess(folderId: String, exists: Boolean) {
                // Reloads the current directory so the new folder shows up in the sorted list.
                loadDirectory(true)
            }
        })
    }
}
