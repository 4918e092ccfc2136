/*
 * Decides how to list a path once its node lookup returns. Album nodes are listed through their
 * album URI, with the node's Name as the parent id. Any other node type is listed as a folder.
 * When the node lookup fails, the same path is tried again with getAlbumInfo.
 * SmugMugRESTClientDirectoryListingNodeFailureListener carries the same listener, files and filter
 * on to that second attempt.
 */
package com.elsavo.photosync.services.smugmug

import org.json.JSONObject

internal class SmugMugRESTClientDirectoryListingNodeListener(private val client: SmugMugRESTClient,
                                                             private val localpath: String,
                                                             private val listener: SmugMugRESTClient.LoadDirectoryListener?,
                                                             private val listFiles: Boolean,
                                                             private val files: ArrayList<SmugMugFile>,
                                                             private val filterNames: String): SmugMugRESTClient.NodeInfoListener {

    override fun onNodeInfoFailure(statusCode: Int, statusText: String) {
        // This may fail because it has a different resource name
        val nodeuri = client.fixLocalPath(localpath)
        client.getAlbumInfo(nodeuri, SmugMugRESTClientDirectoryListingNodeFailureListener(listener,
                                                                                          listFiles,
                                                                                          client,
                                                                                          files,
                                                                                          filterNames))
    }

    override fun onNodeInfoSuccess(data: JSONObject) {
        // Type is compared with exact case, and a missing Type is treated as a folder.
        if (data.optString("Type", "") == "Album") {
            // Different node type using a different id
            if (listFiles) {
                val albumNodeId = data.optJSONObject("Uris")?.optJSONObject("Album")?.optString("Uri") ?: ""
                val parentNodeId = data.optString("Name", "")
                client.listAlbumImages(files, albumNodeId, parentNodeId, listener, filterNames)
            } else {
                // With listFiles false, the list that was passed in is returned unchanged; it is
                // empty when it comes from SmugMugRESTClientDirectoryListingTask.
                listener?.onLoadDirectorySuccess(files)
            }
        } else {
            // Default resource
            client.listFolder(files, localpath, listener, filterNames)
        }
    }
}
