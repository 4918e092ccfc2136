/*
 * Finishes token setup from the Drive About response. On success it stores the account email, the
 * display name and "root" as the root folder in the client's preferences, then notifies the
 * optional token listener; on failure it reports code -1.
 */
package com.elsavo.photosync.services.googledrive

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException
import com.google.api.services.drive.model.About

class AccessTokenAboutListener(
    private val client: GoogleDriveRESTClient,
    private val listener: GoogleDriveRESTClient.OAuthAccessTokenListener?
) : GoogleDriveRESTClient.GoogleDriveAboutListener {

    override fun onAboutSuccess(about: About){
        client.setPreference("pref-username", about.getUser()
            .getEmailAddress())
        client.setPreference("pref-displayname", about.getUser()
            .getDisplayName())
        client.setPreference("pref-rootfolder", "root")
        // Settings are saved before the listener is notified, so its handler already sees the
        // stored account.
        client.saveSettings()

        if (listener != null) {
            listener!!.onReceivedAccessToken()
        }
    }

    /**
     * The exception is not passed on; the listener gets only -1 and a fixed message.
     */
    override fun onAboutFailure(e: UserRecoverableAuthIOException?){
        if (listener!=null) {
            listener!!.onReceivedAccessTokenFailed(-1, "Cannot get user info")
        }
    }
}
