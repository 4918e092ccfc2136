/*
 * Lets the user browse folders on a WebDAV server by keeping dirHistory as a stack of visited
 * folders, whose filenames joined by slashes form the path given to the client. initDirHistory
 * seeds the stack from the saved path history, and changeDirectory and changeToParentFolder grow
 * or trim it. reloadDirectory then loads the folder on top in networkScope, filters and sorts the
 * entries, and passes the list to loadDirectory in uiScope. The client is built once at
 * construction, so it exists only if serviceConfiguration is set by then.
 */
package com.elsavo.photosync.services.webdav

import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.fragments.RemoteFileBrowserFragment
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.RemoteDirectoryLoadException

import java.util.ArrayList
import java.util.Collections
import java.util.Date

import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONException

class WebDAVRemoteFileBrowserFragment : RemoteFileBrowserFragment() {

    private var requiresPermission = false
    /**
     * Stays null if no configuration existed at construction; reloadDirectory then shows an empty
     * list.
     */
    private var client: WebDAVRESTClient? = null
    var currentDirectory: ArrayList<RemoteFile> = ArrayList()

    init {
        val svc = serviceConfiguration
        if (svc != null) {
            client = WebDAVRESTClient(svc)
            client?.setUseCache(false)
        }
    }

    override fun initDirHistory() {
        val svc = serviceConfiguration
        if (svc != null) {
            val list = ArrayList<RemoteFile>()
            try {
                val pathHist = svc.remotePathHistory
                // Invalid JSON or a missing "fullpath" key falls back to the root alone, but an
                // empty JSON array leaves the history empty.
                val json = JSONArray(pathHist)
                val len = json.length()
                for (i in 0 until len) {
                    val file = RemoteFile(json.getJSONObject(i)["fullpath"] as String)
                    list.add(file)
                }
            } catch (e: JSONException) {
                // Just add the current folder (the root)
                list.clear()
                list.add(getRoot())
            }
            dirHistory = list
        }
    }

    override fun changeToParentFolder() {
        if (dirHistory.size > 1) {
            // Never removes the last entry, so the root stays; for example, [/, a, b] becomes [/,
            // a].
            dirHistory = ArrayList(dirHistory.subList(0, dirHistory.size - 1))
        }
    }

    override fun changeDirectory(file: RemoteFile, isNewDirectory: Boolean) {
        if (file.filename != null && file.fullpath != null) {
            if (isNewDirectory) {
                // Append the new folder to the history
                val newRemotePathFile = RemoteFile(file.fullpath)
                newRemotePathFile.isDirectory = true
                appendDirHistoryEntry(newRemotePathFile)
            } else {
                // Go back to a folder already in the history
                var counter = 0
                // Counter ends at the index of the matching folder; for example, history [/, a, b,
                // c] and target b give 2, keeping [/, a, b].
                for (dirFile in dirHistory) {
                    if (dirFile.fullpath == file.fullpath) break
                    counter++
                }
                dirHistory = ArrayList(dirHistory.subList(0, counter + 1))
            }
        }
    }

    protected fun getPathString(): String {
        var path = ""
        for (item in dirHistory) {
            path += item.filename + "/"
        }
        // If the root's filename is "/", the history "/", "a", "b" first gives "//a/b/", and this
        // step turns it into "/a/b/".
        path = path.replace("//", "/")
        return path
    }

    protected fun getRoot(): RemoteFile {
        val root = RemoteFile("/")
        root.isDirectory = true
        root.creationDate = Date()
        root.lastModificationDate = Date()
        return root
    }

    override fun reloadDirectory(appendData: Boolean) {
        super.reloadDirectory(appendData)
        // The network load runs off the UI thread, and the result is posted back through uiScope.
        networkScope.launch {
            val client = client
            val svc = serviceConfiguration
            if (client != null && svc != null) {
                try {
                    currentDirectory = client.loadDirectory(getPathString())
                    loaderException = null
                } catch (e: RemoteDirectoryLoadException) {
                    // On failure the list is emptied and the exception is kept in loaderException,
                    // so the UI still receives a list.
                    currentDirectory = ArrayList()
                    loaderException = e
                }

                // Apply our filter to only show the desired service type files
                val configuration = serviceConfiguration
                if (configuration != null) {
                    // Decrypt file names
                    decryptNameIfNecessary(currentDirectory)

                    val filtered = currentDirectory.filter {
                        // Folders are always kept, so navigation works whatever the file filter
                        // is.
                        it.isDirectory || it.canFilter(configuration.filter)
                    }
                    currentDirectory = ArrayList(filtered)

                    try {
                        // Sorting uses the fragment's compare, and if it throws
                        // IllegalArgumentException the filtered order is kept.
                        Collections.sort(
                            currentDirectory
                        ) { file1: RemoteFile?, file2: RemoteFile? ->
                            this@WebDAVRemoteFileBrowserFragment.compare(file1!!, file2!!)
                        }
                    } catch (e: IllegalArgumentException) {
                        // Leave the list unsorted if the comparison fails
                    }
                }

                uiScope.launch {
                    loadDirectory(currentDirectory, appendData)
                }
            } else {
                // Without a client or configuration the view still gets an empty list.
                uiScope.launch {
                    loadDirectory(ArrayList(), appendData)
                }
            }
        }
    }
}
