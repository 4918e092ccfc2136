/*
 * Adds one page of the photos in a Flickr photoset to a shared list as FlickrFile objects built
 * with the parent name, and then releases a CountDownLatch. The body is read and the response
 * closed before the text is mapped to GetPhotosetPhotosResult. When the photoset reports more
 * pages than the current one, loadDirectoryForPage is called with page + 1 and its files are
 * appended before the release. Each path counts the latch down once, and each failure path then
 * throws RemoteDirectoryLoadException.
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

class LoadDirectoryPhotosetPhotosCallback(private val countDownLatch: CountDownLatch, private val client: FlickrRESTClient, private val page: Int, private val files: ArrayList<FlickrFile>, private val photosetId: String?, private val parentName: String) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        countDownLatch.countDown()
        throw RemoteDirectoryLoadException("400", e.message ?: "getPhotos error")
    }

    override fun onResponse(call: Call, response: Response) {
        if (response.isSuccessful) {
            response.body?.let {
                val string = it.string()
                response.close()
                val result = client.kotlinJSONMapper.readValue(string, GetPhotosetPhotosResult::class.java)

                if (result.stat == "fail") {
                    Logger.getLogger(FlickrRESTClient.TAG).error(PhotoSyncApp.logInfo + "getPhotos error " + result.code + ": " + result.message)
                    countDownLatch.countDown()
                    throw RemoteDirectoryLoadException("400", result.message ?: "getPhotos error")
                } else {
                    // A null photoset or pages count becomes 1, so only this page is kept. Pages 4
                    // on page 3 requests page 4.
                    val totalPages = result.photoset?.pages ?: 1
                    result.photoset?.photo?.let { photos ->
                        for (flickrPhoto in photos) {
                            files.add(FlickrFile(flickrPhoto, parentName))
                        }
                    }
                    if (totalPages > page) {
                        files.addAll(client.loadDirectoryForPage(photosetId, page + 1, parentName))
                    }
                }
            }
            // The release comes after the next-page files are added, so a waiter sees them in the
            // list.
            countDownLatch.countDown()
        } else {
            // The code and message are copied before close, so the exception is built from values
            // read while the response was open.
            val code = response.code.toString()
            val message = response.message
            response.close()
            countDownLatch.countDown()
            throw RemoteDirectoryLoadException(code, message)
        }
    }
}
