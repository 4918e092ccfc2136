/*
 * Turns a successful file-link lookup into the actual download. The first host and the path from
 * the link result form an HTTPS GET, optionally limited to a byte range. That request is enqueued
 * with a TempfileDownloadCallback holding the listener, file, temp file, task and call. A failed
 * lookup goes straight to the download listener.
 */
package com.elsavo.photosync.services.pcloud

import com.elsavo.background.CoroutinesAsyncTask
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import java.io.File
import okhttp3.HttpUrl
import okhttp3.Request

class PCloudDownloadFileLinkListener(private val listener: AbstractPhotoSyncTransferClient.DownloadFileListener?, private val remoteFile: RemoteFile, private val restClient: PCloudRESTClient, private val length: Long, private val offset: Long, private val tmpFile: File, private val task: CoroutinesAsyncTask<*,*,*>?) : PCloudRESTClient.FileLinkListener {

    override fun onFileLinkSuccess(res: RESgetfilelink) {
        // remoteFile must be a PCloudFile, otherwise this cast throws ClassCastException.
        val pCloudFile = remoteFile as PCloudFile

        val client = restClient.newClient()

        // this builder is not used for the request below
        val urlBuilder = HttpUrl.Builder().scheme("https").host(res.hosts!!.first())
        urlBuilder.addEncodedPathSegment(res.path!!)

        val requestBuilder = Request.Builder().url("https://" + res.hosts!!.first() + res.path!!)

        if (length > 0) {
            // The range end is inclusive: offset 100 and length 50 give bytes=100-149. A length of
            // zero or less sends no header and fetches the whole file.
            requestBuilder.addHeader("range", "bytes=" + offset + "-" + (offset + length - 1))
        }

        val request = requestBuilder.get().build()

        val call = client.newCall(request)

        call.enqueue(TempfileDownloadCallback(listener, remoteFile, tmpFile, task, call))
    }

    override fun onFileLinkFailure(statusCode: Int, statusText: String) {
        listener?.onFileDownloadFailure(remoteFile, statusCode, statusText)
    }
}
