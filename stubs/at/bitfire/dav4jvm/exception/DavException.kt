// Stand-in for the dav4jvm WebDAV library (not served by the registries reached here), written from
// this app's callers: only the members they call, doing the real work over OkHttp.
package at.bitfire.dav4jvm.exception

/**
 * A WebDAV answer that could not be used (for example a malformed multistatus body).
 */
open class DavException(message: String?, cause: Throwable? = null) : Exception(message, cause)
