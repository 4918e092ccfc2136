/*
 * Loads one FlashAir directory listing in a background task and passes it to the browser fragment.
 * The inherited dirHistory stack drives this. initDirHistory restores it from the configuration's
 * JSON path history, and changeDirectory and changeToParentFolder grow or trim it. pathString
 * joins its filenames into the path that doInBackground sends to the REST client. doInBackground
 * keeps directories and the files that pass the configured filter, sorts them with compare and
 * returns them. onPostExecute forwards any non-null result.
 */
package com.elsavo.photosync.services.flashair

import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.fragments.RemoteFileBrowserFragment
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.RemoteDirectoryLoadException
import com.elsavo.photosync.services.RemoteFileLoaderAsyncTask
import java.util.Date
import org.json.JSONArray
import org.json.JSONException

/**
 * Loads the content of a remote FlashAir directory in the background and
 * hands the filtered, sorted listing to the browser fragment.
 */
class FlashairRemoteDirectoryLoader(fragment: RemoteFileBrowserFragment, config: ServiceConfiguration) : RemoteFileLoaderAsyncTask(fragment, config) {
    /**
     * Holds the latest listing, which is replaced on each load and then narrowed by filtering.
     */
    private var currentDirectory = ArrayList<RemoteFile>()
    private val client: FlashairRESTClient

    // Loads the listing of the current directory.
    override fun doInBackground(vararg params: Void): ArrayList<RemoteFile>? {
        try {
            currentDirectory = client.loadDirectory(pathString)
            // Clearing the error on success keeps an earlier failure from lingering on this task.
            loaderException = null
        } catch (e: RemoteDirectoryLoadException) {
            loaderException = e
            // An empty list, not null, is returned, so onPostExecute still hands it to the
            // fragment.
            return ArrayList()
        }

        // Apply filters
        val filteredRemoteFileList: ArrayList<RemoteFile> = ArrayList()
        for (remoteFile: RemoteFile in currentDirectory) {
            // Directories always pass, so navigation stays possible; the filter applies only to
            // files.
            if (remoteFile.isDirectory || remoteFile.canFilter(serviceConfiguration!!.filter)) {
                filteredRemoteFileList.add(remoteFile)
            }
        }
        currentDirectory = ArrayList(filteredRemoteFileList)

        // Sort the list
        currentDirectory.sortWith(Comparator { o1, o2 -> compare(o1!!, o2!!) })

        return currentDirectory
    }

    override fun onPostExecute(remoteFileList: ArrayList<RemoteFile>?) {
        if (remoteFileList != null) {
            browserFragment?.loadDirectory(remoteFileList, appendData)
        }
    }

    override fun initDirHistory() {
        // Restore the directory stack from the service configuration's
        // path history and push all items on a RemoteFile list with their full path
        var historyList = ArrayList<RemoteFile>()
        if (serviceConfiguration != null) {
            try {
                historyList = ArrayList()
                val remotehist = serviceConfiguration!!.remotePathHistory
                // Expects an array of objects that each have a fullpath; a malformed string or a
                // missing key throws JSONException, which resets the history to root only.
                val json = JSONArray(remotehist)
                val length = json.length()
                for (i in 0..<length) {
                    val o = json.getJSONObject(i)
                    historyList.add(RemoteFile(o.get("fullpath") as String))
                }
            } catch (e: JSONException) {
                historyList = ArrayList()
                historyList.add(root)
            }
        }
        // With a null configuration the history ends up empty rather than holding root.
        dirHistory = historyList
    }

    override fun changeToParentFolder() {
        // The last remaining entry is never removed, so the stack does not shrink below one item
        // here.
        if (dirHistory.size > 1) {
            dirHistory = ArrayList(dirHistory.subList(0, dirHistory.size - 1))
        }
    }

    override fun changeDirectory(remoteFile: RemoteFile, isNewDirectory: Boolean) {
        // move down the remote directory structure by appending the new
        // directory to the directory history
        if ((remoteFile.filename != null) && (remoteFile.fullpath != null)) {
            if (isNewDirectory) {
                // A fresh RemoteFile is built from the fullpath alone, so other fields of the
                // clicked file are not carried into the history.
                val newFile: RemoteFile = RemoteFile(remoteFile.fullpath)
                newFile.isDirectory = true
                appendDirHistoryEntry(newFile)
            } else {
                //cut folder structure at clicked level
                var i = 0
                val iterator: MutableIterator<RemoteFile> = dirHistory.iterator()
                while (iterator.hasNext()) {
                    val file: RemoteFile? = iterator.next()
                    if (file!!.fullpath == remoteFile.fullpath) {
                        break
                    }
                    i++
                }
                // Keeps the entries up to and including the match. For example, history [/, /DCIM,
                // /DCIM/100] with a click on /DCIM gives i = 1 and keeps [/, /DCIM].
                dirHistory = ArrayList(dirHistory.subList(0, i + 1))
            }
        }
    }

    protected val pathString: String
        get() {
            var path = ""
            for (remoteFile in dirHistory) {
                path += remoteFile.filename + "/"
            }
            // Collapses doubled slashes. For example, joining the filenames "/" and "DCIM" gives
            // "//DCIM/", which becomes "/DCIM/".
            path = path.replace("//", "/")
            return path
        }

    protected val root: RemoteFile
        get() {
            // A new object with current timestamps is built on every access, so callers never
            // share one root instance.
            val directory = RemoteFile("/")
            directory.isDirectory = true
            directory.creationDate = Date()
            directory.lastModificationDate = Date()
            return directory
        }

    init {
        // Runs after the property initializers above, so client is set before any load.
        client = FlashairRESTClient.getInstance(config)
    }

    companion object {
        private const val TAG = "FlashairRemoteDirectoryLoader"
    }
}
