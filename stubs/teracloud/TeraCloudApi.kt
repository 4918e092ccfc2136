/*
 * Stand-in for TeraCLOUD's user API (api.teracloud.jp), written from the app's TeraCLOUDRESTClient: only
 * GET /v2/api/ba/user, which the app calls with its API key (X-TeraCLOUD-API-KEY) and the user's Basic credentials.
 * It answers from the accounts that the test registers: result 0 with the account's WebDAV node and URL, or 401.
 * It is served through host.vendorhosts.VendorHttps (the hosts file points api.teracloud.jp at this machine).
 */
package teracloud

import com.sun.net.httpserver.HttpExchange
import host.vendorhosts.VendorHttps
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap

object TeraCloudApi {
    /** An account: its password and the WebDAV node that serves its files. */
    data class Account(val password: String, val node: String, val webdavUrl: String)

    private val accounts = ConcurrentHashMap<String, Account>()

    fun start() = VendorHttps.route({ exchange -> handle(exchange) }, "api.teracloud.jp")

    fun addAccount(user: String, account: Account) { accounts[user] = account }

    private fun handle(exchange: HttpExchange) {
        val credentials = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Basic ")
            .let { runCatching { String(Base64.getDecoder().decode(it)) }.getOrDefault("") }
        val user = credentials.substringBefore(':')
        val account = accounts[user]
        val (status, body) = when {
            exchange.requestMethod != "GET" || exchange.requestURI.path != "/v2/api/ba/user" -> 404 to "{}"
            exchange.requestHeaders.getFirst("X-TeraCLOUD-API-KEY").isNullOrEmpty() -> 403 to "{\"result\":1}"
            account == null || account.password != credentials.substringAfter(':') -> 401 to "{\"result\":1}"
            else -> 200 to "{\"result\":0,\"user\":\"$user\",\"node\":\"${account.node}\",\"webdav_url\":\"${account.webdavUrl}\",\"capacity\":20}"
        }
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
