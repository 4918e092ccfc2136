/*
 * Second step of a first login: copies the login name and upload quotas from the private profile
 * into preferences and saves them. It then asks for the root folder through
 * LoginRootDirectoryListener.
 */
package com.elsavo.photosync.services.zenfolio

import org.json.JSONObject

class LoginPrivateProfileListener(private val client: ZenfolioRESTClient, private val listener: ZenfolioRESTClient.ZenfolioChallengeListener?) : ZenfolioRESTClient.PrivateProfileListener {

    override fun onPrivateProfileSuccess(json: JSONObject) {
        this.client.setPreference("pref-username", json.optString("LoginName"))
        // The opt getters fall back to 0, false or "" when a key is missing, so absent quotas are
        // stored as those values.
        this.client.setPreference(ZenfolioRESTClient.PREFERENCE_MAX_VIDEO_DURATION, json.optInt("VideoDurationQuota"))
        this.client.setPreference(ZenfolioRESTClient.PREFERENCE_MAX_PHOTO_SIZE, json.optLong("PhotoBytesQuota"))
        this.client.setPreference(ZenfolioRESTClient.PREFERENCE_MAX_VIDEO_SIZE, json.optLong("VideoBytesQuota"))
        this.client.setPreference(ZenfolioRESTClient.PREFERENCE_RAW_STORAGE, json.optBoolean("RawStorageOptedIn"))
        this.client.setPreference(ZenfolioRESTClient.PREFERENCE_RAW_STORAGE_URL, json.optString("RawStorageOptInUrl"))
        this.client.saveSettings()

        this.client.rootFolder(LoginRootDirectoryListener(this.client, listener))
    }

    /**
     * A failed profile load still ends the login as a success and skips the root-folder lookup.
     */
    override fun onPrivateProfileFailure(statusCode: Int, statusText: String) {
        if (listener != null) {
            // Try anyway ...
            listener.onAuthorizeSuccess()
        }
    }
}
