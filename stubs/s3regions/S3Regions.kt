/*
 * Stand-in for the vendor's S3 and Wasabi region lists (https://updates.vendor.example/serviceupdates/s3.php and
 * wasabi.php), served through host.vendorhosts.VendorHttps: a JSON array of one-key objects, region code to display
 * name (both screens replace the first entry by their own "unknown" row). Only what S3ConnectionRegionsFragment and
 * WasabiConnectionRegionsFragment read.
 */
package s3regions

import com.sun.net.httpserver.HttpExchange
import host.vendorhosts.VendorHttps
import org.json.JSONArray
import org.json.JSONObject

object S3Regions {
    /** The regions the list offers, code to name, in order. */
    val regions = linkedMapOf(
        "unknown" to "Unknown",
        "us-east-1" to "US East (N. Virginia)",
        "eu-central-1" to "Europe (Frankfurt)",
    )

    /** Wasabi's regions, code to name, in order. */
    val wasabiRegions = linkedMapOf(
        "unknown" to "Unknown",
        "us-east-1" to "US East 1 (N. Virginia)",
        "eu-central-1" to "EU Central 1 (Amsterdam)",
    )

    fun start() = VendorHttps.route({ exchange -> answer(exchange) }, "updates.vendor.example")

    private fun answer(exchange: HttpExchange) {
        val list = when (exchange.requestURI.path) {
            "/serviceupdates/s3.php" -> regions
            "/serviceupdates/wasabi.php" -> wasabiRegions
            else -> null
        }
        if (list == null) {
            exchange.sendResponseHeaders(404, -1)
            exchange.close()
            return
        }
        val json = JSONArray()
        list.forEach { (code, name) -> json.put(JSONObject().put(code, name)) }
        val body = json.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
}
