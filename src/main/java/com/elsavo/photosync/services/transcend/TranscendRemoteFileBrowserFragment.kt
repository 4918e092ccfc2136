/*
 * Lets the user browse folders on the Transcend service. dirHistory holds the chain of folders
 * from the root to the current one, and pathString joins their names into the path sent to the
 * client. initDirHistory restores that chain from the JSON history in the service configuration,
 * and changeDirectory and changeToParentFolder grow or trim it. reloadDirectory lists the current
 * path on the network scope, keeps folders plus files that pass the configured filter, sorts them
 * and hands the result to loadDirectory on the UI scope. A missing client or configuration, or a
 * load failure, still ends in a loadDirectory call, with an empty list.
 */
package com.elsavo.photosync.services.transcend

import com.elsavo.photosync.fragments.RemoteFileBrowserFragment
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.RemoteDirectoryLoadException
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import java.util.Collections
import java.util.Date

/**
 * This fragment enables the user to browse the remote service it's filesystem
 */
class TranscendRemoteFileBrowserFragment : RemoteFileBrowserFragment()
{
    /**
     * Stays null unless a configuration exists when the fragment is built, and in that case
     * reloadDirectory shows an empty list.
     */
    private var client : TranscendRESTClient? = null
    private var requiresPermission = false

    /** The current list containing all visible files in the current remote directory  */
    var currentDirectory = ArrayList<RemoteFile>()

    /**
     * Builds its own client instead of using the getInstance one, and clears that client's stored
     * Transcend address.
     */
    init {
        serviceConfiguration?.let {
            client = TranscendRESTClient(it)
            client!!.clearTranscendAddress()
        }
    }

    /**
     * Each history element must be an object with a string "fullpath". Any JSON error throws away
     * entries already read and falls back to a history holding only the root. With no
     * configuration the history is left empty.
     */
    override fun initDirHistory() {
        var dirHistory = ArrayList<RemoteFile>()
        serviceConfiguration?.let {
            try {
                val historyArray = JSONArray(it.remotePathHistory)
                for (i in 0 until historyArray.length()) {
                    val fullpath = historyArray.getJSONObject(i)["fullpath"] as String
                    dirHistory.add(RemoteFile(fullpath))
                }
            } catch (e: JSONException) {
                dirHistory = ArrayList()
                dirHistory.add(root)
            }
        }

        this.dirHistory = dirHistory

    }

    /**
     * Drops the last entry but never the first one, so the root stays in place.
     */
    override fun changeToParentFolder() {
        if (dirHistory.size > 1) {
            dirHistory = ArrayList(dirHistory.subList(0, dirHistory.size - 1))
        }
    }

    override fun changeDirectory(f : RemoteFile, fromClickOnFileBrowser : Boolean) {
        if (f.filename == null || f.fullpath == null)
            return
        // A click appends the folder as a new directory entry. Otherwise the history is cut back
        // so that the matching entry becomes the last one.
        if (fromClickOnFileBrowser) {
            val dir = RemoteFile(f.fullpath)
            dir.isDirectory = true
            appendDirHistoryEntry(dir)
        } else {
            // Cut the history back to the entry matching the given path
            var i = 0
            // For example, with history [/, A, B, C] and f = A, i stops at 1 and the history
            // becomes [/, A].
            for (file in dirHistory) {
                if (file.fullpath == f.fullpath) {
                    break
                }
                i++
            }
            dirHistory = ArrayList(dirHistory.subList(0, i + 1))

        }
    }

    /**
     * Appends a slash after each entry's filename, then collapses any doubled slash that appears
     * where a name already ends in one.
     */
    protected val pathString : String
        get() {
            var path = ""
            for (f in dirHistory) {
                path += "${f.filename}/"
            }
            return path.replace("//", "/")
        }

    protected val root : RemoteFile
        get() {
            val f = RemoteFile("/")
            f.isDirectory = true
            f.creationDate = Date()
            f.lastModificationDate = Date()
            return f
        }

    override fun reloadDirectory(reloadForNewService: Boolean) {
        super.reloadDirectory(reloadForNewService)

        // Listing runs on networkScope, and every branch ends by posting loadDirectory to uiScope.
        networkScope.launch {
            if (client == null) {
                uiScope.launch {
                    loadDirectory(ArrayList<RemoteFile>(), reloadForNewService)
                }
                return@launch
            }

            serviceConfiguration?.let {
                // A failure leaves an empty list and is kept in loaderException, while success
                // clears any earlier exception.
                try {
                    currentDirectory = client!!.loadDirectory(pathString)
                    loaderException = null
                } catch (e: RemoteDirectoryLoadException) {
                    currentDirectory = ArrayList()
                    loaderException = e
                }

                // Apply filter
                var currentDirectoryFiltered = ArrayList<RemoteFile>()
                // Folders always pass so that navigation stays possible, while other files must
                // satisfy the configuration's filter.
                for (file in currentDirectory) {
                    var addFile = false
                    if (file.isDirectory) addFile = true
                    else if (file.canFilter(it.filter)) addFile = true

                    if (addFile) currentDirectoryFiltered.add(file)
                }
                currentDirectory = ArrayList(currentDirectoryFiltered)

                // Sorting uses the inherited compare and runs after filtering, so only kept
                // entries are ordered.
                Collections.sort(currentDirectory) { a, b -> compare(a, b) }

                uiScope.launch {
                    loadDirectory(currentDirectory, reloadForNewService)
                }

            } ?: run {
                uiScope.launch {
                    loadDirectory(ArrayList<RemoteFile>(), reloadForNewService)
                }
            }
        }
    }

}
