/*
 * OkHttp interceptor that stamps every request with the app's user agent. For uploads of a known
 * media file, it also adds the client's extra upload headers.
 */
package com.elsavo.photosync.services.webdav

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.media.MediaFile
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

internal class UserAgentHeaderInterceptor(
    private val isUpload: Boolean,
    private val mediaFile: MediaFile?,
    private val client: WebDAVRESTClient
) : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val requestBuilder = chain.request().newBuilder()
        requestBuilder.header("User-Agent", PhotoSyncApp.appUserAgentString)
        if (isUpload && mediaFile != null) {
            val uploadHeaders: Map<String, String?> = client.additionalUploadHeaders(mediaFile)
            for ((key, value) in uploadHeaders) {
                // header() replaces rather than appends, so an upload header named User-Agent
                // would override the app value set above.
                requestBuilder.header(key, value!!)
            }
        }
        return chain.proceed(requestBuilder.build())
    }
}
