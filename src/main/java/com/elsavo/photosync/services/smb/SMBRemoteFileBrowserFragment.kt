/*
 * Browses an SMB share through a REST client, keeping the current location as a list of RemoteFile
 * entries in dirHistory, from which pathString builds the slash-joined path. The navigation
 * methods only edit dirHistory and do not reload anything themselves. reloadDirectory fetches that
 * path on networkScope, decrypts names, keeps directories and files passing the configured filter,
 * sorts them, and hands the list to loadDirectory on uiScope.
 */
package com.elsavo.photosync.services.smb

import com.elsavo.photosync.fragments.RemoteFileBrowserFragment
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.RemoteDirectoryLoadException
import java.util.Collections
import java.util.Date
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException

class SMBRemoteFileBrowserFragment : RemoteFileBrowserFragment() {

    var currentDirectory: ArrayList<RemoteFile> = ArrayList()
    private var requiresPermission = false
    private var client: SMBRESTClient? = null

    /**
     * The client is built only if serviceConfiguration is already set during construction;
     * otherwise it stays null and every reload delivers an empty list.
     */
    init {
        this.serviceConfiguration?.let {
            client = SMBRESTClient(it)
        }
    }

    override fun initDirHistory() {
        this.serviceConfiguration?.let {
            // remotePathHistory is read as a JSON array of objects with a "fullpath" key; any
            // JSONException falls back to a history holding only the root.
            dirHistory = try {
                val str = it.remotePathHistory
                val res = ArrayList<RemoteFile>()
                JSONArray(str).let { jsonArray ->
                    for (i in 0 until jsonArray.length()) {
                        res.add(RemoteFile(jsonArray.getJSONObject(i)["fullpath"] as String))
                    }
                }
                res
            } catch (e: JSONException) {
                // no remote path history
                ArrayList<RemoteFile>().apply {
                    add(root)
                }
            }
        }
    }

    override fun changeToParentFolder() {
        // The first entry is never dropped: [/, a, b] becomes [/, a], while [/] stays unchanged.
        if (dirHistory.size > 1) {
            dirHistory = ArrayList(dirHistory.subList(0, dirHistory.size - 1))
        }
    }

    override fun changeDirectory(file: RemoteFile, isNewDirectory: Boolean) {
        if (file.filename != null && file.fullpath != null) {
            if (isNewDirectory) {
                appendDirHistoryEntry(file)
            } else {
                // Finds the first entry whose fullpath matches and cuts the history after it, e.g.
                // [/, a, b] with file a gives i = 1 and history [/, a].
                var i = 0
                for (dir in dirHistory) {
                    if (dir.fullpath == file.fullpath) break
                    i++
                }
                dirHistory = ArrayList(dirHistory.subList(0, i + 1))
            }
        }
    }

    protected val pathString: String
        get() {
            var result = ""
            for (dir in dirHistory) {
                result = result + dir.filename + "/"
            }
            // Root's filename "/" plus the separator yields "//", so root then photos gives
            // "//photos/", which becomes "/photos/".
            return result.replace("//", "/")
        }

    protected val root: RemoteFile
        get() {
            // A new root is built on each access, dated with the current time.
            val rootFile = RemoteFile("/")
            rootFile.isDirectory = true
            rootFile.creationDate = Date()
            rootFile.lastModificationDate = Date()
            return rootFile
        }

    override fun reloadDirectory(appendData: Boolean) {
        super.reloadDirectory(appendData)

        networkScope.launch{
            val client = this@SMBRemoteFileBrowserFragment.client
            if (client != null && this@SMBRemoteFileBrowserFragment.serviceConfiguration != null) {
                try {
                    currentDirectory = client.loadDirectory(pathString)
                    loaderException = null
                } catch (ex: RemoteDirectoryLoadException) {
                    // A failed load keeps the error in loaderException and still passes an empty
                    // listing on to the UI.
                    currentDirectory = ArrayList()
                    loaderException = ex
                }
            } else {
                // Without a client or configuration, an empty listing is posted and the coroutine
                // ends early.
                uiScope.launch {
                    loadDirectory(ArrayList(), appendData)
                }
                return@launch
            }
            decryptNameIfNecessary(currentDirectory)
            this@SMBRemoteFileBrowserFragment.serviceConfiguration?.let {
                // Cull files we shouldn't show
                val dirsAndCompatFiles = ArrayList<RemoteFile>()
                for (file in currentDirectory) {
                    if (file.isDirectory || file.canFilter(it.filter)) {
                        dirsAndCompatFiles.add(file)
                    }
                }
                currentDirectory = ArrayList(dirsAndCompatFiles)
                // If compare breaks the comparator contract, the sort may throw
                // IllegalArgumentException, and the filtered list is then shown in its unsorted
                // order.
                try {
                    Collections.sort(currentDirectory) { item1: RemoteFile, item2: RemoteFile ->
                        compare(
                            item1,
                            item2
                        )
                    }
                } catch (_: IllegalArgumentException) {
                    // leave the listing unsorted
                }
            }
            // The fetch ran on networkScope, so the result is handed to loadDirectory through
            // uiScope.
            uiScope.launch {
                loadDirectory(currentDirectory, appendData)
            }
        }
    }
}
