/*
 * Starts connecting the client to its host, with a listener built from the client, fragment and
 * activity that handles the outcome.
 */
package com.elsavo.photosync.services.ftp

import androidx.fragment.app.FragmentActivity

suspend fun FTPRESTClient.connectToHostCoroutine(fragment: FTPConnectionFragment, activity: FragmentActivity) {
    this.connectToHost(ConnectToHostConnectionListener(this, fragment, activity))
}
