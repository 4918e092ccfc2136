/*
 * Browses the folders of a Files configuration through FilesRESTClient. The current path is
 * dirHistory, a list of RemoteFile entries from the root to the current folder. initDirHistory
 * restores that list from the configuration's stored JSON, and the change methods grow or cut it.
 * reloadDirectory lists the last entry's path on networkScope, then filters and sorts the entries
 * and hands them to loadDirectory on uiScope.
 */
package com.elsavo.photosync.services.files

import com.elsavo.photosync.fragments.RemoteFileBrowserFragment
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.RemoteDirectoryLoadException
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import java.util.ArrayList
import java.util.Date

/**
 * Browses the files on attached USB storage. The root lists the volumes; every other level is the
 * full path of the last history entry, because a volume's name is its description, not a path.
 */
class FilesRemoteFileBrowserFragment : RemoteFileBrowserFragment() {

    /**
     * Holds the entries of the folder most recently loaded by reloadDirectory.
     */
    private var currentDirectory = ArrayList<RemoteFile>()

    /**
     * Resolved once, when the fragment is constructed. If there is no configuration at that point,
     * this stays null and reloadDirectory shows an empty list.
     */
    private val client = serviceConfiguration?.let { FilesRESTClient.getInstance(it) }

    /**
     * An empty history reads as the root "/".
     */
    protected fun getPathString(): String {
        return if (dirHistory.isEmpty()) "/" else dirHistory.last().fullpath
    }

    /**
     * Directory entry for "/" with both dates set to now. It is the fallback first entry of the
     * history.
     */
    protected fun getRoot(): RemoteFile {
        val remoteFile = RemoteFile("/")
        remoteFile.isDirectory = true
        remoteFile.creationDate = Date()
        remoteFile.lastModificationDate = Date()
        return remoteFile
    }

    /**
     * Each element of remotePathHistory becomes one RemoteFile. An empty array or unparsable JSON
     * leaves the root as the only entry. With no configuration, dirHistory is left unchanged.
     */
    override fun initDirHistory() {
        val serviceConfig = serviceConfiguration ?: return
        dirHistory = try {
            val pathHistoryJSONArray = JSONArray(serviceConfig.remotePathHistory)
            val dirHistory = ArrayList<RemoteFile>()
            for (historyEntryIndex in 0 until pathHistoryJSONArray.length()) {
                dirHistory.add(RemoteFile(pathHistoryJSONArray.getJSONObject(historyEntryIndex)))
            }
            if (dirHistory.isEmpty()) dirHistory.add(getRoot())
            dirHistory
        } catch (e: JSONException) {
            arrayListOf(getRoot())
        }
    }

    /**
     * A new directory is appended. Otherwise the history is cut back to the first entry with the
     * same fullpath. Example: with four entries and a match at index 1, entries 0 and 1 are kept.
     * With no match, index ends equal to the size, so nothing is removed.
     */
    override fun changeDirectory(file: RemoteFile, isNewDirectory: Boolean) {
        if (isNewDirectory) {
            appendDirHistoryEntry(file)
        } else {
            var index = 0
            for (d in dirHistory) {
                if (d.fullpath == file.fullpath) {
                    break
                }
                index++
            }
            // Truncates the history to the matched entry, keeping that entry.
            dirHistory = ArrayList(dirHistory.subList(0, minOf(index + 1, dirHistory.size)))
        }
    }

    /**
     * Drops the last entry but never removes the only remaining one, so the root cannot be popped.
     */
    override fun changeToParentFolder() {
        if (dirHistory.size > 1) {
            dirHistory = ArrayList(dirHistory.subList(0, dirHistory.size - 1))
        }
    }

    override fun reloadDirectory(appendData: Boolean) {
        super.reloadDirectory(appendData)

        networkScope.launch {
            if (client != null && serviceConfiguration != null) {
                try {
                    currentDirectory = client.loadDirectory(getPathString())
                    loaderException = null
                } catch (e: RemoteDirectoryLoadException) {
                    loaderException = e
                }
                decryptNameIfNecessary(currentDirectory)

                // Directories always pass so navigation keeps working
                currentDirectory = ArrayList(currentDirectory.filter {
                    if (it.isDirectory) true else serviceConfiguration?.let { config -> it.canFilter(config.filter) } ?: true
                })

                // Entries are sorted with compare after the filter has run.
                currentDirectory.sortWith { obj1: RemoteFile, obj2: RemoteFile -> compare(obj1, obj2) }

                // The view is updated only from uiScope, while the listing is built on
                // networkScope.
                uiScope.launch {
                    loadDirectory(currentDirectory, appendData)
                }
            } else {
                // Without a client or configuration, an empty listing is passed to loadDirectory.
                uiScope.launch {
                    loadDirectory(ArrayList(), appendData)
                }
            }
        }
    }
}
