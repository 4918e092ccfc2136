// Stand-in for the dav4jvm WebDAV library (not served by the registries reached here), written from
// this app's callers: only the members they call, doing the real work over OkHttp.
package at.bitfire.dav4jvm

import okhttp3.HttpUrl
import okhttp3.internal.http.StatusLine

/**
 * One response element of a multistatus answer.
 */
class Response(
    val requestedUrl: HttpUrl,
    val href: HttpUrl,
    val status: StatusLine?,
    val propstat: List<PropStat>,
    val error: List<String>?
) {
    /**
     * How href relates to the requested resource: the resource itself, a direct member of it, or
     * anything else.
     */
    enum class HrefRelation { SELF, MEMBER, OTHER }

    val properties: List<Property>
        get() = propstat.filter { it.isSuccess() }.flatMap { it.properties }

    /**
     * The status of the response, or when it has none, whether all of its propstats succeeded.
     */
    fun isSuccess(): Boolean {
        status?.let { return it.code / 100 == 2 }
        return propstat.all { it.isSuccess() }
    }
}
