/*
 * Handles the reply to a session-revocation request. Network failures and non-2xx replies are only
 * logged. Every outcome ends in onLogoutSuccess when a listener is set.
 */
package com.elsavo.photosync.services.dropbox

import com.elsavo.photosync.PhotoSyncApp
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.apache.log4j.Logger
import java.io.IOException

class LogoutCallback(private val listener: DropboxRESTClient.LogoutListener?): Callback
{
    override fun onFailure(call: Call, e: IOException)
    {
        Logger.getLogger(DropboxRESTClient.TAG).error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(e, "Cannot revoke session: "))
        if (listener != null)
            listener.onLogoutSuccess()
    }

    override fun onResponse(call: Call, response: Response)
    {
        if (response.isSuccessful == false)
        {
            val message = "Cannot revoke session: " + response.message
            Logger.getLogger(DropboxRESTClient.TAG).error(PhotoSyncApp.getLogInfo() + message)
        }
        // The response is closed on both paths before the listener runs.
        response.close()
        if (listener != null)
            listener.onLogoutSuccess()
    }

}
