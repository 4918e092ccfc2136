/*
 * Browses an FTP server by keeping a directory history whose entries' filenames, joined in order,
 * form the path the FTPRESTClient lists. initDirHistory seeds that history from stored JSON, or
 * from a single root entry if parsing fails. changeDirectory and changeToParentFolder only grow or
 * trim the history, so reloadDirectory must follow them for the new path to be fetched. Listings
 * are loaded on networkScope, then decrypted, filtered and sorted before they are handed to
 * loadDirectory on uiScope.
 */
package com.elsavo.photosync.services.ftp

import com.elsavo.photosync.fragments.RemoteFileBrowserFragment
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.RemoteDirectoryLoadException
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import java.util.ArrayList
import java.util.Date

class FTPRemoteFileBrowserFragment : RemoteFileBrowserFragment() {

    private var requiresPermission: Boolean = false
    private var currentDirectory = ArrayList<RemoteFile>()

    /**
     * Built once from serviceConfiguration when the fragment is created, with caching turned off;
     * it stays null if there is no configuration.
     */
    private val client = serviceConfiguration?.let { FTPRESTClient(it) }.apply {
        this?.useCache = false
    }

    protected fun getPathString(): String {
        var pathString = ""
        for (remoteFile in dirHistory) {
            pathString += "${remoteFile.filename}/"
        }
        // With entries "/" and "photos" the loop gives "//photos/", which collapses to "/photos/".
        return pathString.replace("//", "/")
    }

    protected fun getRoot(): RemoteFile {
        val remoteFile = RemoteFile("/")
        remoteFile.isDirectory = true
        remoteFile.creationDate = Date()
        remoteFile.lastModificationDate = Date()
        return remoteFile
    }

    override fun initDirHistory() {
        val serviceConfig = serviceConfiguration ?: return
        // A parse error or a missing fullpath key throws JSONException, which resets the history
        // to the root alone.
        dirHistory = try {
            val pathHistoryJSONArray = JSONArray(serviceConfig.remotePathHistory)
            var dirHistory = ArrayList<RemoteFile>()
            for (historyEntryIndex in 0 until pathHistoryJSONArray.length()) {
                val historyEntry = pathHistoryJSONArray.getJSONObject(historyEntryIndex)
                val fullpath = historyEntry.get("fullpath") as String
                dirHistory.add(RemoteFile(fullpath))
            }
            dirHistory
        } catch (e: JSONException) {
            arrayListOf(getRoot())
        }
    }

    override fun changeDirectory(file: RemoteFile, isNewDirectory: Boolean) {
        // Entries without a name or path are ignored, leaving the history unchanged.
        if (file.filename == null || file.fullpath == null) return

        if (isNewDirectory) {
            val newDir = RemoteFile(file.fullpath)
            newDir.isDirectory = true
            appendDirHistoryEntry(newDir)
        } else {
            // Keeps the history up to and including the first entry whose fullpath matches, so
            // picking the second of four entries leaves two.
            var index = 0
            for (d in dirHistory) {
                if (d.fullpath == file.fullpath) {
                    break
                }
                index++
            }
            dirHistory = ArrayList(dirHistory.subList(0, index + 1))
        }
    }

    override fun changeToParentFolder() {
        // The first entry, normally the root, is never removed.
        if (dirHistory.size > 1) {
            dirHistory = ArrayList(dirHistory.subList(0, dirHistory.size - 1))
        }
    }

    override fun reloadDirectory(appendData: Boolean) {
        super.reloadDirectory(appendData)

        networkScope.launch {
            // There is an FTP client configured and also a service configuration
            if (client != null && serviceConfiguration != null) {
                try {
                    currentDirectory = client.loadDirectory(getPathString())
                    loaderException = null
                } catch (e: RemoteDirectoryLoadException) {
                    // The previous listing is kept when loading fails
                    loaderException = e
                }
                // If loading failed, this runs on the previous listing again.
                decryptNameIfNecessary(currentDirectory)

                // Apply filtering
                currentDirectory = ArrayList(currentDirectory.filter {
                    // Directories always pass; files pass when canFilter accepts the configured
                    // filter, or when there is no configuration at this point.
                    if (it.isDirectory) true else serviceConfiguration?.let { config -> it.canFilter(config.filter) } ?: true
                })

                currentDirectory.sortWith { obj1: RemoteFile, obj2: RemoteFile -> compare(obj1, obj2) }

                uiScope.launch {
                    loadDirectory(currentDirectory, appendData)
                }
            } else {
                // Without a client or configuration, the UI is given an empty listing.
                uiScope.launch {
                    loadDirectory(ArrayList(), appendData)
                }
            }
        }
    }

}
