/*
 * Lets the user browse a remote photo server's folders through a REST client, using a history list
 * of directories held in dirHistory. The history is seeded from the stored JSON path history and
 * trimmed or extended as the user navigates. pathString joins the history's filenames into the
 * request path. reloadDirectory fetches that path on networkScope, filters and sorts the entries,
 * and then hands the list to loadDirectory on uiScope.
 */
package com.elsavo.photosync.services.photoprism

import com.elsavo.photosync.fragments.RemoteFileBrowserFragment
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.RemoteDirectoryLoadException

import java.util.ArrayList
import java.util.Collections
import java.util.Date

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONException

class PhotoPrismRemoteFileBrowserFragment : RemoteFileBrowserFragment() {
    private var currentDirectory: ArrayList<RemoteFile> = ArrayList()
    private val requiresPermission = false
    private var client: PhotoPrismRESTClient? = null

    /**
     * The client is built once at construction with its cache off. If serviceConfiguration is null
     * at that point, client stays null and reloadDirectory only ever shows an empty list.
     */
    init {
        val serviceConfig = serviceConfiguration
        client = null
        if (serviceConfig != null) {
            client = PhotoPrismRESTClient(serviceConfig)
            client?.setUseCache(false)
        }
    }

    override fun initDirHistory() {

        // Load dirHistory from serviceConfig
        dirHistory = ArrayList()

        // If the stored history can't be parsed, fall back to the root folder
        try {
            val serviceConfig = serviceConfiguration
            if (serviceConfig != null) {
                val list = JSONArray(serviceConfig.remotePathHistory)
                for (i in 0 until list.length()) {
                    val entry = list.getJSONObject(i)
                    // Each stored entry must be an object with a "fullpath" key. A missing key
                    // raises JSONException, which discards everything read so far and leaves only
                    // the root.
                    dirHistory!!.add(RemoteFile(entry["fullpath"] as String))
                }
            }
        } catch (je: JSONException) {
            dirHistory = ArrayList()
            dirHistory!!.add(root)
        }
    }
    override fun changeToParentFolder() {
        // The first entry is never removed, so with a single entry this does nothing.
        if (dirHistory!!.size > 1) {
            dirHistory = ArrayList<RemoteFile>(dirHistory!!.subList(0, dirHistory!!.size - 1))
        }
    }

    override fun changeDirectory(file: RemoteFile, isNewDirectory: Boolean) {
        if (file.filename != null && file.fullpath != null) {
            if (isNewDirectory) {
                val newFile = RemoteFile(file.fullpath)
                newFile.isDirectory = true
                appendDirHistoryEntry(newFile)
            } else {
                // Finds the first history entry with the same fullpath and keeps everything up to
                // and including it. For example, with history [/, a, b], choosing a (index 1)
                // keeps subList(0, 2), giving [/, a].
                var foundAt = 0
                val i: Iterator<RemoteFile> = dirHistory!!.iterator()
                while (i.hasNext() && i.next().fullpath != file.fullpath) {
                    foundAt += 1
                }
                dirHistory = ArrayList<RemoteFile>(dirHistory!!.subList(0, foundAt + 1))
            }
        }
    }

    protected val pathString: String
    get() {
        var pathString = ""
        val i: Iterator<RemoteFile> = dirHistory!!.iterator()
        while (i.hasNext()) {
            val entry = i.next()
            pathString += entry.filename + "/"
        }
        // Collapses the doubled slash that a "/" filename produces. For example, filenames "/" and
        // "a" give "//a/", which becomes "/a/".
        pathString = pathString.replace("//", "/")
        return pathString
    }

    /**
     * Builds a new root item on every access, with both dates set to the current time.
     */
    protected val root: RemoteFile
    get() {
        val rootItem = RemoteFile("/")
        rootItem.isDirectory = true
        rootItem.creationDate = Date()
        rootItem.lastModificationDate = Date()
        return rootItem
    }

    override fun reloadDirectory(appendData: Boolean) {
        super.reloadDirectory(appendData)

        networkScope.launch {
            // Load directory information
            val apiClient = client
            var coord: Job? = null
            if (apiClient != null && serviceConfiguration != null) {
                try {
                    // A failed load leaves an empty list and stores the exception in
                    // loaderException. A successful load clears it.
                    currentDirectory = apiClient.loadDirectory(pathString)
                    loaderException = null
                } catch (e: RemoteDirectoryLoadException) {
                    currentDirectory = ArrayList()
                    loaderException = e
                }
                // Directories always pass. Files are kept only if canFilter accepts the configured
                // filter, and are all kept if the configuration has become null.
                val filtered = currentDirectory.filter { file -> file.isDirectory || serviceConfiguration?.let { file.canFilter(it.filter) } ?: true }
                currentDirectory = ArrayList(filtered)


                // Sorting current folder items
                Collections.sort(currentDirectory) { file1, file2 -> compare(file1, file2) }

                // Load directory list in UI
                coord = uiScope.launch { loadDirectory(currentDirectory, appendData) }
            }
            // Nothing could be loaded, so show an empty list
            coord ?: uiScope.launch { loadDirectory(ArrayList(), appendData) }
        }
    }
}
