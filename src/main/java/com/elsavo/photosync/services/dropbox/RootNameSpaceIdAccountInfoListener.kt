/*
 * Stores account info as a JSON string under "pref-accountdata", persists the settings, then
 * releases the latch. On failure only the latch is released, and stored data stays unchanged.
 */
package com.elsavo.photosync.services.dropbox

import org.json.JSONObject
import java.util.concurrent.CountDownLatch

class RootNameSpaceIdAccountInfoListener(
    private val countdownlatch: CountDownLatch,
    private val dropboxClient: DropboxRESTClient
)
    : DropboxRESTClient.AccountInfoListener
{
    override fun onAccountInfoSuccess(response: JSONObject)
    {
        dropboxClient.setPreference("pref-accountdata", response.toString())
        // Settings are saved before countDown, so a waiting thread sees the stored data.
        dropboxClient.saveSettings()

        countdownlatch.countDown()
    }

    override fun onAccountInfoFailure(statusCode: Int, statusText: String)
    {
        countdownlatch.countDown()
    }
}
