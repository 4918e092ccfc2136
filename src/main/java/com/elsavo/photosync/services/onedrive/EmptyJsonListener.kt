/*
 * Accepts both outcomes and does nothing, for calls whose JSON result no caller needs.
 */
package com.elsavo.photosync.services.onedrive

import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient.JSONObjectResponseListener
import org.json.JSONObject

internal class EmptyJsonListener : JSONObjectResponseListener {

    override fun onJSONObjectResponseFailure(statusCode: Int, statusText: String) {}

    override fun onJSONObjectResponseSuccess(response: JSONObject) {}
}
