/*
 * Second step of a data download. When the file link lookup succeeds, it builds a GET request to
 * the first returned host plus the returned path, optionally limited to a byte range, and queues
 * it with a DataDownloadCallback that collects the bytes. A link failure is forwarded to the
 * download listener unchanged.
 */
package com.elsavo.photosync.services.pcloud

import com.elsavo.background.CoroutinesAsyncTask
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient

import okhttp3.HttpUrl
import okhttp3.Request

internal class DownloadDataFileLinkListener(private val listener: AbstractPhotoSyncTransferClient.DownloadDataListener?, private val remotefile: RemoteFile, private val client: PCloudRESTClient, private val length: Long, private val offset: Long, private val task: CoroutinesAsyncTask<*, *,*>?): PCloudRESTClient.FileLinkListener {
    override fun onFileLinkFailure(statusCode: Int, statusText: String) {
        listener?.onDataDownloadFailure(remotefile, statusCode, statusText)
    }

    override fun onFileLinkSuccess(res: RESgetfilelink) {
        val pCloudFile = remotefile as PCloudFile
        val client_ = client.newClient()
        val url = HttpUrl.Builder().scheme("https").host(res.hosts!!.first()).addEncodedPathSegment(res.path!!)
        var request = Request.Builder().url("https://${res.hosts!!.first()}${res.path!!}")
        if (length > 0) {
            // Range ends are inclusive, so offset 100 with length 50 asks for bytes=100-149; a
            // length of 0 or less sends no header and fetches the whole file.
            request = request.addHeader("range", "bytes=$offset-${offset + length - 1}")
        }
        request = request.get()
        client_.newCall(request.build()).also {
            it.enqueue(DataDownloadCallback(listener, remotefile, length, task, it))
        }
    }

}
