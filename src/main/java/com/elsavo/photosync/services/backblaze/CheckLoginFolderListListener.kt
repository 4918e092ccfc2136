package com.elsavo.photosync.services.backblaze

/**
 * Last step of a login check. The root listing only proves the path can be listed. Both outcomes
 * clear the client's temporary login fields before reporting.
 */
class CheckLoginFolderListListener(private var client:BackblazeRESTClient, private var listener: BackblazeRESTClient.IB2AuthorizationListener?, private var result: B2Authorization) :
    BackblazeRESTClient.IB2ListFolderListener {
    /**
     * Failure callback for Folder List Request
     *
     * @param e Exception on failure
     */
    override fun onListFolderFailure(e: Exception) {
        // The temporary fields are reset before notifying, so a failed check leaves no credentials
        // behind for the next attempt.
        client._tmpApplicationKeyID = ""
        client._tmpApplicationKey = ""
        client._tmpDirectory = ""
        client._tmpAuthtoken = ""
        client._tmpApiUrl = ""
        client._tmpAccountId = ""
        listener?.onAuthorizationFailure(e)
    }

    /**
     * Success callback for Folder List Request
     *
     * @param folders List of folders that is returned in root directory
     * @param files List of files that is returned in root directory
     */
    override fun onListFolderSuccess(folders: List<BackblazeFile>, files: List<BackblazeFile>) {
        client._tmpApplicationKeyID = ""
        client._tmpApplicationKey = ""
        client._tmpDirectory = ""
        client._tmpAuthtoken = ""
        client._tmpApiUrl = ""
        client._tmpAccountId = ""
        // Success passes on the authorization from the earlier step; the listed folders and files
        // are not inspected.
        listener?.onAuthorizationSuccess(result)
    }
}
