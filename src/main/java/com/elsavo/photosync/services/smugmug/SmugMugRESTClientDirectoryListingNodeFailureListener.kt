/*
 * Handles the second attempt of a directory listing, after the path did not resolve as a node and
 * was tried again as an album. On success it either lists the album's images or returns the file
 * list as it was given, depending on listFiles. The album URI and the last path segment of the
 * album's ParentFolders URI become the ids for listAlbumImages.
 */
package com.elsavo.photosync.services.smugmug

import com.elsavo.extensions.lastPathComponent
import org.json.JSONObject

internal class SmugMugRESTClientDirectoryListingNodeFailureListener(private val listener: SmugMugRESTClient.LoadDirectoryListener?,
                                                                    private val listFiles: Boolean,
                                                                    private val client: SmugMugRESTClient,
                                                                    private val files: ArrayList<SmugMugFile>,
                                                                    private val filterNames: String): SmugMugRESTClient.NodeInfoListener {

    /**
     * A failure here ends the listing; no further lookup is tried.
     */
    override fun onNodeInfoFailure(statusCode: Int, statusText: String) {
        listener?.onLoadDirectoryFailure(statusCode, statusText)
    }

    override fun onNodeInfoSuccess(data: JSONObject) {
        // Different node type using a different id
        if (listFiles) {
            var parentNodeId = ""
            val albumNodeId = data.optString("Uri", "")
            data.optJSONObject("Uris")?.optJSONObject("ParentFolders")?.optString("Uri", "")?.let {
                parentNodeId = it.lastPathComponent() ?: ""
            }
            client.listAlbumImages(files, albumNodeId, parentNodeId, listener, filterNames)
        } else {
            listener?.onLoadDirectorySuccess(files)
        }
    }
}
