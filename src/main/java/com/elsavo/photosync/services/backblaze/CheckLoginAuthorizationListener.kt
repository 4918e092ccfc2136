package com.elsavo.photosync.services.backblaze

/**
 * Listener class for once authenticated to verify account exists but also that the path exists.
 */
class CheckLoginAuthorizationListener(private var client: BackblazeRESTClient, private var listener: BackblazeRESTClient.IB2AuthorizationListener?) :
    BackblazeRESTClient.IB2AuthorizationListener {
    /**
     * Failure callback on authentication.
     *
     * @param e Exception on failure
     */
    override fun onAuthorizationFailure(e: Exception) {
        // Same reset as after the folder listing, so the temporary fields never outlive a failed
        // authorization.
        client._tmpApplicationKeyID = ""
        client._tmpApplicationKey = ""
        client._tmpDirectory = ""
        client._tmpAuthtoken = ""
        client._tmpApiUrl = ""
        client._tmpAccountId = ""
        listener?.onAuthorizationFailure(e)
    }

    /**
     * Success callback on authentication.
     *
     * @param result Result of authentication process.
     */
    override fun onAuthorizationSuccess(result: B2Authorization) {
        // A non-empty directory means the path must be verified too. The token, API URL and
        // account ID are copied to the client before the root listing starts. They stay set until
        // CheckLoginFolderListListener clears them, and any null value throws here.
        if (client._tmpDirectory.isNotEmpty()) {
              client._tmpAuthtoken = result.authorizationToken!!
              client._tmpApiUrl = result.apiUrl!!
              client._tmpAccountId = result.accountId!!

              client.listRequestForPath("", CheckLoginFolderListListener(client, listener, result))
        } else {
            // Without a directory there is nothing to list, so the result passes straight through.
            listener?.onAuthorizationSuccess(result)
        }
    }
}
