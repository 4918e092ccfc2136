/*
 * Adds one page of a Flickr photoset list to a shared list as FlickrPhotoset entries and releases
 * a CountDownLatch when done. The body is read and the response closed before the text is mapped
 * to PhotosetListResult. When the reply's pages count exceeds the current page,
 * loadDirectoryForPage is called with page + 1 and its results are appended. Each path counts the
 * latch down once, and each failure path then throws RemoteDirectoryLoadException.
 */
package com.elsavo.photosync.services.flickr

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.services.RemoteDirectoryLoadException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.apache.log4j.Logger
import java.io.IOException
import java.util.concurrent.CountDownLatch

class LoadDirectoryPhotosetCallback(private val countDownLatch: CountDownLatch, private val client: FlickrRESTClient, private val page: Int, private val files: ArrayList<FlickrFile>, private val photosetId: String, private val parentName: String) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        countDownLatch.countDown()
        throw RemoteDirectoryLoadException("400", e.message ?: "getList error")
    }

    override fun onResponse(call: Call, response: Response) {
        if (response.isSuccessful) {
            response.body?.let {
                val string = it.string()
                response.close()

                val result = client.kotlinJSONMapper.readValue(string, PhotosetListResult::class.java)

                if (result.stat == "fail") {
                    Logger.getLogger(FlickrRESTClient.TAG).error(PhotoSyncApp.logInfo + "addPhoto error " + result.code + ": " + result.message)
                    countDownLatch.countDown()
                    // Only the message comes from the reply, and the code passed on this path is
                    // the fixed "400" whatever result.code holds.
                    throw RemoteDirectoryLoadException("400", result.message ?: "getList error")
                } else {
                    // An absent pages count becomes 1, so no further page is requested. Pages 2 on
                    // page 2 also stops here.
                    val totalPages = result.photosets?.pages ?: 1
                    result.photosets?.photoset?.let { photosets ->
                        for (photoset in photosets) {
                            files.add(FlickrPhotoset(photoset))
                        }
                    }
                    if (totalPages > page) {
                        files.addAll(client.loadDirectoryForPage(photosetId, page + 1, parentName))
                    }
                }
            }
            // The latch is released after any next-page results have been appended.
            countDownLatch.countDown()
        } else {
            response.close()
            countDownLatch.countDown()
            throw RemoteDirectoryLoadException(response.code.toString(), response.message)
        }
    }
}
