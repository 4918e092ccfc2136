/*
 * Browses a remote directory tree through a REST client and keeps the current navigation path as a
 * list of RemoteFile entries in dirHistory. initDirHistory seeds that list from a saved JSON array
 * of objects with a "fullpath" key, or falls back to a single root entry. changeDirectory and
 * changeToParentFolder grow or trim the list. reloadDirectory joins the entries' filenames into a
 * slash path, then loads, filters and sorts that listing on the network scope before handing it to
 * loadDirectory on the UI scope.
 */
package com.elsavo.photosync.services.canvio

import com.elsavo.photosync.fragments.RemoteFileBrowserFragment
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.RemoteDirectoryLoadException
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException

class CanvioRemoteFileBrowserFragment : RemoteFileBrowserFragment() {
    private var client: CanvioRESTClient? = null
    var currentDirectory: ArrayList<RemoteFile> = ArrayList()
    private var requiresPermission = false

    /**
     * The client is only created if serviceConfiguration is already set at construction; otherwise
     * it stays null and every reload yields an empty list. Its cache is turned off.
     */
    init {
        val config = this.serviceConfiguration

        if (config != null) {
            client = CanvioRESTClient(config)
            client!!.setUseCache(false)
        }
    }


    override fun initDirHistory() {
        val config = this.serviceConfiguration

        // With no configuration, dirHistory is left as it was.
        if (config != null) {
            try {
                val remotePathString = config.remotePathHistory
                val pathHistory = JSONArray(remotePathString)

                val pathCount = pathHistory.length()

                var remoteFiles = ArrayList<RemoteFile>()

                for (i in 0 until pathCount) {
                    val pathObject = pathHistory.getJSONObject(i)
                    val fullPath = pathObject.get("fullpath") as String

                    val f = RemoteFile(fullPath)
                    remoteFiles.add(f)
                }

                this.dirHistory = remoteFiles
            } catch (e: JSONException) {
                // Fall back to the root directory
                val remoteFiles = ArrayList<RemoteFile>()
                val rootFile = this.root
                remoteFiles.add(rootFile)

                this.dirHistory = remoteFiles
            }
        }
    }

    override fun changeToParentFolder() {
        // The first entry is never removed, so with one entry this does nothing.
        if (this.dirHistory.size > 1) {
            this.dirHistory = ArrayList(this.dirHistory.subList(0, (this.dirHistory.size - 1)))
        }
    }

    override fun changeDirectory(file: RemoteFile, isNewDirectory: Boolean) {
        if (file.filename != null && file.fullpath != null) {
            if (isNewDirectory) {
                val r: RemoteFile = RemoteFile(file.fullpath)
                r.isDirectory = true

                this.appendDirHistoryEntry(r)
            } else {
                // Find index of file in dirHistory and remove all the following items from dirHistory
                val dirIt = this.dirHistory.iterator()

                var index = 0
                while (dirIt.hasNext()) {
                    val f = dirIt.next() as RemoteFile
                    if (f.fullpath == file.fullpath) {
                        break
                    }
                    index++
                }
                // With the history [/, a, b], picking a stops at index 1 and keeps [/, a].
                this.dirHistory = ArrayList(this.dirHistory.subList(0, index+1))
            }
        }
    }

    protected val pathString: String
        get() {
            var path = ""
            for (file in dirHistory) {
                path += file!!.filename
                path += "/"
            }
            // If an entry's filename is "/", joining gives a doubled slash, for example
            // "//photos/", which becomes "/photos/".
            return path.replace("//", "/")
        }

    protected val root: RemoteFile
        get() {
            // Each access builds a new root entry stamped with the current time.
            val root: RemoteFile = RemoteFile("/")
            root.isDirectory = true
            root.creationDate = java.util.Date()
            root.lastModificationDate = java.util.Date()
            return root
        }


    override fun reloadDirectory(appendData: Boolean) {
        super.reloadDirectory(appendData)

        networkScope.launch {
            // Without a client or configuration, loadDirectory is still called, with an empty
            // list.
            if (client == null || serviceConfiguration == null) {
                uiScope.launch {
                    loadDirectory(ArrayList(), appendData)
                }
                return@launch
            }

            // Load directory in the network scope
            try {
                // On failure, loaderException holds the error and currentDirectory keeps the
                // previous listing, which is filtered and shown again.
                currentDirectory = client!!.loadDirectory(this@CanvioRemoteFileBrowserFragment.pathString)
                loaderException = null
            } catch (e: RemoteDirectoryLoadException) {
                loaderException = e
            }

            // Filter and sort in the network scope
            val filtered = ArrayList(currentDirectory
                .filter { r ->
                    val config = serviceConfiguration
                    // Directories are always kept; files are kept when there is no configuration
                    // or when canFilter accepts the configured filter.
                    r!!.isDirectory || config == null || r.canFilter(config.filter)
                })
            currentDirectory = filtered
            try {
                // An IllegalArgumentException from the comparator is caught, and the list is shown
                // in whatever order it was left.
                currentDirectory.sortWith { remoteFile, t1 ->
                    this@CanvioRemoteFileBrowserFragment.compare(
                        remoteFile!!, t1!!
                    )
                }
            } catch (e: IllegalArgumentException) {
                // ignore
            }

            // Update the list in the UI scope
            uiScope.launch {
                // loadDirectory is called on the UI scope, with the finished list.
                loadDirectory(currentDirectory, appendData)
            }
        }
    }
}
