/*
 * Lists the account's entries from the Flickr client, keeps only directories, sorts them with the
 * photostream first, and marks the saved target as default. A load failure with status 98 starts
 * login: an authorization URL is fetched, a floating login activity is launched through
 * startOauthContract, and its verifier is exchanged for an access token before the list is loaded
 * again. The selection lives in targetFolder and targetFolderName. Both are seeded from config in
 * initClientConnection and written back only when OK is pressed. isLoginRunning keeps a second
 * login screen from opening while one is pending.
 */
package com.elsavo.photosync.services.flickr

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatImageButton
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.startFloatingActivityFor
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.OAuthLoginActivity2
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.fragments.RemoteGalleryListFragment
import java.util.Collections
import kotlinx.coroutines.launch

/**
 * Flickr album (photoset) browser used to pick the upload target. Extends the generic RemoteGalleryListFragment
 * and re-authenticates via OAuth when the client reports an expired login.
 */
class FlickrFolderBrowserFragment : RemoteGalleryListFragment(), FlickrRESTClient.LoadDirectoryListener {

    companion object {
        val TAG = "FlickrFolderBrowserFragment"
    }

    var client: FlickrRESTClient? = null

    private var targetFolder: String? = null
    private var targetFolderName: String? = null

    protected var orderButton: AppCompatImageButton? = null
    protected var directorySortOrder = "asc"

    /**
     * Set in openLoginActivity and cleared on every outcome of the result callback, so a repeated
     * 98 failure while the login screen is open does not launch it again.
     */
    private var isLoginRunning = false

    // ── OAuth activity result (must be registered before STARTED) ─────────────

    val startOauthContract: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // FlickrLoginActivity puts the verifier under this key; a missing or empty value is
            // handled like a cancelled login.
            val verifier = result.data?.getStringExtra(OAuthLoginActivity2.RESULT_PARAM_OAUTH_VERIFYER)
            if (!verifier.isNullOrEmpty()) {
                FlickrRESTClient.getInstance(config).getAccessToken(verifier,
                    object : FlickrRESTClient.OAuthAccessTokenListener {
                        override fun onReceivedAccessToken() {
                            isLoginRunning = false
                            // After the token exchange succeeds, the album list is requested again
                            // with the same arguments as loadDirectory, reporting back to this
                            // fragment.
                            client?.loadDirectory("", this@FlickrFolderBrowserFragment, "")
                        }
                        override fun onReceivedAccessTokenFailed(statusCode: Int, statusText: String) {
                            isLoginRunning = false
                            // This calls loadDirectoryFailure directly rather than
                            // onLoadDirectoryFailure, so a failed re-authentication is shown as
                            // status 401 and never starts another login.
                            loadDirectoryFailure(401, String.format(
                                resources.getString(R.string.error_reauthentication_failed),
                                PhotoSyncPrefs.appName()
                            ))
                        }
                    })
            } else {
                isLoginRunning = false
                loadDirectoryFailure(401, String.format(
                    resources.getString(R.string.error_reauthentication_failed),
                    PhotoSyncPrefs.appName()
                ))
            }
        } else {
            isLoginRunning = false
            loadDirectoryFailure(401, String.format(
                resources.getString(R.string.error_reauthentication_failed),
                PhotoSyncPrefs.appName()
            ))
        }
    }

    // ── Abstract / hook overrides ─────────────────────────────────────────────

    override fun initClientConnection() {
        // If config is null, client stays null and loadDirectory does nothing beyond startWaiting.
        config?.let {
            client = FlickrRESTClient.getInstance(it)
            targetFolder = it.targetFolder
            targetFolderName = PhotoSyncPrefs.getStringPreference(it, "targetfolder_name")
        }
    }

    override val listTitle: String
        get() = R.string.flickr_sets.resourceTranslation()

    override val addNewFolderTitle: String
        get() = PhotoSyncApp.getMenuItemString(R.string.add_new_album)

    // ── Load directory ────────────────────────────────────────────────────────

    override fun loadDirectory(reload: Boolean) {
        // The reload flag is ignored, so every call queries the client. The answer arrives in
        // onLoadDirectorySuccess or onLoadDirectoryFailure.
        startWaiting()
        client?.loadDirectory("", this, "")
    }

    override fun onLoadDirectorySuccess(files: ArrayList<FlickrFile>) {
        // Non-directory entries are dropped, and every remaining entry is cast to FlickrPhotoset
        // further down.
        val entries = ArrayList(files.filter { it.isDirectory })

        // The photostream is prefixed so that it sorts ahead of the regular albums
        Collections.sort(entries) { f1, f2 ->
            val name1 = f1.filename
            val name2 = f2.filename
            val photostreamName = PhotoSyncApp.getAppContext().resources
                .getString(R.string.flickr_photostream)
            // Prefixing "00000" puts the photostream's key ahead of names starting with a letter;
            // for example, "00000Photostream" sorts before "Albums" ignoring case. With any order
            // other than "asc" the comparison is negated, so the photostream then sorts last.
            val key1 = if (name1 == photostreamName) "00000${name1}" else name1
            val key2 = if (name2 == photostreamName) "00000${name2}" else name2
            if (directorySortOrder == "asc") key1.compareTo(key2, true)
            else -(key1.compareTo(key2, true))
        }

        for (f in entries) {
            val photoset = f as FlickrPhotoset
            // Only the entry whose fullpath equals the saved targetFolder is marked default; if
            // none match, none is highlighted.
            if (photoset.fullpath == targetFolder) photoset.makeDefault(true)
        }

        // Adapter changes and hiding the refresh status are posted to uiScope rather than done on
        // the callback's thread.
        uiScope.launch {
            adapter?.setEntries(entries as ArrayList<RemoteFile>)
            adapter?.notifyDataSetChanged()
            hideRefreshStatus()
        }
    }

    override fun onLoadDirectoryFailure(statusCode: Int, statusText: String) {
        // Only status 98 starts the login flow; any other status is shown as a failure.
        if (statusCode == 98) {
            login()
        } else {
            loadDirectoryFailure(statusCode, statusText)
        }
    }

    // ── OAuth login flow ──────────────────────────────────────────────────────

    private fun login() {
        config?.let { cfg ->
            FlickrRESTClient.getInstance(cfg)?.getAuthorizationUrl(
                object : FlickrRESTClient.OAuthAuthorizationListener {
                    override fun onReceivedAuthorizationURL(url: String) = openLoginActivity(url)
                    override fun onReceiveAuthrorizationURLFailed(statusCode: Int, statusText: String) {
                        loadDirectoryFailure(statusCode, statusText)
                    }
                }
            )
        }
    }

    protected fun openLoginActivity(url: String) {
        synchronized(this) {
            // The check and set happen inside synchronized(this), so only one caller can go on to
            // open the login screen.
            if (isLoginRunning) return
            isLoginRunning = true

            // With no foreground activity the flag is reset, so a later 98 failure can try the
            // login again.
            val topActivity = PhotoSyncApp.getTopMostActivity() ?: run {
                isLoginRunning = false
                return
            }
            isLoginRunning = true
            val bundle = Bundle().apply {
                putString(OAuthLoginActivity2.PARAM_AUTHORIZATION_URL, url)
            }
            topActivity.startFloatingActivityFor(
                FlickrLoginActivity::class.java,
                startOauthContract,
                bundle
            )
        }
    }

    // ── Gallery selection ─────────────────────────────────────────────────────

    override fun onGallerySelected(position: Int) {
        adapter?.let { a ->
            val item = a.getItem(position) as FlickrPhotoset
            // Every item is cleared before the chosen one is marked, so at most one album shows as
            // default.
            for (i in 0 until a.itemCount) (a.getItem(i) as FlickrPhotoset).makeDefault(false)
            item.makeDefault(true)
            targetFolder = item.fullpath
            targetFolderName = item.filename
            // The choice is held only in the fields until OK saves it; cancelling discards it.
            selectButton?.isEnabled = true
            a.notifyDataSetChanged()
        }
    }

    // ── Select / cancel ───────────────────────────────────────────────────────

    override fun onCancelButtonClick(v: View?) = finishActivity(false)

    override fun onOKButtonClick(v: View?) {
        // Without a selected folder or a config, OK does nothing and the activity stays open.
        val folder = targetFolder ?: return
        val cfg = config ?: return
        cfg.targetFolder = folder
        // The display name is stored through the client's setPreference. cfg.save then persists
        // the new targetFolder before the activity closes with success.
        FlickrRESTClient.getInstance(cfg)?.setPreference("targetfolder_name", targetFolderName)
        cfg.save()
        finishActivity(true)
    }

    // ── Create folder ─────────────────────────────────────────────────────────

    override fun createFolder(foldername: String) {
        config?.let { cfg ->
            FlickrRESTClient.getInstance(cfg)?.createNewUploadFolder(foldername)
            // Reload to show the new album
            networkScope.launch { loadDirectory(true) }
        }
    }

}
