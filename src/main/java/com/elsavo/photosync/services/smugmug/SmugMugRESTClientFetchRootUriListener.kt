/*
 * Looks up the account's root node URI from the user record, stores it as pref-rootnode and saves
 * before reporting it. A missing URI is stored and reported as an empty string.
 */
package com.elsavo.photosync.services.smugmug

import org.json.JSONObject

internal class SmugMugRESTClientFetchRootUriListener(private val client: SmugMugRESTClient, private val listener: SmugMugRESTClient.RootUriListener) : SmugMugRESTClient.UserInfoListener {
    override fun onUserInfoSuccess(user: JSONObject) {
        // Store the root node uri for later calls
        client.setPreference("pref-rootnode", user.optJSONObject("Uris")?.optJSONObject("Node")?.optString("Uri", "") ?: "")
        client.saveSettings()
        listener.onRootUriSuccess(user.optJSONObject("Uris")?.optJSONObject("Node")?.optString("Uri", "") ?: "")
    }

    override fun onUserInfoFailure(statusCode: Int, statusText: String) {
        listener.onRootUriFailure(400, "No root uri found")
    }
}
