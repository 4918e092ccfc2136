// Stand-in for the dav4jvm WebDAV library (not served by the registries reached here), written from
// this app's callers: only the members they call, doing the real work over OkHttp.
package at.bitfire.dav4jvm.exception

/**
 * A WebDAV request answered with a non-2xx status.
 */
open class HttpException(val code: Int, message: String?) : DavException(message ?: "HTTP $code") {
    constructor(response: okhttp3.Response) : this(response.code, "HTTP ${response.code} ${response.message}")
}
