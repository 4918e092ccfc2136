/*
 * Adapts node-info callbacks to target-info callbacks for the album-lookup fallback. Failures pass
 * through unchanged, and success always reports the target as an album, with NodeID, AlbumKey and
 * Uri read from the data, using empty strings for missing keys.
 */
package com.elsavo.photosync.services.smugmug

import org.json.JSONObject

class SmugMugTargetInfoFailureListener(
    private val listener: SmugMugRESTClient.TargetInfoListener,
) : SmugMugRESTClient.NodeInfoListener {

    override fun onNodeInfoFailure(statusCode: Int, statusText: String) {
        listener.onTargetInfoFailure(statusCode, statusText)
    }

    override fun onNodeInfoSuccess(data: JSONObject) {
        val nodeId = data.optString("NodeID", "")
        val albumKey = data.optString("AlbumKey", "")
        val albumUri = data.optString("Uri", "")
        listener.onTargetInfoSuccess(true, nodeId, albumKey, albumUri)
    }
}
