package com.elsavo.photosync.services.webdav

import at.bitfire.dav4jvm.DavResource
import at.bitfire.dav4jvm.Property
import at.bitfire.dav4jvm.Response
import at.bitfire.dav4jvm.exception.DavException
import at.bitfire.dav4jvm.exception.HttpException
import java.io.IOException
import java.util.logging.Logger
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.xmlpull.v1.XmlPullParserException

/**
 * Extended version of `DavResource` which provides additional methods.
 */
class ExtendedDavResource(httpClient: OkHttpClient, location: HttpUrl, log: Logger) : DavResource(httpClient, location, log) {
    /**
     * Sends a PROPPATCH request to the resource, which can be used to update properties of the resource.
     * @param xmlBody XML body of PROPPATCH request with "set" and "remove" actions, see RFC 4918 9.2
     * @param callback callback for each member response (also called for root response)
     * @return list of properties in the response (may be incomplete if an error occurred, for details see callback)
     */
    @Throws(IOException::class, HttpException::class, DavException::class, XmlPullParserException::class)
    fun proppatch(xmlBody: String, callback: (Response, Response.HrefRelation)->Unit): List<Property> {
        // The body is sent with the XML media type.
        val requestBody = xmlBody.toRequestBody(MIME_XML)
        val properties = ArrayList<Property>()
        // OkHttp has no builder shortcut for PROPPATCH, so method() is used. OkHttp requires a
        // non-null body for this method.
        val request = Request.Builder()
                .method("PROPPATCH", requestBody)
                .url(location)
                .build()

        // execute() blocks the calling thread. use closes the response after processMultiStatus
        // returns or throws.
        @Suppress("BlockingMethodInNonBlockingContext")
        httpClient.newCall(request).execute().use { response ->
            return processMultiStatus(response, callback)
        }
    }
}
