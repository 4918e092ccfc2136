/*
 * Runs the plain authorization-code flow for a chosen national cloud through the client's own REST
 * calls. run() records the cloud, asks authorizationCodeForToken for tokens, and stores them
 * encrypted with an expiry of now plus expires_in seconds. It then fetches user info to fill the
 * display name, root directory, target folder and account type, and marks the configuration as
 * configured. A failure at either network step is logged and passed on with its status. A null
 * verifier or an exception thrown inside run() is reported with code -1.
 */
package com.elsavo.photosync.services.onedrive

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.settings.PhotoSyncPrefs
import java.util.Calendar
import org.apache.log4j.Logger
import org.json.JSONObject

internal class AccessTokenRequest(
    private val verifyer: String?,
    private val listener: OneDriveRESTClient.OAuthAccessTokenListener?,
    private val client: OneDriveRESTClient,
    private val nationalCloud: String
) {
    fun run() {
        try {
            // Nothing is requested without a verifier; the null case is reported separately below.
            verifyer?.let {
                // The cloud is saved before the token request, so it stays stored even if the
                // exchange fails.
                client.setPreference("national_cloud", nationalCloud)
                client.oauthService = null

                client.authorizationCodeForToken(it, nationalCloud, object : AbstractPhotoSyncTransferClient.JSONObjectResponseListener {
                    override fun onJSONObjectResponseSuccess(response: JSONObject) {
                        val access_token = response.optString("access_token")
                        val refresh_token = response.optString("refresh_token")
                        // optInt gives 0 when expires_in is absent, which makes the stored expiry
                        // equal to now; 3600 at 10:00 stores 11:00 in milliseconds.
                        val expires_in = response.optInt("expires_in")

                        val cal = Calendar.getInstance()
                        cal.add(Calendar.SECOND, expires_in)

                        client.setPreference("access_token", client.textEncryptor!!.encrypt(access_token))
                        client.setPreference("refresh_token", client.textEncryptor!!.encrypt(refresh_token))
                        client.setPreference("expires", cal.timeInMillis)
                        client.saveSettings()

                        val serviceConfiguration = client.serviceConfiguration
                        val onedriveClient = OneDriveRESTClient.getInstance(serviceConfiguration!!)!!

                        onedriveClient.getUserInfo(object : AbstractPhotoSyncTransferClient.JSONObjectResponseListener {
                            override fun onJSONObjectResponseSuccess(response: JSONObject) {
                                // The profile values go to PhotoSyncPrefs, keyed by the service
                                // configuration rather than by the client's own preference store.
                                PhotoSyncPrefs.setPreference(client.serviceConfiguration, "pref-displayname", response.optString("pref-displayname"))
                                client.serviceConfiguration!!.targetFolder = response.optString("rootDirectory")
                                PhotoSyncPrefs.setPreference(client.serviceConfiguration, "rootDirectory", response.optString("rootDirectory"))
                                // The target folder name "/" pairs with the root directory set as
                                // targetFolder, so uploads start at the account root.
                                PhotoSyncPrefs.setPreference(client.serviceConfiguration, "targetFolderName", "/")
                                client.serviceConfiguration!!.targetFolder = response.optString("rootDirectory")
                                client.setPreference("account_type", response.optString("account_type"))

                                // The configuration is marked configured only after user info
                                // succeeds; if user info fails, the tokens stay saved but
                                // isConfigured is not set here.
                                client.serviceConfiguration!!.isConfigured = true
                                client.saveSettings()
                                listener?.onReceivedAccessToken()
                            }

                            // The tokens saved above are kept when this lookup fails; only the
                            // listener is told.
                            override fun onJSONObjectResponseFailure(statusCode: Int, statusText: String) {
                                Logger.getLogger(OneDriveRESTClient.TAG).error("${PhotoSyncApp.getLogInfo()}authorizationCodeForServiceEndpoint failure: $statusText")
                                listener?.onReceivedAccessTokenFailed(statusCode, statusText)
                            }
                        }, false)
                    }

                    override fun onJSONObjectResponseFailure(statusCode: Int, statusText: String) {
                        Logger.getLogger(OneDriveRESTClient.TAG).error("${PhotoSyncApp.getLogInfo()}authorizationCodeForToken failure: $statusText")
                        listener?.onReceivedAccessTokenFailed(statusCode, statusText)
                    }
                })
            }
            if (verifyer == null) {
                listener?.onReceivedAccessTokenFailed(-1, "Cannot receive access token")
            }
        } catch (ex: Exception) {
            // When the exception has no message, the generic text is used.
            var exceptionMessage = "Cannot receive access token"
            if (ex.message != null) {
                exceptionMessage = ex.message!!
            }
            Logger.getLogger(OneDriveRESTClient.TAG).error("${PhotoSyncApp.getLogInfo()}$exceptionMessage")
            listener?.onReceivedAccessTokenFailed(-1, exceptionMessage)
        }
    }
}
