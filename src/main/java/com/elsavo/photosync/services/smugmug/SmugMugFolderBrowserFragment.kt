/*
 * Lets the user pick a SmugMug destination folder by walking a node tree through a shared REST
 * client. Each load asks for the current node's info first and then its listing, then sorts the
 * entries and refreshes the list and buttons on the UI scope. The current directory is the last
 * history entry, or the root when the history is empty. A listing that fails with revoked access
 * starts login: fetch an authorization URL, open a login screen, trade the returned verifier for
 * an access token, then list again. The add dialog returns a name and two switches that feed
 * createFolder, and a created folder triggers a reload.
 */
package com.elsavo.photosync.services.smugmug

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.startAlertDialogFor
import com.elsavo.extensions.startFloatingActivityFor
import com.elsavo.extensions.startTabletAwareActivity
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.AddNewFolderSettingsActivity
import com.elsavo.photosync.activities.OAuthLoginActivity2
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.fragments.FolderAddFragment
import com.elsavo.photosync.settings.fragments.RemoteFolderListFragment
import kotlinx.coroutines.launch
import org.json.JSONObject

class SmugMugFolderBrowserFragment : RemoteFolderListFragment(), SmugMugRESTClient.LoadDirectoryListener, SmugMugRESTClient.CreateFolderListener {
    /**
     * Built from the node info of the directory being shown, or null when that lookup failed; the
     * selectable and container checks prefer it over the history entry.
     */
    private var currentDirectoryObject: SmugMugFile? = null
    private var client: SmugMugRESTClient? = null
    /**
     * Keeps a second login screen from opening; only openLoginActivity sets it, and every outcome
     * of the OAuth result sets it back to false.
     */
    private var isLoginRunning : Boolean = false
    /**
     * Assigned in onCreate, so addNewFolderDialog must not run before the fragment is created.
     */
    lateinit var addNewFolderOrGalleryResultContract: ActivityResultLauncher<Intent>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // remember the returned new folder data from the result of the FolderAddFragment
        addNewFolderOrGalleryResultContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // Nothing happens without a name extra or when the result is not OK.
                result.data?.getStringExtra("result-foldername")?.let { foldername ->
                    val isFolder = result.data?.getBooleanExtra("result-switch", false) ?: false
                    // The first switch is the one labelled gallery in addNewFolderDialog.
                    val isPublic = result.data?.getBooleanExtra("result-secondswitch", false) ?: false
                    // An empty name creates nothing and shows no message.
                    if (foldername.isEmpty()) {
                        // empty folder
                    } else {
                        // The gallery switch is negated into createFolder's isFolder: switch on
                        // gives createFolder(name, false, isPublic), switch off gives true.
                        createFolder(foldername, !isFolder, isPublic)
                    }
                }
            }
        }
    }

    companion object {
        val TAG = "SmugMugFolderBrowserFragment"
    }

    /**
     * Shows the waiting state, then fetches node info; success and failure both go on to the same
     * listing request, so a missing node info only clears currentDirectoryObject.
     */
    public override fun loadDirectory(reload: Boolean) {
        startWaiting()
        client?.getNodeInfo(getCurrentDirectory(), object : SmugMugRESTClient.NodeInfoListener {
            override fun onNodeInfoSuccess(data: JSONObject) {
                // An empty user id is used when the preference is absent or the client is null.
                val userId: String = client?.getStringPreference("pref-userid", "") ?: ""
                currentDirectoryObject = SmugMugFile(data, userId, "")
                client?.getDirectoryListing(getCurrentDirectory(), false, this@SmugMugFolderBrowserFragment)
            }
            override fun onNodeInfoFailure(statusCode: Int, statusText: String) {
                currentDirectoryObject = null
                client?.getDirectoryListing(getCurrentDirectory(), false, this@SmugMugFolderBrowserFragment)
            }
        })
    }

    override fun getCurrentDirectory(): String {
        if (history.isNotEmpty()) {
            return history.last().fullpath
        } else {
            return getRoot().fullpath
        }
    }

    /**
     * Only a gallery can be chosen as target; the loaded node wins, then the last history entry,
     * then the root.
     */
    private fun isCurrentDirectorySelectable(): Boolean {
        if (currentDirectoryObject != null) {
            val cd = currentDirectoryObject
            return cd?.isGallery() ?: false
        } else if (history.isNotEmpty()) {
            return history.last().isGallery()
        } else {
            return getRoot().isGallery()
        }
    }

    /**
     * A container is any non-gallery node whose path isn't "-1"; with no node info and no history
     * it counts as a container.
     */
    private fun isCurrentDirectoryAContainer(): Boolean {
        if (currentDirectoryObject != null) {
            val cd: SmugMugFile? = currentDirectoryObject
            return !cd!!.isGallery() && cd.fullpath != "-1"
        } else if (history.isNotEmpty()) {
            return !history.last().isGallery() && history.last().fullpath != "-1"
        } else {
            return true
        }
    }

    /**
     * If config is null the client stays null and every later client?. call does nothing.
     */
    override fun initClientConnection() {
        // Initialize the client
        config?.let { con ->
            client = SmugMugRESTClient.getInstance(con)
        }
    }

    override fun getAddNewFolderTitle() : String {
        return PhotoSyncApp.getMenuItemString(R.string.add_new_folder_or_gallery)
    }

    public override fun onCancelButtonClick(view: View?) {
        finishActivity(false)
    }

    /**
     * Does nothing without a config; otherwise it stores the current path as target, saves the
     * last history entry's name as the folder-name preference, saves history and config, and only
     * then closes with success.
     */
    public override fun onOKButtonClick(view: View?) {
        config?.let { con ->
            con.targetFolder = getCurrentDirectory()
            val client = SmugMugRESTClient.getInstance(con)
            client.setPreference("pref-targetfoldername", history.last().filename)
            super.saveDirHistory()
            con.save()
            finishActivity(true)
        }
    }

    /**
     * Example: entries "-1", "B" of type 2 and "a" of type 1 sort as "-1", "a", "B".
     */
    override fun onLoadDirectorySuccess(files: ArrayList<SmugMugFile>) {
        // sort: the "-1" entry first, then entries of other types before type 2, each by name
        val sortedFiles: ArrayList<RemoteFile> = ArrayList<RemoteFile>(files)
        sortedFiles.sortWith { first: RemoteFile?, second: RemoteFile? ->
            val firstFile = first as SmugMugFile
            val secondFile = second as SmugMugFile
            val firstType: Int = firstFile.fileType
            val secondType: Int = secondFile.fileType
            if (firstFile.fullpath == "-1") {
                return@sortWith -1
            } else if (secondFile.fullpath == "-1") {
                return@sortWith 1
            } else if (firstType != 2 && secondType == 2) {
                return@sortWith -1
            } else if (firstType == 2 && secondType != 2) {
                return@sortWith 1
            } else {
                val firstName: String = firstFile.filename
                val secondName: String = secondFile.filename
                return@sortWith firstName.compareTo(secondName, ignoreCase = true)
            }
        }
        // List contents, button states and the refresh indicator are all updated together inside
        // uiScope, after sorting.
        uiScope.launch {
            updatePathInfo()
            adapter?.setEntries(sortedFiles)
            adapter?.notifyDataSetChanged()
            if (isCurrentDirectorySelectable()) {
                enableCommandButton()
            } else {
                disableCommandButton()
            }
            if (isCurrentDirectoryAContainer()) {
                enableAddButton()
            } else {
                disableAddButton()
            }
            hideRefreshStatus()
        }
    }

    /**
     * Revoked access goes to login instead of an error, and the listing is retried after a token
     * arrives.
     */
    override fun onLoadDirectoryFailure(statusCode: Int, statusText: String) {
        // when the user's access was revoked,
        // we need to start the OAuth process.
        if (SmugMugRESTClient.isAccessRevoked(statusCode)) {
            login()
        } else {
            loadDirectoryFailure(statusCode, statusText)
        }
    }


    /**
     * Registered in a property initializer so the launcher exists before the fragment starts.
     * Every path that doesn't yield a token resets the login flag and reports a 401 with the
     * reauthentication message, formatted with the app name.
     */
    val oauthLoginContract: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
        if (result.resultCode == Activity.RESULT_OK) {
            // Handle the Intent
            result.data?.getStringExtra(OAuthLoginActivity2.RESULT_PARAM_OAUTH_VERIFYER)?.let { oauthToken ->

                // request access token with OAuth verifyer
                config?.let { con ->
                    val client = SmugMugRESTClient.getInstance(con)
                    // Uses a client instance fetched from config here, while the success branch
                    // lists through the fragment's own client field.
                    client.getAccessToken(oauthToken, object : SmugMugRESTClient.OAuthAccessTokenListener {
                        override fun onReceivedAccessToken() {
                            // AccessToken Success
                            isLoginRunning = false
                            // Lists again with the flag set to true and skips node info, so
                            // currentDirectoryObject keeps its earlier value.
                            this@SmugMugFolderBrowserFragment.client?.getDirectoryListing(getCurrentDirectory(), true, this@SmugMugFolderBrowserFragment)
                        }

                        override fun onReceivedAccessTokenFailed(statusCode: Int, statusText: String) {
                            // Failed to get the Access Token
                            isLoginRunning = false
                            val string: String = String.format(resources.getString(R.string.error_reauthentication_failed), PhotoSyncPrefs.appName())
                            loadDirectoryFailure(401, string)
                        }
                    })
                } ?: run {
                    isLoginRunning = false
                    val string: String = String.format(resources.getString(R.string.error_reauthentication_failed), PhotoSyncPrefs.appName())
                    loadDirectoryFailure(401, string)
                }
            } ?: run {
                isLoginRunning = false
                val string: String = String.format(resources.getString(R.string.error_reauthentication_failed), PhotoSyncPrefs.appName())
                loadDirectoryFailure(401, string)
            }
        } else {
            isLoginRunning = false
            val string: String = String.format(resources.getString(R.string.error_reauthentication_failed), PhotoSyncPrefs.appName())
            loadDirectoryFailure(401, string)
        }
    }

    protected fun openLoginActivity(url: String) {
        // The check and the flag update happen under the same lock, so concurrent failures open at
        // most one login screen.
        synchronized(this) {
            if (!isLoginRunning) {
                // With no top-most activity the flag stays false and nothing is opened, so a later
                // failure can try again.
                PhotoSyncApp.getTopMostActivity()?.let { topActivity ->
                    isLoginRunning = true
                    val bundle = Bundle()
                    bundle.putString(OAuthLoginActivity2.PARAM_AUTHORIZATION_URL, url)
                    topActivity.startFloatingActivityFor(SmugMugLoginActivity::class.java, oauthLoginContract, bundle)
                }
            }
        }
    }

    /**
     * Any failure to get the authorization URL is reported like a listing failure, with the status
     * it returned.
     */
    private fun login() {
        val client = SmugMugRESTClient.getInstance(config)
        client.getAuthorizationUrl(object : SmugMugRESTClient.OAuthAuthorizationListener {
            override fun onReceivedAuthorizationURL(url: String) {
                // Open new activity screen passing active fragment to it
                openLoginActivity(url)
            }

            override fun onReceiveAuthrorizationURLFailed(statusCode: Int, statusText: String) {
                loadDirectoryFailure(statusCode, statusText)
            }
        })
    }

    /**
     * Creation is offered only when the current path contains no ':'.
     */
    override fun canCreateFolder() : Boolean {
        // no folder creation inside directories whose path contains ':'
        return !getCurrentDirectory().contains(":")
    }

    /**
     * Both switches start off, so by default the dialog creates a private folder, given the
     * negation in onCreate's result handler.
     */
    override fun addNewFolderDialog() {
        // Create AddNewFolder or AddNewGallery Dialog
        val bundle = Bundle()
        bundle.putString("fragment", FolderAddFragment::class.java.name)
        bundle.putString("sectiontitle", resourceTranslation(R.string.add_new_folder_or_gallery))
        bundle.putString("folderpreftitle", resourceTranslation(R.string.title))
        bundle.putString("folderprefhint", resourceTranslation(R.string.enter_title))
        bundle.putString("switchtitle", resourceTranslation(R.string.gallery))
        bundle.putBoolean("showswitch", true)
        bundle.putBoolean("switchdefault", false)
        bundle.putString("secondswitchtitle", resourceTranslation(R.string.permission_public))
        bundle.putBoolean("showsecondswitch", true)
        bundle.putBoolean("secondswitchdefault", false)
        // Without an attached activity no dialog is shown.
        activity?.let { activity ->
            startTabletAwareActivity(activity, AddNewFolderSettingsActivity::class.java, addNewFolderOrGalleryResultContract, bundle)
        }
    }

    fun createFolder(foldername : String?, isFolder : Boolean, isPublic : Boolean) {
        // A null name falls back to the translated folder string; the folder is created under the
        // current directory and this fragment receives the outcome.
        client?.createFolder(getCurrentDirectory(), foldername ?: resourceTranslation(R.string.folder), isFolder, isPublic, this)
    }

    override fun onCreateFolderSuccess(folderId: String) {
        // Reloads the current directory so the new entry appears in the sorted list.
        loadDirectory(true)
    }

    override fun onCreateFolderFailure(statusCode: Int, statusText: String) {
        // Shows the server's status text in an alert on the UI scope; its single button is
        // labelled with the cancel string and the directory isn't reloaded.
        uiScope.launch {
            val alertBundle = Bundle()
            alertBundle.putString("ttitle", resourceTranslation(R.string.error))
            alertBundle.putString("tmessage", statusText)
            alertBundle.putString("tpositive", resourceTranslation(R.string.cancel))
            alertBundle.putInt("dialogtype", 2)
            activity?.let { activity ->
                startAlertDialogFor(activity, emptyResultContract, alertBundle)
            }
        }
    }
}
