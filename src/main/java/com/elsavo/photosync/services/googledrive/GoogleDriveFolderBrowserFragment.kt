/*
 * A Google Drive folder picker built on RemoteFolderListFragment. It keeps a history list of
 * RemoteFile folders whose last entry is the current directory. To list a folder it first fetches
 * that folder's metadata through GoogleDriveRESTClient, then loads its children and shows only the
 * subfolders, sorted by name. Results come back through the directory-load and create-folder
 * listener interfaces this class implements. initClientConnection must set client before getRoot,
 * getCurrentDirectory on an empty history, or the listing calls can do anything. When an auth
 * error can be recovered, its intent is launched through an activity result contract and the
 * listing is retried.
 */
package com.elsavo.photosync.services.googledrive

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.activity.result.contract.ActivityResultContracts

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException
import com.google.api.services.drive.model.File
import com.elsavo.extensions.startAlertDialogFor
import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.R
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.fragments.RemoteFolderListFragment
import com.elsavo.util.JSONUtil

import java.util.Collections
import java.util.Date

import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class GoogleDriveFolderBrowserFragment : RemoteFolderListFragment(), GoogleDriveRESTClient.LoadDirectoryListener, GoogleDriveRESTClient.CreateFolderListener {

    /**
     * Builds a new directory with id "root_root" on each call, named "Drive." plus the stored
     * username and stamped with the current time. client!! throws if initClientConnection has not
     * set a client yet.
     */
    override fun getRoot(): RemoteFile {
        val googleDriveFile = GoogleDriveFile("root_root", "Drive." + client!!.getStringPreference("pref-username"))
        googleDriveFile.isDirectory = true
        googleDriveFile.creationDate = Date()
        googleDriveFile.lastModificationDate = Date()
        return googleDriveFile
    }

    /**
     * Rebuilds history from the JSON array in config.pathHistory. A missing config leaves the list
     * empty, and malformed JSON resets it to empty.
     */
    override fun initDirHistory() {
        try {
            history = ArrayList<RemoteFile>()
            val config = config
            if (config != null) {
                val pathHistory = config.pathHistory
                val array = JSONArray(pathHistory)
                for (i in 0 until array.length()) {
                    val folder = array.getJSONObject(i)
                    val remoteFolder = RemoteFile(folder)
                    history?.add(remoteFolder)
                }
            }
        } catch (e: JSONException) {
            history = ArrayList<RemoteFile>()
        }

        // Parses the first entry's fullpath as JSON. If it has no "fileId" key, the stored history
        // is treated as object model 1 and migrated after super.initDirHistory has run.
        var isGoogleObjectModel2 = true
        if (history!!.size > 0) {
            val currFolder: JSONObject = JSONUtil.deserializeObject(history!!.get(0).fullpath)
            if (!currFolder.has("fileId")) {
                isGoogleObjectModel2 = false
            }
        }

        super.initDirHistory()

        // Convert from object model1 to object model2
        if (!isGoogleObjectModel2 && client != null) {
            // Each old fullpath is wrapped as the fileId of a new JSON object, with driveId added
            // as null. For example, fullpath "abc" becomes a serialized object whose fileId is
            // "abc".
            for (remoteFile in history!!) {
                var curFolder: JSONObject
                // Construct fullpath the new way
                curFolder = JSONUtil.addObjectForKey("fileId", remoteFile.fullpath, JSONObject())
                curFolder = JSONUtil.addObjectForKey("driveId", null, curFolder)
                remoteFile.fullpath = JSONUtil.serializeObject(curFolder)
            }

            // Remove dummy base drive folder
            history!!.removeAt(0)

            // Re-add the root folders in front of the history
            history!!.add(0, GoogleDriveFile("root_my", "Drive." + client!!.getStringPreference("pref-username")))
            // The two inserts at index 0 leave getRoot() first and the "root_my" entry second,
            // ahead of the migrated folders. The converted history is then persisted, so the
            // migration runs only once.
            history!!.add(0, getRoot())

            // Save directory history back to config
            saveDirHistory()
        }
    }

    /**
     * Checks the current folder's metadata before listing it. A trashed folder, or a failed fetch,
     * goes to handleMissingFolder. A found folder, or a null result, is listed using the last
     * history entry's name. With no client, only startWaiting runs.
     */
    override fun loadDirectory(reload: Boolean) {
        startWaiting()
        val restClient = client
        if (restClient != null) {
            restClient.get(getCurrentDirectory(), object : GoogleDriveRESTClient.GoogleDriveGetListener {
                override fun onGetSuccess(file: File?) {
                    if (file != null) {
                        // Load current folder
                        if (file.trashed == true) {
                            // Current folder has been moved to trash folder.
                            handleMissingFolder(reload)
                        } else {
                            // Passing this fragment as listener routes the result to
                            // onLoadDirectorySuccess or onLoadDirectoryFailure.
                            restClient.loadDirectory(getCurrentDirectory(), 1, this@GoogleDriveFolderBrowserFragment, history.last().filename)
                        }
                    } else {
                        // Error fetching current directory from Google Drive
                        // Just load it anyway
                        restClient.loadDirectory(getCurrentDirectory(), 1, this@GoogleDriveFolderBrowserFragment, history.last().filename)
                    }
                }

                override fun onGetFailure(e: Exception) {
                    // Treat the current folder as missing
                    handleMissingFolder(reload)
                }
            })
        }
    }

    /**
     * Falls back to a freshly built root when history is empty, and that fallback needs a non-null
     * client.
     */
    override fun getCurrentDirectory(): String {
        if (history!!.size > 0) {
            return history!!.last().fullpath
        } else {
            return getRoot().fullpath
        }
    }

    /**
     * Without a config, client stays null and every client?. call in this class does nothing.
     */
    override fun initClientConnection() {
        if (config != null) {
            client = GoogleDriveRESTClient.getInstance(config!!)
        }
    }

    override fun onCancelButtonClick(v: View?) {
        finishActivity(false)
    }

    /**
     * Stores the current directory as the target folder and the last history entry's name as its
     * display name. It saves the history before the config, then finishes the activity as
     * accepted.
     */
    override fun onOKButtonClick(v: View?) {
        if (config != null) {
            config!!.targetFolder = getCurrentDirectory()
            val client = GoogleDriveRESTClient.getInstance(config!!)
            client?.setPreference("pref-targetfoldername", history?.last()?.filename)
            saveDirHistory()
            config!!.save()
            finishActivity(true)
        }
    }

    /**
     * Names are decrypted first, so the sort below compares decrypted names.
     */
    override fun onLoadDirectorySuccess(files: ArrayList<GoogleDriveFile>) {
        decryptNameIfNecessary(files)

        // Only show folders
        val fileListFiltered: ArrayList<GoogleDriveFile> = ArrayList<GoogleDriveFile>(files.filter { m -> m.isDirectory })

        // Sort folder list by Name
        Collections.sort(fileListFiltered,
            Comparator { f1, f2 ->
                if (directorySortOrder == "asc") f1.filename.compareTo(
                    f2.filename,
                    ignoreCase = true
                ) else -f1.filename.compareTo(
                    f2.filename,
                    ignoreCase = true
                )
            }
        )

        // The command button is disabled whenever the current path merely contains "root_root" or
        // "root_shared", since this is a substring match.
        uiScope.launch {
            updatePathInfo()
            adapter?.setEntries(fileListFiltered)
            adapter?.notifyDataSetChanged()
            if (getCurrentDirectory().contains("root_root") || getCurrentDirectory().contains("root_shared")) {
                disableCommandButton()
            } else {
                enableCommandButton()
            }
            hideRefreshStatus()
        }
    }

    /**
     * Uses the same substring rule as the command button, so folders can be created anywhere
     * except under those two roots.
     */
    override fun canCreateFolder(): Boolean {
        return !getCurrentDirectory().contains("root_root") && !getCurrentDirectory().contains("root_shared")
    }

    /**
     * On success, the listing of the current directory is retried. On failure, the refresh
     * indicator is hidden and an error dialog naming the app is shown.
     */
    override fun onUserRecoverableAuthException(e: UserRecoverableAuthIOException?) {
        handleReAuthentication(object : AbstractPhotoSyncTransferClient.ReAuthenticationListener {
            override fun onReAuthenticationSuccess(data: Intent, listener: AbstractPhotoSyncTransferClient.AsyncCallListener) {
                client?.loadDirectory(getCurrentDirectory(), 1, this@GoogleDriveFolderBrowserFragment, history.last().filename)
            }

            override fun onReAuthenticationFailure(listener: AbstractPhotoSyncTransferClient.AsyncCallListener) {
                hideRefreshStatus()
                val bundle = Bundle()
                bundle.putString("ttitle", R.string.error.resourceTranslation())
                bundle.putString("tmessage", String.format(R.string.error_reauthentication_failed.resourceTranslation(), PhotoSyncPrefs.appName()))
                bundle.putString("tpositive", R.string.cancel.resourceTranslation())
                bundle.putInt("dialogtype", 2)
                if (activity != null) {
                    activity!!.startAlertDialogFor(emptyResultContract, bundle)
                }
            }
        }, e?.intent)
    }

    override fun onLoadDirectoryFailure(statusCode: Int, statusText: String) {
        loadDirectoryFailure(statusCode, statusText);
    }

    /**
     * Creates the new folder under the current directory. Success reloads it with reload set to
     * true so the new folder shows up.
     */
    override fun createFolder(foldername: String) {
        client?.createFolder(getCurrentDirectory(), foldername, this)
    }

    override fun onCreateFolderSuccess(folderId: String, driveId: String?) {
        loadDirectory(true)
    }

    /**
     * Shows the server's status text directly as the dialog message.
     */
    override fun onCreateFolderFailure(statusCode: Int, statusText: String) {
        val bundle = Bundle()
        bundle.putString("ttitle", R.string.error.resourceTranslation())
        bundle.putString("tmessage", statusText)
        bundle.putString("tpositive", R.string.cancel.resourceTranslation())
        bundle.putInt("dialogtype", 2)
        if (activity != null) {
            activity!!.startAlertDialogFor(emptyResultContract, bundle)
        }
    }

    /**
     * The listener is stored before launching so the result callback below can reach it.
     * authIntent is passed through even when null.
     */
    protected fun handleReAuthentication(listener: AbstractPhotoSyncTransferClient.ReAuthenticationListener?, authIntent: Intent?) {
        _reauthListener = listener
        startOauthContract.launch(authIntent)
    }

    /**
     * Registered as a property initializer, so it exists before the fragment is created, as
     * registerForActivityResult requires. RESULT_OK with data and a listener reports success, and
     * RESULT_CANCELED with a listener reports failure. Every other case, including RESULT_OK
     * without data, does nothing. Both callbacks get a listener that does nothing.
     */
    val startOauthContract = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        if (it.resultCode == Activity.RESULT_OK) {
            val data: Intent? = it.data
            if (data != null && _reauthListener != null) {
                _reauthListener!!.onReAuthenticationSuccess(data, object : AbstractPhotoSyncTransferClient.AsyncCallListener {
                    override fun onAsyncCallFinished() {
                    }
                })
                return@registerForActivityResult
            }
        } else if (it.resultCode == Activity.RESULT_CANCELED) {
            if (_reauthListener != null) {
                _reauthListener!!.onReAuthenticationFailure(object : AbstractPhotoSyncTransferClient.AsyncCallListener {
                    override fun onAsyncCallFinished() {
                    }
                })
            }
        }
    }

    /**
     * Set by handleReAuthentication and read by startOauthContract. It is never reset after a
     * result arrives.
     */
    private var _reauthListener: AbstractPhotoSyncTransferClient.ReAuthenticationListener? = null
    private var client: GoogleDriveRESTClient? = null

    companion object {
        val TAG: String = "GoogleDriveFolderBrowserFragment"
    }
}
