/*
 * Finishes a successful Zenfolio login by storing the auth token, its timestamp, the login name
 * and the password, with token and password encrypted by the client's textEncryptor. It then marks
 * the service configured and saves. On a first login it goes on to load the private profile
 * through LoginPrivateProfileListener; on a relogin it tells the challenge listener at once.
 */
package com.elsavo.photosync.services.zenfolio

class LoginAuthenticationListener(private val client: ZenfolioRESTClient, private val username: String, private val password: String, private val relogin: Boolean, private val listener: ZenfolioRESTClient.ZenfolioChallengeListener?) : ZenfolioRESTClient.ZenfolioAuthenticationListener {

    override fun onAuthorizeSuccess(authToken: String, authTokenTimestamp: Long) {
        this.client.setPreference(ZenfolioRESTClient.PREFERENCE_AUTHTOKEN, this.client.textEncryptor!!.encrypt(authToken))
        this.client.setPreference(ZenfolioRESTClient.PREFERENCE_AUTHTOKEN_TIMESTAMP, authTokenTimestamp)
        this.client.setPreference("pref-login", username)
        this.client.setPreference("pref-password", this.client.textEncryptor!!.encrypt(password))

        this.client.serviceConfiguration!!.isConfigured = true
        this.client.saveSettings()

        if (!relogin) {
            this.client.loadPrivateProfile(LoginPrivateProfileListener(this.client, listener))
        } else {
            if (listener != null) {
                listener.onAuthorizeSuccess()
            }
        }
    }

    override fun onAuthorizeFailure(statusCode: Int, statusText: String) {
        if (listener != null) {
            listener.onAuthorizeFailure(statusCode, statusText)
        }
    }
}
