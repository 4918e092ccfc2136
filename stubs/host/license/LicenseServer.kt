/*
 * Stand-in for the vendor's licence server: the trial endpoint (www.license-check.example/lichk.php: check, activate,
 * remove) and the managed (VPP) licence endpoint (download.vendor.example/vpp/vpp.php), with the JSON fields that the
 * app's clients send and read. It always refuses: no trial is granted and no licence is found. It keeps the requests
 * it was sent, in order. Served over HTTPS through host.vendorhosts.VendorHttps.
 */
package host.license

import com.sun.net.httpserver.HttpExchange
import host.vendorhosts.VendorHttps
import org.json.JSONObject
import java.util.Collections

object LicenseServer {
    /** The requests received: path and the JSON body the app sent. */
    val requests: MutableList<Pair<String, JSONObject>> = Collections.synchronizedList(mutableListOf())

    fun start() {
        VendorHttps.route({ exchange -> handle(exchange) }, "www.license-check.example", "download.vendor.example")
    }

    fun stop() = VendorHttps.stop()

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val request = runCatching { JSONObject(body) }.getOrDefault(JSONObject())
        val answer = when (path) {
            "/lichk.php" -> {
                requests.add(path to request)
                when (request.optString("function")) {
                    "activate" -> JSONObject().put("error", "No trial available for this device").put("code", 10)
                    else -> JSONObject().put("error", "No trials found").put("code", 12)
                }
            }
            "/vpp/vpp.php" -> {
                requests.add(path to request)
                JSONObject().put("error", true).put("message", "License not found")
            }
            else -> null
        }
        if (answer == null) {
            exchange.sendResponseHeaders(404, -1)
        } else {
            val bytes = answer.toString().toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        exchange.close()
    }
}
