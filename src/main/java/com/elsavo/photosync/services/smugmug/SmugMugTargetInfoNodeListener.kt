/*
 * Handles a node lookup for a local path. On success it reports whether the node's Type is
 * "Album", its NodeID, and the last path segment of the album Uri in the album-key position. On
 * failure it retries with client.getAlbumInfo, whose result SmugMugTargetInfoFailureListener
 * relays.
 */
package com.elsavo.photosync.services.smugmug

import com.elsavo.extensions.lastPathComponent

import org.json.JSONObject

class SmugMugTargetInfoNodeListener(
    private val client: SmugMugRESTClient,
    private val localPath: String,
    private val listener: SmugMugRESTClient.TargetInfoListener,
) : SmugMugRESTClient.NodeInfoListener {

    override fun onNodeInfoFailure(statusCode: Int, statusText: String) {
        // Not a known node: fall back to looking the path up as an album
        client.getAlbumInfo(client.fixLocalPath(localPath), SmugMugTargetInfoFailureListener(listener))
    }

    override fun onNodeInfoSuccess(data: JSONObject) {
        val uris = data.optJSONObject("Uris")
        val album = uris?.optJSONObject("Album")
        // If Uris or Album is absent, albumUri is an empty string.
        val albumUri = album?.optString("Uri") ?: ""
        val lastPathComponent = albumUri.lastPathComponent()
        val isAlbum = data.optString("Type", "") == "Album"
        val nodeId = data.optString("NodeID", "")
        listener.onTargetInfoSuccess(isAlbum, nodeId, lastPathComponent, albumUri)
    }
}
