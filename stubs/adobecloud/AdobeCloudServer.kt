/*
 * Stand-in for Adobe's Lightroom photo-library API (https://lr.adobe.io/v2) and the IMS sign-in
 * (https://ims-na1.adobelogin.com), served through host.vendorhosts.VendorHttps. Only the calls that the app's
 * AdobeCloudRESTClient makes:
 * - IMS `GET /ims/authorize/v2` (a plain stand-in for the user's sign-in: it answers with a redirect to the
 *   redirect_uri carrying a new code) and `POST /ims/token/v3` (grant_type=authorization_code: an issued code, used
 *   once, gets an access token; any other code gets 400 invalid_grant).
 * - Lightroom, each call with `Authorization: Bearer <token>` (401 without an issued token), JSON answers prefixed
 *   with `while (1) {}` as Lightroom's are: `GET /v2/account`, `GET /v2/catalog`, `GET .../albums?subtype=collection`,
 *   `PUT .../albums/{album}` (create), `PUT .../assets/{asset}` (create with import information),
 *   `PUT .../assets/{asset}/master` (the original's bytes), `PUT .../albums/{album}/assets` (add assets),
 *   `GET .../albums/{album}/assets?embed=asset`, `GET .../assets/{asset}/master` and
 *   `GET .../assets/{asset}/renditions/{type}` (the stand-in renders nothing: a rendition is the original's bytes),
 *   `DELETE .../assets/{asset}` (the asset leaves the catalog and its albums).
 * State is real and in memory: albums, assets and their bytes are kept and listed back.
 */
package adobecloud

import com.sun.net.httpserver.HttpExchange
import host.vendorhosts.VendorHttps
import org.json.JSONArray
import org.json.JSONObject
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class AdobeCloudServer(val fullName: String) {
    class Asset(val id: String, val subtype: String, val payload: JSONObject, val created: String) {
        @Volatile var data: ByteArray? = null
        val fileName: String get() = payload.optJSONObject("importSource")?.optString("fileName").orEmpty()
    }

    class Album(val id: String, val name: String, val created: String) {
        val assets = CopyOnWriteArrayList<String>()
    }

    val catalogId: String = newId()
    val albums = ConcurrentHashMap<String, Album>()
    val assets = ConcurrentHashMap<String, Asset>()
    private val codes = ConcurrentHashMap.newKeySet<String>()
    private val tokens = ConcurrentHashMap.newKeySet<String>()
    /** The calls that reached the stand-in ("METHOD path"), in order. */
    val calls = CopyOnWriteArrayList<String>()

    fun start() {
        VendorHttps.route({ exchange -> ims(exchange) }, IMS_HOST)
        VendorHttps.route({ exchange -> lightroom(exchange) }, LR_HOST)
    }

    fun stop() = VendorHttps.stop()

    fun album(name: String): Album? = albums.values.firstOrNull { it.name == name }

    fun addAlbum(name: String): Album = Album(newId(), name, now()).also { albums[it.id] = it }

    /** The assets of [album], in the order they were added. */
    fun assetsOf(album: Album): List<Asset> = album.assets.mapNotNull { assets[it] }

    private fun ims(exchange: HttpExchange) = exchange.use {
        val uri = exchange.requestURI
        calls.add("${exchange.requestMethod} ${uri.path}")
        when {
            exchange.requestMethod == "GET" && uri.path == "/ims/authorize/v2" -> {
                val query = params(uri.rawQuery)
                val redirect = query["redirect_uri"]
                if (redirect.isNullOrEmpty() || query["response_type"] != "code") {
                    send(exchange, 400, JSONObject().put("error", "invalid_request").toString(), "application/json")
                } else {
                    val code = newId()
                    codes.add(code)
                    exchange.responseHeaders.add("Location", redirect + (if ('?' in redirect) "&" else "?") + "code=" + URLEncoder.encode(code, "UTF-8") +
                        (query["state"]?.let { "&state=" + URLEncoder.encode(it, "UTF-8") } ?: ""))
                    exchange.sendResponseHeaders(302, -1)
                }
            }
            exchange.requestMethod == "POST" && uri.path == "/ims/token/v3" -> {
                val form = params(String(exchange.requestBody.readBytes()))
                val code = form["code"]
                // Only the authorization_code grant is accepted, so a refresh_token grant gets 400
                // invalid_grant in this stub, unlike IMS, which trades a refresh token for a new
                // access token.
                if (form["grant_type"] != "authorization_code" || code == null || !codes.remove(code)) {
                    send(exchange, 400, JSONObject().put("error", "invalid_grant").put("error_description", "invalid authorization code").toString(), "application/json")
                } else {
                    val token = newId()
                    tokens.add(token)
                    // The refresh token is never kept, and an issued access token stays valid for
                    // the life of this object whatever expires_in says, unlike IMS, whose access
                    // tokens expire.
                    send(exchange, 200, JSONObject().put("access_token", token).put("refresh_token", newId())
                        .put("token_type", "bearer").put("expires_in", 86_399_000).toString(), "application/json")
                }
            }
            else -> exchange.sendResponseHeaders(404, -1)
        }
    }

    private fun lightroom(exchange: HttpExchange) = exchange.use {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path
        calls.add("$method $path")
        // Only the bearer token is checked; a call without an X-API-Key header passes in this
        // stub, unlike Lightroom, which requires the client's API key on each call.
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        if (token == null || token !in tokens) {
            json(exchange, 401, JSONObject().put("code", 1004).put("description", "Access is not authorized"))
            return@use
        }
        val parts = path.trim('/').split('/')
        val catalogPath = parts.size >= 3 && parts[0] == "v2" && parts[1] == "catalogs" && parts[2] == catalogId
        when {
            method == "GET" && path == "/v2/account" ->
                json(exchange, 200, JSONObject().put("id", "account").put("type", "account").put("full_name", fullName)
                    .put("entitlement", JSONObject().put("status", "subscriber")))
            method == "GET" && path == "/v2/catalog" ->
                json(exchange, 200, JSONObject().put("id", catalogId).put("type", "catalog"))
            !catalogPath -> json(exchange, 404, JSONObject().put("code", 1005).put("description", "Resource not found"))
            // albums
            method == "GET" && parts.size == 4 && parts[3] == "albums" -> {
                val resources = JSONArray()
                albums.values.sortedBy { it.created }.forEach { resources.put(albumJson(it)) }
                json(exchange, 200, JSONObject().put("base", "https://$LR_HOST/v2/catalogs/$catalogId/").put("resources", resources))
            }
            method == "PUT" && parts.size == 5 && parts[3] == "albums" -> {
                val body = JSONObject(String(exchange.requestBody.readBytes()))
                val name = body.optJSONObject("payload")?.optString("name").orEmpty()
                if (albums.containsKey(parts[4]) || name.isEmpty()) {
                    json(exchange, 412, JSONObject().put("code", 1002).put("description", "Album exists or has no name"))
                } else {
                    albums[parts[4]] = Album(parts[4], name, now())
                    send(exchange, 201, "", "application/json")
                }
            }
            method == "PUT" && parts.size == 6 && parts[3] == "albums" && parts[5] == "assets" -> {
                val album = albums[parts[4]]
                val resources = JSONObject(String(exchange.requestBody.readBytes())).optJSONArray("resources") ?: JSONArray()
                val ids = (0 until resources.length()).map { resources.getJSONObject(it).optString("id") }
                if (album == null || ids.any { !assets.containsKey(it) }) {
                    json(exchange, 404, JSONObject().put("code", 1005).put("description", "Resource not found"))
                } else {
                    ids.filter { it !in album.assets }.forEach { album.assets.add(it) }
                    send(exchange, 201, "", "application/json")
                }
            }
            method == "GET" && parts.size == 6 && parts[3] == "albums" && parts[5] == "assets" -> {
                val album = albums[parts[4]]
                if (album == null) {
                    json(exchange, 404, JSONObject().put("code", 1005).put("description", "Resource not found"))
                } else {
                    val resources = JSONArray()
                    assetsOf(album).forEach { asset ->
                        resources.put(JSONObject().put("id", album.id + asset.id).put("type", "album_asset")
                            .put("asset", assetJson(asset)))
                    }
                    json(exchange, 200, JSONObject().put("base", "https://$LR_HOST/v2/catalogs/$catalogId/").put("resources", resources))
                }
            }
            // assets
            method == "PUT" && parts.size == 5 && parts[3] == "assets" -> {
                val body = JSONObject(String(exchange.requestBody.readBytes()))
                if (assets.containsKey(parts[4])) {
                    json(exchange, 412, JSONObject().put("code", 1002).put("description", "Asset exists"))
                } else {
                    assets[parts[4]] = Asset(parts[4], body.optString("subtype", "image"), body.optJSONObject("payload") ?: JSONObject(), now())
                    send(exchange, 201, "", "application/json")
                }
            }
            method == "PUT" && parts.size == 6 && parts[3] == "assets" && parts[5] == "master" -> {
                val asset = assets[parts[4]]
                if (asset == null) {
                    json(exchange, 404, JSONObject().put("code", 1005).put("description", "Resource not found"))
                } else {
                    asset.data = exchange.requestBody.readBytes()
                    send(exchange, 201, "", "application/json")
                }
            }
            method == "GET" && parts.size >= 6 && parts[3] == "assets" && (parts[5] == "master" || parts[5] == "renditions") -> {
                val data = assets[parts[4]]?.data
                if (data == null) {
                    json(exchange, 404, JSONObject().put("code", 1005).put("description", "Resource not found"))
                } else {
                    exchange.responseHeaders.add("Content-Type", "application/octet-stream")
                    exchange.sendResponseHeaders(200, data.size.toLong())
                    exchange.responseBody.write(data)
                }
            }
            method == "DELETE" && parts.size == 5 && parts[3] == "assets" -> {
                if (assets.remove(parts[4]) == null) {
                    json(exchange, 404, JSONObject().put("code", 1005).put("description", "Resource not found"))
                } else {
                    albums.values.forEach { it.assets.remove(parts[4]) }
                    send(exchange, 200, "", "application/json")
                }
            }
            else -> json(exchange, 404, JSONObject().put("code", 1005).put("description", "Resource not found"))
        }
    }

    private fun albumJson(album: Album) = JSONObject().put("id", album.id).put("type", "album").put("subtype", "collection")
        .put("created", album.created).put("updated", album.created)
        .put("payload", JSONObject().put("name", album.name).put("userCreated", album.created).put("userUpdated", album.created))

    private fun assetJson(asset: Asset): JSONObject {
        val payload = JSONObject(asset.payload.toString())
        val importSource = payload.optJSONObject("importSource") ?: JSONObject().also { payload.put("importSource", it) }
        importSource.put("fileSize", asset.data?.size ?: 0)
        return JSONObject().put("id", asset.id).put("type", "asset").put("subtype", asset.subtype)
            .put("created", asset.created).put("updated", asset.created).put("payload", payload)
    }

    private fun json(exchange: HttpExchange, status: Int, body: JSONObject) =
        send(exchange, status, "$PREFIX\n$body", "application/json")

    private fun send(exchange: HttpExchange, status: Int, body: String, type: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }

    private fun params(query: String?): Map<String, String> = query.orEmpty().split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    companion object {
        const val IMS_HOST = "ims-na1.adobelogin.com"
        const val LR_HOST = "lr.adobe.io"
        private const val PREFIX = "while (1) {}"

        private fun newId() = UUID.randomUUID().toString().replace("-", "")

        private fun now(): String =
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())

        /** The redirect that the stand-in's authorize step answers [authorizeUrl] with (what the browser is sent to). */
        fun redirectFor(authorizeUrl: String): String {
            val connection = URI(authorizeUrl).toURL().openConnection() as java.net.HttpURLConnection
            connection.instanceFollowRedirects = false
            try {
                return connection.getHeaderField("Location") ?: error("no redirect: ${connection.responseCode}")
            } finally {
                connection.disconnect()
            }
        }
    }
}
