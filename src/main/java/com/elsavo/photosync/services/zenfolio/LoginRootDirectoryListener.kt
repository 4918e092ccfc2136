/*
 * Last step of a first login: stores and saves the root folder id, then reports success to the
 * challenge listener. A failed lookup also reports success and leaves the stored root unchanged.
 */
package com.elsavo.photosync.services.zenfolio

class LoginRootDirectoryListener(private val client: ZenfolioRESTClient, private val listener: ZenfolioRESTClient.ZenfolioChallengeListener?) : ZenfolioRESTClient.RootDirectoryListener {

    override fun onRootDirectorySuccess(rootId: String) {
        this.client.setPreference(ZenfolioRESTClient.PREFERENCE_ROOT_DIRECTORY, rootId)
        this.client.saveSettings()

        if (listener != null) {
            listener.onAuthorizeSuccess()
        }
    }

    override fun onRootDirectoryFailure(statusCode: Int, statusText: String) {
        if (listener != null) {
            // Try anyway ...
            listener.onAuthorizeSuccess()
        }
    }

}
