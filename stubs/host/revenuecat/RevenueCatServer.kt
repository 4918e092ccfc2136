/*
 * Stand-in for RevenueCat's backend (api.revenuecat.com), the part that the app's billing helper reaches through the
 * RevenueCat SDK: GET /v1/subscribers/<app user id> answers that subscriber's customer info. A subscriber is created
 * when first seen and owns nothing, so billing stays unpaid. Other endpoints answer 404. The host starts it and points
 * the SDK at it with Purchases.proxyURL (HostedPhotoSyncApplication); JDK HttpServer on a free loopback port.
 */
package host.revenuecat

import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLDecoder
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.ConcurrentHashMap

class RevenueCatServer {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The subscribers seen so far, with the time each was first seen. */
    private val firstSeen = ConcurrentHashMap<String, String>()

    val url: URL get() = URL("http://127.0.0.1:" + server.address.port + "/")

    init {
        server.createContext("/v1/subscribers/") { exchange ->
            val id = URLDecoder.decode(exchange.requestURI.rawPath.removePrefix("/v1/subscribers/").substringBefore('/'), "UTF-8")
            val now = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()
            val subscriber = JSONObject()
                .put("original_app_user_id", id)
                .put("first_seen", firstSeen.getOrPut(id) { now })
                .put("original_application_version", JSONObject.NULL)
                .put("original_purchase_date", JSONObject.NULL)
                .put("management_url", JSONObject.NULL)
                .put("entitlements", JSONObject())
                .put("subscriptions", JSONObject())
                .put("non_subscriptions", JSONObject())
                .put("other_purchases", JSONObject())
            val body = JSONObject().put("request_date", now).put("request_date_ms", System.currentTimeMillis())
                .put("subscriber", subscriber).toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.createContext("/") { exchange ->
            exchange.sendResponseHeaders(404, -1)
            exchange.close()
        }
        server.start()
    }

    fun stop() = server.stop(0)
}
