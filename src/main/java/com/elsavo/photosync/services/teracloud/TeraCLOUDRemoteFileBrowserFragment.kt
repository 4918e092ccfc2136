/*
 * Browses a remote folder tree through TeraCLOUDRESTClient, tracking the current location as
 * dirHistory, a list of RemoteFile entries whose filenames are joined into the request path.
 * initDirHistory seeds that list from the configuration's JSON path history. changeDirectory and
 * changeToParentFolder then grow or shrink it, and getPathString turns it into the path the client
 * loads. reloadDirectory fetches on networkScope, filters and sorts the listing, then passes it to
 * loadDirectory on uiScope.
 */
package com.elsavo.photosync.services.teracloud

import com.elsavo.photosync.fragments.RemoteFileBrowserFragment
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.RemoteDirectoryLoadException

import java.util.Comparator
import java.util.Date

import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONException

class TeraCLOUDRemoteFileBrowserFragment : RemoteFileBrowserFragment() {

    private var requiresPermission = false
    var currentDirectory = ArrayList<RemoteFile>()
    private var client : TeraCLOUDRESTClient? = null

    /**
     * The client is built once at construction and only when serviceConfiguration is non-null;
     * otherwise it stays null and reloadDirectory always reports an empty listing.
     */
    init {
        val configuration = serviceConfiguration
        if (configuration != null) {
            client = TeraCLOUDRESTClient(configuration)
            client!!.setUseCache(false);
        }
    }

    override fun initDirHistory() {
        var newDirHistory = ArrayList<RemoteFile>()
        try {
            // [{"fullpath": "/Public Media"}, {"fullpath": "/Pictures"}]
            val configuration = serviceConfiguration
            if (configuration != null) {
                val dirHistoryJson = JSONArray(configuration.remotePathHistory)
                // Each element must be an object with a "fullpath" key; a missing key or malformed
                // JSON throws JSONException, which discards any entries already read and leaves
                // only root.
                for (i in 0..dirHistoryJson.length()-1) {
                    val obj = dirHistoryJson.getJSONObject(i)
                    val fullpath = obj.get("fullpath") as String
                    newDirHistory.add(RemoteFile(fullpath))
                }
            }
        }
        catch (e: JSONException) {
            newDirHistory = ArrayList<RemoteFile>()
            newDirHistory.add(root)
        }
        // When serviceConfiguration is null, the history ends up empty rather than holding root.
        dirHistory = newDirHistory
    }

    override fun changeToParentFolder() {
        // At least one entry is always kept, so the first entry is never removed.
        if (dirHistory!!.size>1) dirHistory = ArrayList(dirHistory!!.subList(0, dirHistory!!.size-1))
    }

    override fun changeDirectory(file: RemoteFile, isNewDirectory: Boolean) {
        if (file.filename != null && file.fullpath != null) {
            if (isNewDirectory) {
                val newDirHistoryEntry = RemoteFile(file.fullpath!!)
                newDirHistoryEntry.isDirectory = true
                appendDirHistoryEntry(newDirHistoryEntry)
            }
            else {
                // find directory in dirHistory and truncate
                var counter = 0
                for (dir in dirHistory!!) {
                    if (dir.fullpath == file.fullpath) {
                        break
                    }
                    counter++
                }
                dirHistory = ArrayList(dirHistory!!.subList(0, counter+1))
            }
        }
    }

    protected fun getPathString() : String {
        var ret = ""
        for (pathItem in dirHistory!!) {
            ret += pathItem.filename + "/"
        }
        // Each non-overlapping "//" is replaced once, so "///" becomes "//".
        ret = ret.replace("//", "/")
        return ret
    }

    /**
     * Each access builds a new RemoteFile with both dates set to the current time.
     */
    protected val root : RemoteFile
        get() {
            val root = RemoteFile("/")
            root.isDirectory = true
            root.creationDate = Date()
            root.lastModificationDate = Date()
            return root
        }

    override fun reloadDirectory(appendData: Boolean) {
        super.reloadDirectory(appendData)
        networkScope.launch {
            if (client == null || serviceConfiguration == null) {
                uiScope.launch {
                    loadDirectory(ArrayList<RemoteFile>(), appendData);
                }
            }
            else {
                try {
                    // On RemoteDirectoryLoadException the listing becomes empty and the exception
                    // is kept in loaderException. The UI is still handed the result.
                    currentDirectory = client!!.loadDirectory(getPathString())
                    loaderException = null
                }
                catch (ex: RemoteDirectoryLoadException) {
                    currentDirectory = ArrayList<RemoteFile>()
                    loaderException = ex
                }

                // filter out non-media files
                var newFileList = ArrayList<RemoteFile>()
                for (file in currentDirectory) {
                    // Directories are always kept. Files are kept only if they pass the configured
                    // filter, or kept unconditionally if the configuration has become null.
                    if (file.isDirectory || serviceConfiguration == null || file.canFilter(serviceConfiguration!!.filter)) {
                        newFileList.add(file)
                    }
                }
                currentDirectory = ArrayList(newFileList)

                // String.compareTo is case-sensitive ordinal order, so "Zebra" sorts before
                // "apple"; a null filename throws.
                currentDirectory.sortWith(object : Comparator<RemoteFile> {
                    override fun compare(f1: RemoteFile, f2: RemoteFile): Int {
                        return f1.filename!!.compareTo(f2.filename!!)
                    }
                })

                // The listing reaches loadDirectory on uiScope only after filtering and sorting.
                uiScope.launch {
                    loadDirectory(currentDirectory, appendData);
                }
            }
        }
    }
}
