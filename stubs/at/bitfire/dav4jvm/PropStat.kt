// Stand-in for the dav4jvm WebDAV library (not served by the registries reached here), written from
// this app's callers: only the members they call, doing the real work over OkHttp.
package at.bitfire.dav4jvm

import okhttp3.internal.http.StatusLine

/**
 * One propstat block of a multistatus response: the properties and the status they share.
 */
class PropStat(val properties: List<Property>, val status: StatusLine) {
    fun isSuccess() = status.code / 100 == 2
}
