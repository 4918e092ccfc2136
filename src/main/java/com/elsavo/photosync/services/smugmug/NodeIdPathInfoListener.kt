/*
 * Resolves a node ID for a path. A successful node-info lookup reports the path itself as the ID.
 * A failed one retries through the client's getAlbumInfo and reports that album's NodeID, or the
 * second failure.
 */
package com.elsavo.photosync.services.smugmug

import org.json.JSONObject

class NodeIdPathInfoListener(
    private val client: SmugMugRESTClient,
    private val path: String,
    private val listener: SmugMugRESTClient.NodeIdListener
) : SmugMugRESTClient.NodeInfoListener {

    override fun onNodeInfoSuccess(data: JSONObject) {
        listener.onNodeIdSuccess(path)
    }

    override fun onNodeInfoFailure(statusCode: Int, statusText: String) {
        client.getAlbumInfo(path, object : SmugMugRESTClient.NodeInfoListener {
            override fun onNodeInfoSuccess(data: JSONObject) {
                // A reply without NodeID yields the default value and is still reported as
                // success.
                val nodeId = data.optString("NodeID", "")
                listener.onNodeIdSuccess(nodeId)
            }

            override fun onNodeInfoFailure(statusCode: Int, statusText: String) {
                listener.onNodeIdFailure(statusCode, statusText)
            }
        })
    }
}
