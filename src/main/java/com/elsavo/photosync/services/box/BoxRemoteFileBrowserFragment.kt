/*
 * Browses a Box account's folders as a stack of visited folders held in dirHistory, which is
 * restored from the configuration's JSON path history. Navigation methods only extend or trim that
 * stack. reloadDirectory then fetches the current folder's listing through BoxRESTClient on
 * networkScope, decrypts names, filters and sorts the entries, and passes the result to
 * loadDirectory on uiScope.
 */
package com.elsavo.photosync.services.box

import com.elsavo.photosync.fragments.RemoteFileBrowserFragment
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.RemoteDirectoryLoadException
import java.util.Collections
import java.util.Date
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class BoxRemoteFileBrowserFragment @Throws(JSONException::class) constructor() : RemoteFileBrowserFragment() {
    private var client: BoxRESTClient? = null

    /**
     * The client is built only if serviceConfiguration exists at construction; otherwise it stays
     * null and every reload yields an empty listing.
     */
    init {
        if (serviceConfiguration != null) {
            client = BoxRESTClient(serviceConfiguration!!)
        }
    }

    /**
     * A new "/" directory entry is built on each read, with both dates set to the current time; it
     * serves as the fallback history when parsing fails.
     */
    protected val root: RemoteFile
        get() {
            val root = RemoteFile("/")
            root.isDirectory = true
            root.creationDate = Date()
            root.lastModificationDate = Date()
            return root
        }

    /**
     * Gives the fullpath of the newest history entry, or an empty string when the history is null
     * or empty.
     */
    protected val pathString: String
        get() {
            if (dirHistory != null && dirHistory!!.size > 0) {
                return dirHistory!![dirHistory!!.size - 1].fullpath
            }
            return ""
        }

    /**
     * Each object in remotePathHistory becomes one RemoteFile, in array order. With no
     * configuration the history is an empty list, not the root.
     */
    override fun initDirHistory() {
        var tmpList = ArrayList<RemoteFile>()
        try {
            if (serviceConfiguration != null) {
                val history = serviceConfiguration!!.remotePathHistory
                val array = JSONArray(history)
                val l = array.length()
                for (i in 0..<l) {
                    val `object` = array.getJSONObject(i)
                    val remoteFile = RemoteFile(`object`)
                    tmpList.add(remoteFile)
                }
            }
        } catch (e: JSONException) {
            // Malformed JSON discards any partly parsed entries and leaves only the root.
            tmpList = ArrayList<RemoteFile>()
            tmpList.add(this.root)
        }

        dirHistory = tmpList
    }

    override fun changeDirectory(file: RemoteFile, isNewDirectory: Boolean) {
        // Entries lacking a name or a path are ignored, leaving the history unchanged.
        if (file.filename == null || file.fullpath == null) return

        if (isNewDirectory) {
            // The history entry copies only fullpath and filename, so other fields of file are not
            // kept.
            val fileObj = JSONObject()
            try {
                fileObj.put("fullpath", file.fullpath)
                fileObj.put("filename", file.filename)
            } catch (_: JSONException) {
            }

            val newHistoryEntry = RemoteFile(fileObj)
            newHistoryEntry.isDirectory = true
            appendDirHistoryEntry(newHistoryEntry)
        } else {
            // Keeps the history up to and including the first entry whose fullpath matches. For
            // example, [/, /a, /a/b] with /a gives idx 1 and keeps [/, /a].
            var idx = 0
            for (historyItem in dirHistory) {
                if (historyItem.fullpath == file.fullpath) {
                    break
                }

                idx++
            }
            dirHistory = ArrayList<RemoteFile>(dirHistory!!.subList(0, idx + 1))
        }
    }

    override fun changeToParentFolder() {
        // The first entry is never removed, so the history keeps at least one entry.
        if (dirHistory!!.size > 1) {
            dirHistory = ArrayList<RemoteFile>(dirHistory!!.subList(0, dirHistory!!.size - 1))
        }
    }

    override fun reloadDirectory(appendData: Boolean) {
        super.reloadDirectory(appendData)

        networkScope.launch {
            val client = this@BoxRemoteFileBrowserFragment.client
            var loadedDirectory: java.util.ArrayList<RemoteFile>
            // Even without a client or configuration, loadDirectory is still called with an empty
            // list.
            if (client == null || serviceConfiguration == null) {
                uiScope.launch {
                    loadDirectory(
                        java.util.ArrayList<RemoteFile>(),
                        appendData
                    )
                }
                return@launch
            }
            try {
                loadedDirectory = client.loadDirectory(pathString, history.last().filename)
                loaderException = null
            } catch (e: RemoteDirectoryLoadException) {
                loadedDirectory = ArrayList<RemoteFile>()
                loaderException = e
            }

            // Decrypt names if necessary
            this@BoxRemoteFileBrowserFragment.decryptNameIfNecessary(loadedDirectory)

            // Directories are always kept; files only if they pass the configured filter
            val tmpList = ArrayList<RemoteFile>()
            for (rf in loadedDirectory) {
                val canFilter =
                    if (rf.isDirectory) true else (serviceConfiguration == null || rf.canFilter(
                        serviceConfiguration!!.filter
                    ))
                if (canFilter) {
                    tmpList.add(rf)
                }
            }
            loadedDirectory = java.util.ArrayList<RemoteFile>(tmpList)


            try {
                // Order comes from compare; if the sort throws IllegalArgumentException, the list
                // is used as it stands.
                Collections.sort<RemoteFile>(
                    loadedDirectory,
                    Comparator { obj: RemoteFile?, rf: RemoteFile? -> this@BoxRemoteFileBrowserFragment.compare(obj!!, rf!!) })
            } catch (e: IllegalArgumentException) {
            }


            // The list is stored before posting, so the UI coroutine reads the same list through
            // currentDirectory.
            this@BoxRemoteFileBrowserFragment.currentDirectory = loadedDirectory
            uiScope.launch {
                loadDirectory(
                    this@BoxRemoteFileBrowserFragment.currentDirectory,
                    appendData
                )
            }
        }
    }

    private var requiresPermission: Boolean = false

    // the list with the current directory contents
    var currentDirectory: ArrayList<RemoteFile> = ArrayList<RemoteFile>()
}
