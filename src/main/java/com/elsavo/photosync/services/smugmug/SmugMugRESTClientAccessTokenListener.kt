/*
 * Completes sign-in once the account's user record arrives. It copies the name, the nickname, a
 * long hash of the nickname, the root node URI and the plan into the client's preferences, marks
 * the service configured and saves. Only then does it tell the waiting listener, so the listener
 * always finds the settings already stored. A user-info failure is passed straight on as an
 * access-token failure.
 */
package com.elsavo.photosync.services.smugmug

import com.elsavo.extensions.toLongHash
import org.json.JSONObject

internal class SmugMugRESTClientAccessTokenListener(private val client: SmugMugRESTClient, private val listener: SmugMugRESTClient.OAuthAccessTokenListener?) : SmugMugRESTClient.UserInfoListener {

    override fun onUserInfoSuccess(user: JSONObject) {
        // Store the user for later use
        client.setPreference("pref-displayname", user.optString("Name", ""))
        client.setPreference("pref-username", user.optString("NickName", ""))
        client.setPreference("pref-userid", user.optString("NickName", "").toLongHash())
        client.setPreference("pref-rootnode", user.optJSONObject("Uris")?.optJSONObject("Node")?.optString("Uri", "") ?: "")
        client.setPreference("pref-accounttype", user.optString("Plan", ""))
        client.serviceConfiguration?.isConfigured = true
        client.saveSettings()

        listener?.onReceivedAccessToken()
    }

    override fun onUserInfoFailure(statusCode: Int, statusText: String) {
        listener?.onReceivedAccessTokenFailed(statusCode, statusText)
    }
}
