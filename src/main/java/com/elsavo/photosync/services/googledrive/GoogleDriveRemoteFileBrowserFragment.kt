/*
 * Lets the user browse Google Drive folders for a service configuration, keeping the navigation
 * path as a list of RemoteFile entries whose last entry is the folder shown. initDirHistory
 * restores that list from the configuration's stored JSON history. changeDirectory and
 * changeToParentFolder then grow or cut it, and reloadDirectory reads it to fetch a listing.
 * Fetching runs on networkScope through a client built once at construction. Results go to
 * loadDirectory on uiScope after decryption, filtering and sorting.
 */
package com.elsavo.photosync.services.googledrive

import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.fragments.RemoteFileBrowserFragment
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.RecoverableAuthException
import com.elsavo.photosync.services.RemoteDirectoryLoadException
import com.elsavo.util.JSONUtil
import java.util.Collections
import java.util.Date
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class GoogleDriveRemoteFileBrowserFragment : RemoteFileBrowserFragment() {

    /**
     * Stays null when no service configuration existed at construction; reloadDirectory then shows
     * an empty listing.
     */
    private var client: GoogleDriveRESTClient? = null
    private var currentDirectory: ArrayList<RemoteFile> = arrayListOf()
    private var requiresPermission: Boolean = false

    init {
        serviceConfiguration?.let {
            client = GoogleDriveRESTClient(it)
        }
    }

    protected fun getPathString(): String? {
        return if (history.size > 0) {
            history.last().fullpath
        } else "/"
    }

    protected val root: RemoteFile
        get() = GoogleDriveFile("root_root", "Drive.${client?.getStringPreference("pref-username")}").apply {
            isDirectory = true
            creationDate = Date()
            lastModificationDate = Date()
        }

    override fun initDirHistory() {
        // Get directory history from our service configuration object
        val history = try {
            val array = ArrayList<RemoteFile>()
            val jsonHist = serviceConfiguration?.remotePathHistory
            JSONArray(jsonHist).let {
                for (k in 0 until it.length()) {
                    val obj = it.getJSONObject(k)
                    array.add(RemoteFile(obj))
                }
            }
            array
        } catch (e: NullPointerException) {
            ArrayList<RemoteFile>()
        } catch (e: JSONException) {
            ArrayList<RemoteFile>()
        }

        // check if history still valid (older entries have no fileId in their fullpath)
        if (history.size > 0 && !JSONUtil.deserializeObject(history[0].fullpath).has("fileId")) {
            // upgrade the history by wrapping each fullpath into a JSON object with fileId and driveId
            for (file in history) {
                // Worked case: stored [A "x", B "y"] gets fullpaths like
                // {"fileId":"x","driveId":null}; A is then dropped and root_my, then root, are put
                // in front, giving [root, root_my, B].
                file.fullpath = JSONUtil.serializeObject(
                    JSONUtil.addObjectForKey(
                        "driveId", null,
                        JSONUtil.addObjectForKey(
                            "fileId", file.fullpath, JSONObject()
                        )
                    )
                )
            }
            // set correct root
            history.removeAt(0)
            // client!! means this branch needs a client to have been set at construction.
            history.add(0, GoogleDriveFile("root_my", "Drive.${client!!.getStringPreference("pref-username")}"))
            history.add(0, root)
        }


        // ensure history is not empty
        if (history.size == 0) {
            history.add(root)
        }

        dirHistory = history
    }

    override fun changeToParentFolder() {
        // remove the last item from the history
        if (dirHistory.size > 1) {
            // Always keeps the first entry, so going up from the top does nothing.
            dirHistory = ArrayList(dirHistory.subList(0, dirHistory.size - 1))
        }
    }

    override fun changeDirectory(file: RemoteFile, isNewDirectory: Boolean) {
        if (file.filename != null && file.fullpath != null) {

            if (isNewDirectory) {
                // Only fullpath and filename are copied, so the picked file's other properties do
                // not enter the history.
                val obj = JSONObject().apply {
                    try {
                        put("fullpath", file.fullpath)
                        put("filename", file.filename)
                    } catch (e: JSONException) {
                        // Do nothing, should never happen
                    }
                }
                val newfile = RemoteFile(obj).apply {
                    isDirectory = true
                }
                appendDirHistoryEntry(newfile)
            } else {
                // clear history until selected index
                val history = dirHistory
                var rmIndex = history.size
                for (i in history.indices) {
                    // Entries match by fullpath; history [root, A, B, C] with A picked is cut to
                    // [root, A].
                    if (history[i].fullpath == file.fullpath) {
                        rmIndex = i
                        break
                    }
                }
                dirHistory = ArrayList(dirHistory.subList(0, rmIndex + 1))
            }
        }
    }

    override fun reloadDirectory(appendData: Boolean) {
        super.reloadDirectory(appendData)
        networkScope.launch {
            client?.let {
                // Skip statement if service configuration is not set
                serviceConfiguration ?: return@launch run {
                    uiScope.launch {
                        loadDirectory(arrayListOf(), appendData)
                    }
                }

                try {
                    // Access written Google Drive file IDs from history per JSON
                    currentDirectory = it.loadDirectory(getPathString(), history.last().filename)
                    loaderException = null

                } catch (ex: RemoteDirectoryLoadException) {
                    currentDirectory = arrayListOf()
                    // A load failure still shows an empty listing and keeps the error in
                    // loaderException.
                    loaderException = ex
                } catch (ex: RecoverableAuthException) {
                    // Hands the intent to handleReAuthentication with request code 981 and returns
                    // without calling loadDirectory.
                    handleReAuthentication(null,
                        ex.intent, 981
                    )
                    return@launch
                }

                decryptNameIfNecessary(currentDirectory)

                // Remove all files not matching the service's filter
                currentDirectory = ArrayList(currentDirectory.filter { f ->
                    f.isDirectory || serviceConfiguration?.let { c -> f.canFilter(c.filter) } ?: true
                })

                // Directories always pass the filter above, and files pass when canFilter accepts
                // the configured filter. Sorting then orders the result with the inherited
                // compare.
                val sorter = { f1: RemoteFile, f2: RemoteFile -> compare(f1, f2) }
                Collections.sort(currentDirectory) { o1, o2 -> sorter(o1, o2)
                }

                uiScope.launch {
                    loadDirectory(currentDirectory, appendData)
                }
            } ?: run {
                // With no client, the same empty listing is shown as when the configuration is
                // missing.
                uiScope.launch {
                    loadDirectory(arrayListOf(), appendData)
                }
            }
        }
    }
}
