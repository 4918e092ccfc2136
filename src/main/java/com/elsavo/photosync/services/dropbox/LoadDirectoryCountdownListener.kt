/*
 * Lets a caller block on a CountDownLatch until a folder listing ends. Each outcome counts down
 * once. A failure also adds a RemoteDirectoryLoadException to exceptions, so after await a
 * non-empty list means failure.
 */
package com.elsavo.photosync.services.dropbox

import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.RemoteDirectoryLoadException
import java.util.concurrent.CountDownLatch

class LoadDirectoryCountdownListener(private val countdownlatch: CountDownLatch,
                                      private val exceptions: ArrayList<Exception>
)
    : DropboxRESTClient.LoadDirectoryListener
{
    override fun onLoadDirectorySuccess(files: ArrayList<RemoteFile>)
    {
        countdownlatch.countDown()
    }

    override fun onLoadDirectoryFailure(statusCode: Int, statusText: String)
    {
        // The status code is stored as text, e.g. -1 becomes "-1".
        exceptions.add(RemoteDirectoryLoadException(statusCode.toString(), statusText));
        countdownlatch.countDown()
    }
}
