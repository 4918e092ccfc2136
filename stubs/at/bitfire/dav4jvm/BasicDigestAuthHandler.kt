// Stand-in for the dav4jvm WebDAV library (not served by the registries reached here), written from
// this app's callers: only the members they call, doing the real work over OkHttp.
package at.bitfire.dav4jvm

import java.security.MessageDigest
import java.security.SecureRandom
import okhttp3.Authenticator
import okhttp3.Credentials
import okhttp3.Request
import okhttp3.Route

/**
 * Answers a 401 with Basic or Digest (RFC 2617, MD5, qop "auth") credentials, whichever the
 * server asks for. domain, when set, limits the credentials to that host.
 */
class BasicDigestAuthHandler(private val domain: String?, private val username: String, private val password: String) : Authenticator {

    override fun authenticate(route: Route?, response: okhttp3.Response): Request? {
        val request = response.request
        if (domain != null && !request.url.host.equals(domain, ignoreCase = true)) return null
        // The credentials were tried already: give up instead of looping
        if (request.header("Authorization") != null && response.priorResponse?.code == 401) return null
        val challenges = response.headers("WWW-Authenticate")
        challenges.firstOrNull { it.startsWith("Digest", ignoreCase = true) }?.let { challenge ->
            return request.newBuilder().header("Authorization", digest(challenge, request)).build()
        }
        if (challenges.any { it.startsWith("Basic", ignoreCase = true) } || challenges.isEmpty()) {
            return request.newBuilder().header("Authorization", Credentials.basic(username, password, Charsets.UTF_8)).build()
        }
        return null
    }

    private fun digest(challenge: String, request: Request): String {
        val params = HashMap<String, String>()
        Regex("(\\w+)=(\"([^\"]*)\"|([^,\\s]*))").findAll(challenge.substringAfter(' ')).forEach {
            params[it.groupValues[1].lowercase()] = it.groupValues[3].ifEmpty { it.groupValues[4] }
        }
        val realm = params["realm"] ?: ""
        val nonce = params["nonce"] ?: ""
        val uri = request.url.encodedPath + (request.url.encodedQuery?.let { "?$it" } ?: "")
        val ha1 = md5("$username:$realm:$password")
        val ha2 = md5("${request.method}:$uri")
        val qop = params["qop"]?.split(",")?.map { it.trim() }?.firstOrNull { it == "auth" }
        val builder = StringBuilder("Digest username=\"$username\", realm=\"$realm\", nonce=\"$nonce\", uri=\"$uri\"")
        if (qop != null) {
            val nc = "00000001"
            val cnonce = ByteArray(8).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
            builder.append(", qop=$qop, nc=$nc, cnonce=\"$cnonce\", response=\"${md5("$ha1:$nonce:$nc:$cnonce:$qop:$ha2")}\"")
        } else {
            builder.append(", response=\"${md5("$ha1:$nonce:$ha2")}\"")
        }
        params["opaque"]?.let { builder.append(", opaque=\"$it\"") }
        builder.append(", algorithm=MD5")
        return builder.toString()
    }

    private fun md5(s: String): String =
        MessageDigest.getInstance("MD5").digest(s.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
}
