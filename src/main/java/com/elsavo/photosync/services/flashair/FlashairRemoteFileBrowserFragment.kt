/*
 * Lets the user browse a remote card's directory tree. The visited path is kept as a list of
 * RemoteFile entries in dirHistory, and their filenames are joined into pathString for the REST
 * client. reloadDirectory fetches the listing on networkScope, filters and sorts it, stores it in
 * currentDirectory and then hands it to loadDirectory on uiScope. initDirHistory rebuilds the
 * history from the configuration's JSON path history. changeDirectory and changeToParentFolder
 * only extend or trim the history; a reload is needed to show the new folder.
 */
package com.elsavo.photosync.services.flashair

import com.elsavo.photosync.fragments.RemoteFileBrowserFragment
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.RemoteDirectoryLoadException
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import java.util.ArrayList
import java.util.Date

class FlashairRemoteFileBrowserFragment : RemoteFileBrowserFragment() {

    /**
     * The last filtered and sorted listing, replaced on each successful or failed reload.
     */
    var currentDirectory = ArrayList<RemoteFile>()
    private var client: FlashairRESTClient? = null
    private val requiresPermission = false

    init {
        serviceConfiguration?.let {
            client = FlashairRESTClient(it)
        }
    }

    /**
     * Each JSON element must carry a "fullpath" string. Malformed text or a missing key raises
     * JSONException, which leaves only the root entry. With no configuration the history ends up
     * empty.
     */
    override fun initDirHistory() {
        var dirHistory = ArrayList<RemoteFile>()
        this.serviceConfiguration?.also { serviceConfiguration ->
            dirHistory = try {
                val dirHistory = arrayListOf<RemoteFile>()
                dirHistory.addAll(JSONArray(serviceConfiguration.remotePathHistory).run {
                    var remoteFiles = arrayListOf<RemoteFile>()
                    for (i in 0 until this.length()) {
                        remoteFiles.add(RemoteFile(this.getJSONObject(i).get("fullpath") as String))
                    }
                    remoteFiles.toList()
                })
                dirHistory
            } catch (e: JSONException) {
                arrayListOf(root)
            }
        }
        this.dirHistory = dirHistory
    }

    override fun changeToParentFolder() {
        // The first entry is never removed, so the root survives; for example [/, DCIM, 100]
        // becomes [/, DCIM].
        if (this.dirHistory.size > 1) {
            this.dirHistory = ArrayList(this.dirHistory.subList(0, this.dirHistory.size - 1))
        }
    }

    override fun changeDirectory(file: RemoteFile, isNewDirectory: Boolean) {
        if (file.filename == null || file.fullpath == null) {
            return
        }
        if (isNewDirectory) {
            val directory = RemoteFile(file.fullpath)
            directory.isDirectory = true
            this.appendDirHistoryEntry(directory)
            return;
        }
        // counter ends at the index of the first entry whose fullpath matches, so the history is
        // cut just after it; for example [/, DCIM, 100] with DCIM gives counter 1 and keeps [/,
        // DCIM].
        var counter = 0
        run loop@{
            this.dirHistory.forEach {
                if (it.fullpath == file.fullpath) {
                    return@loop
                }

                counter++
            }
        }

        this.dirHistory = ArrayList(this.dirHistory.subList(0, counter + 1))
    }

    protected val pathString: String
        get() {
            // Filenames are joined with "/" and doubled slashes are collapsed; for example, if the
            // root's filename is "/", then [/, DCIM] gives "//DCIM/", which becomes "/DCIM/".
            var pathString = ""
            for (file in this.dirHistory) {
                pathString += file.filename + "/"
            }
            return pathString.replace("//", "/")
        }

    protected val root: RemoteFile
        get() {
            val r = RemoteFile("/")
            r.isDirectory = true
            r.creationDate = Date()
            r.lastModificationDate = Date()
            return r
        }


    override fun reloadDirectory(appendData: Boolean) {
        super.reloadDirectory(appendData)
        networkScope.launch {
            client.let { client ->
                if (client != null) {
                    this@FlashairRemoteFileBrowserFragment.serviceConfiguration?.let {
                        // On success loaderException is cleared. On failure it holds the error and
                        // an empty list is shown instead.
                        val loaded = try {
                            // Load a new list of files inside this directory
                            val result = client.loadDirectory(pathString)
                            this@FlashairRemoteFileBrowserFragment.loaderException = null
                            result
                        } catch (e: RemoteDirectoryLoadException) {
                            val result = ArrayList<RemoteFile>()
                            this@FlashairRemoteFileBrowserFragment.loaderException = e
                            result
                        }

                        // Directories are always kept, while files are kept only when canFilter
                        // accepts the configured filter.
                        val files = ArrayList(loaded.filter { it.isDirectory || this@FlashairRemoteFileBrowserFragment.serviceConfiguration.let { config -> if (config != null) it.canFilter(config.filter) else true } })
                        files.sortWith { file0, file1 ->
                            compare(file0, file1)
                        }
                        this@FlashairRemoteFileBrowserFragment.currentDirectory = files

                        // Load the new list of files in the list view
                        uiScope.launch {
                            this@FlashairRemoteFileBrowserFragment.loadDirectory(files, appendData)
                        }
                    } ?: run {
                        // With no configuration, or no client, the view is still refreshed with an
                        // empty list.
                        uiScope.launch {
                            loadDirectory(ArrayList(), appendData)
                        }
                    }
                }
                else {
                    uiScope.launch {
                        loadDirectory(ArrayList(), appendData)
                    }
                }
            }
        }

    }
}
