package com.elsavo.photosync.services.dropbox

import com.elsavo.photosync.fragments.RemoteFileBrowserFragment
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.RemoteDirectoryLoadException
import java.util.Date
import java.util.stream.Collectors
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * dirHistory is the breadcrumb path from root to the current folder. After initDirHistory it
 * always holds at least one entry.
 */
class DropboxRemoteFileBrowserFragment : RemoteFileBrowserFragment() {
    var currentDirectory: ArrayList<RemoteFile> = ArrayList()
    private var requiresPermission = false

    private var client: DropboxRESTClient? = null

    /**
     * The client is created only if a configuration exists at construction. Without one,
     * reloadDirectory shows an empty list.
     */
    init {
        val sc = serviceConfiguration
        if (sc != null) {
            this.client = DropboxRESTClient(sc)
        }
    }

    protected fun getPathObject(): JSONObject {
        // last() needs a non-empty history, which initDirHistory and changeToParentFolder
        // preserve.
        val remotePath = dirHistory.last()
        var obj = remotePath.jsonRepresentation
        if (obj == null) {
            obj = JSONObject()
        }
        return obj
    }

    protected fun getRoot(): RemoteFile {
        val root = DropboxFile("root")
        root.alternateName = "/"
        root.isDirectory = true
        root.creationDate = Date()
        root.lastModificationDate = Date()
        return root
    }

    override fun initDirHistory() {
        val sc = serviceConfiguration
        if (sc == null) {
            return
        }

        var dirHistory: ArrayList<RemoteFile> = ArrayList()
        try {
            val jsonString: String
            jsonString = sc.remotePathHistory
            val jsonArray = JSONArray(jsonString)
            val length = jsonArray.length()
            for (i in 0..<length) {
                val jsonObject = jsonArray.getJSONObject(i)
                dirHistory.add(DropboxFile(jsonObject))
            }
            if (dirHistory.size == 0) {
                // If there are no entries, always add "root"
                dirHistory.add(getRoot())
            }
        } catch (e: JSONException) {
            // One malformed entry discards every entry parsed so far, leaving only root.
            dirHistory = ArrayList()
            dirHistory.add(getRoot())
        }
        this.dirHistory = dirHistory
    }

    /**
     * Changes the current directory to its parent aka. parent history item
     */
    override fun changeToParentFolder() {
        val dirHistory: MutableList<RemoteFile> = dirHistory

        // The root entry is never removed.
        if (dirHistory.size > 1) {
            // Remove the last entry
            this.dirHistory = ArrayList(dirHistory.subList(0, dirHistory.size - 1))
        }
    }

    /**
     * Changes directory to the selected RemoteFile. Uses the full path as identification
     * @param file The RemoteFile the user has selected
     * @param isNewDirectory Add to dir history list instead of resetting to specified directory
     */
    override fun changeDirectory(file: RemoteFile, isNewDirectory: Boolean) {
        val filename = file.filename
        val fullpath = file.fullpath

        if (filename == null || fullpath == null) {
            return
        }

        if (isNewDirectory) {
            appendDirHistoryEntry(file)
        } else {
            // Get the list of directory history entries
            // Loop through the directories
            // (0) /
            // (1) test
            // (2) test2
            // In this case the history looks like this:
            // / -> test (isNewDirectory=true) -> test2 (isNewDirectory=true)
            // And now if the user selects test in the breadcrumb,
            // the history is cut back to / -> test
            var newsize = 0
            // The file must already be in the history. For example, with /, test, test2 and "test"
            // selected, newsize is 1 and two entries are kept.
            for (rf in dirHistory) {
                if (rf.fullpath == file.fullpath) {
                    break
                }
                newsize++
            }
            this.dirHistory = ArrayList(dirHistory.subList(0, newsize + 1))
        }
    }

    /**
     * Kick off the loading of the references in the network scope
     */
    override fun reloadDirectory(appendData: Boolean) {
        super.reloadDirectory(appendData)

        // The load runs on the network scope and results are posted to the UI scope. A missing
        // client or configuration still posts an empty list.
        networkScope.launch {
            val client = client
            if (client == null) {
                uiScope.launch {
                    loadDirectory(ArrayList(), appendData)
                }
                return@launch
            }

            val sc = serviceConfiguration
            if (sc == null) {
                uiScope.launch {
                    loadDirectory(ArrayList(), appendData)
                }
                return@launch
            }

            try {
                val reference = getPathObject()
                currentDirectory = client.loadDirectory(reference)
                loaderException = null
            } catch (e: RemoteDirectoryLoadException) {
                currentDirectory = ArrayList()
                loaderException = e
            }
            decryptNameIfNecessary(currentDirectory)
            // Directories are always kept so they stay navigable. Files must pass the configured
            // filter, and everything is then sorted with compare.
            currentDirectory = ArrayList(
                currentDirectory.stream()
                .filter { file: RemoteFile ->
                    file.isDirectory || file.canFilter(
                        sc.filter
                    )
                }
                .sorted { lhs: RemoteFile, rhs: RemoteFile -> compare(lhs, rhs) }
                .collect(Collectors.toList()))
            uiScope.launch {
                loadDirectory(currentDirectory, appendData)
            }
        }
    }
}
