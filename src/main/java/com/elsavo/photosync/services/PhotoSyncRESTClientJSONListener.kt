/*
 * JSON result callback, with success overloads for an object body and an array body, and a failure
 * status.
 */
package com.elsavo.photosync.services

import org.json.JSONArray
import org.json.JSONObject

abstract class PhotoSyncRESTClientJSONListener {
    abstract fun onSuccess(json: JSONObject)
    abstract fun onSuccess(json: JSONArray)
    abstract fun onFailure(status: String)
}
