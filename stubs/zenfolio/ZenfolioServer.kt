/*
 * Stand-in for Zenfolio's JSON API 1.8 (https://api.zenfolio.com/api/1.8/zfapi.asmx, JSON-RPC: method, params, id;
 * answers with result, error, id), served through host.vendorhosts.VendorHttps. Only the calls that the app's
 * ZenfolioRESTClient makes: GetChallenge and Authenticate (the proof is SHA-256(challenge + SHA-256(salt +
 * password)); a proof that does not match gets no token, result null), LoadPrivateProfile, LoadGroupHierarchy,
 * LoadGroup, LoadPhotoSet (with its upload URLs and, when asked, its photos), LoadGalleryFiles, CreateGroup,
 * CreatePhotoSet, UpdatePhoto, DeletePhoto and DeleteGalleryFile; every call but the first two needs the token in the
 * X-Zenfolio-Token header. Uploads go to the photo set's upload URL on api.zenfolio.com (filename and modified in the
 * query, the file as the body; the answer is the new photo's id). Originals are served from api.zenfolio.com, the
 * photos' sized copies (thumbnails: UrlHost/UrlCore-N.jpg over plain HTTP) from a second listener on a free loopback
 * port. State is real and in memory: groups, photo sets and uploaded photos are kept and listed back.
 */
package zenfolio

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import host.vendorhosts.VendorHttps
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

/**
 * In this stub, each ModifiedOn repeats CreatedOn, each photo's TakenOn repeats its upload time,
 * and the profile's quotas are constants. The real service reports later changes, capture times
 * and the account's own quotas.
 */
class ZenfolioServer(val login: String, val password: String) {
    class Photo(val id: Long, val fileName: String, val data: ByteArray, val mimeType: String, val uploadedOn: Date,
                var title: String? = null, var caption: String? = null, val raw: Boolean = false)

    /** A group (folder) or a photo set (gallery); [parent] is the id of the group that holds it, 0 for the root. */
    class Element(val id: Long, val title: String, val parent: Long, val isPhotoSet: Boolean, val createdOn: Date) {
        val photos = CopyOnWriteArrayList<Photo>()
    }

    private val random = SecureRandom()
    private val ids = AtomicLong(1000)
    val salt = ByteArray(16).also { random.nextBytes(it) }
    private val challenges = CopyOnWriteArrayList<String>()
    private val tokens = ConcurrentHashMap.newKeySet<String>()
    val elements = ConcurrentHashMap<Long, Element>()
    val root = Element(ids.incrementAndGet(), login, 0, false, Date()).also { elements[it.id] = it }
    /** The calls that reached the API, by method name, in order. */
    val calls = CopyOnWriteArrayList<String>()
    private var images: HttpServer? = null
    private val host = "api.zenfolio.com"

    fun start() {
        images = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 20).apply {
            createContext("/") { exchange -> image(exchange) }
            start()
        }
        VendorHttps.route({ exchange -> handle(exchange) }, host)
    }

    fun stop() {
        images?.stop(0)
        VendorHttps.stop()
    }

    fun addPhotoSet(title: String, parent: Long = root.id) = add(title, parent, true)

    fun addGroup(title: String, parent: Long = root.id) = add(title, parent, false)

    fun addPhoto(set: Element, fileName: String, data: ByteArray): Photo =
        Photo(ids.incrementAndGet(), fileName, data, mime(fileName), Date()).also { set.photos.add(it) }

    fun photoSet(title: String): Element? = elements.values.firstOrNull { it.isPhotoSet && it.title == title }

    private fun add(title: String, parent: Long, photoSet: Boolean) =
        Element(ids.incrementAndGet(), title, parent, photoSet, Date()).also { elements[it.id] = it }

    private fun mime(name: String) = when (name.substringAfterLast('.').lowercase()) {
        "jpg", "jpeg" -> "image/jpeg"
        "png" -> "image/png"
        "mp4" -> "video/mp4"
        else -> "application/octet-stream"
    }

    private fun handle(exchange: HttpExchange) {
        try {
            val path = exchange.requestURI.path
            when {
                path == "/api/1.8/zfapi.asmx" && exchange.requestMethod == "POST" -> rpc(exchange)
                path.endsWith(".ushx") && exchange.requestMethod == "POST" -> upload(exchange)
                path.startsWith("/img/") -> original(exchange)
                else -> send(exchange, 404, "not found".toByteArray(), "text/plain")
            }
        } catch (e: Exception) {
            send(exchange, 500, e.toString().toByteArray(), "text/plain")
        }
    }

    private fun authorized(exchange: HttpExchange) = exchange.requestHeaders.getFirst("X-Zenfolio-Token") in tokens

    private fun rpc(exchange: HttpExchange) {
        val request = JSONObject(String(exchange.requestBody.readBytes()))
        val method = request.getString("method")
        val params = request.optJSONArray("params") ?: JSONArray()
        calls.add(method)
        val answer = JSONObject().put("id", request.opt("id"))
        if (method != "GetChallenge" && method != "Authenticate" && !authorized(exchange)) {
            answer.put("result", JSONObject.NULL).put("error", error("E_NOTAUTHENTICATED", "The call needs a token"))
            return send(exchange, 200, answer.toString().toByteArray(), "application/json")
        }
        val result: Any? = try {
            call(method, params)
        } catch (e: NoSuchElementException) {
            answer.put("result", JSONObject.NULL).put("error", error("E_INVALIDPARAM", e.message ?: method))
            return send(exchange, 200, answer.toString().toByteArray(), "application/json")
        }
        answer.put("result", result ?: JSONObject.NULL).put("error", JSONObject.NULL)
        send(exchange, 200, answer.toString().toByteArray(), "application/json")
    }

    private fun error(code: String, message: String) = JSONObject().put("code", code).put("message", message)

    private fun call(method: String, params: JSONArray): Any? = when (method) {
        "GetChallenge" -> {
            if (params.optString(0) != login) throw NoSuchElementException("No such user")
            val challenge = ByteArray(32).also { random.nextBytes(it) }
            challenges.add(challenge.joinToString(",") { (it.toInt() and 0xff).toString() })
            JSONObject().put("\$type", "AuthChallenge").put("PasswordSalt", unsigned(salt)).put("Challenge", unsigned(challenge))
        }
        "Authenticate" -> {
            val challenge = bytes(params.getJSONArray(0))
            val proof = bytes(params.getJSONArray(1))
            val key = challenge.joinToString(",") { (it.toInt() and 0xff).toString() }
            val expected = sha256(challenge + sha256(salt + password.toByteArray(Charsets.UTF_8)))
            if (challenges.remove(key) && proof.contentEquals(expected)) "zf-" + UUID.randomUUID().also { tokens.add("zf-$it") }
            else null
        }
        "LoadPrivateProfile" -> JSONObject().put("\$type", "User").put("LoginName", login)
            .put("VideoDurationQuota", 600).put("PhotoBytesQuota", 0L).put("VideoBytesQuota", 0L)
            .put("RawStorageOptedIn", false).put("RawStorageOptInUrl", "").put("StorageQuota", 10_000_000_000L)
            .put("PhotoBytes", elements.values.sumOf { e -> e.photos.filter { !it.raw }.sumOf { it.data.size.toLong() } })
            .put("RawFileBytes", elements.values.sumOf { e -> e.photos.filter { it.raw }.sumOf { it.data.size.toLong() } })
        "LoadGroupHierarchy" -> {
            if (params.optString(0) != login) throw NoSuchElementException("No such user")
            groupJson(root, deep = true)
        }
        "LoadGroup" -> groupJson(element(params.getLong(0), false), deep = false)
        "LoadPhotoSet" -> photoSetJson(element(params.getLong(0), true), withPhotos = params.optBoolean(2))
        "LoadGalleryFiles" -> {
            val set = element(params.getLong(0), true)
            JSONArray(set.photos.filter { it.raw }.drop(params.optInt(1)).take(params.optInt(2, 9999)).map { galleryFileJson(it) })
        }
        "CreateGroup" -> groupJson(add(params.getJSONObject(1).getString("Title"), element(params.getLong(0), false).id, false), deep = false)
        "CreatePhotoSet" -> photoSetJson(add(params.getJSONObject(2).getString("Title"), element(params.getLong(0), false).id, true), withPhotos = false)
        "UpdatePhoto" -> {
            val photo = photo(params.getString(0).toLong())
            val updater = params.getJSONObject(1)
            if (!updater.isNull("Title")) photo.title = updater.getString("Title")
            if (!updater.isNull("Caption")) photo.caption = updater.getString("Caption")
            photoJson(photo)
        }
        "DeletePhoto", "DeleteGalleryFile" -> {
            val photo = photo(params.getString(0).toLong())
            elements.values.forEach { it.photos.remove(photo) }
            null
        }
        else -> throw NoSuchElementException("No such method $method")
    }

    private fun element(id: Long, photoSet: Boolean): Element =
        elements[id]?.takeIf { it.isPhotoSet == photoSet } ?: throw NoSuchElementException("No such object $id")

    private fun photo(id: Long): Photo =
        elements.values.flatMap { it.photos }.firstOrNull { it.id == id } ?: throw NoSuchElementException("No such photo $id")

    private fun unsigned(bytes: ByteArray) = JSONArray(bytes.map { it.toInt() and 0xff })

    /** The app sends its byte arrays as numbers or as the numbers' text. */
    private fun bytes(array: JSONArray) = ByteArray(array.length()) { array.get(it).toString().toInt().toByte() }

    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes)

    private fun date(date: Date) = JSONObject().put("\$type", "DateTime")
        .put("Value", SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date))

    private fun access() = JSONObject().put("\$type", "AccessDescriptor").put("AccessType", "Private")

    private fun groupJson(group: Element, deep: Boolean): JSONObject {
        val children = elements.values.filter { it.parent == group.id }.sortedBy { it.id }
        return JSONObject().put("\$type", "Group").put("Id", group.id).put("Title", group.title)
            .put("CreatedOn", date(group.createdOn)).put("ModifiedOn", date(group.createdOn)).put("AccessDescriptor", access())
            .put("PhotoCount", children.sumOf { it.photos.size })
            .put("Elements", JSONArray(children.map {
                if (it.isPhotoSet) photoSetJson(it, withPhotos = false) else if (deep) groupJson(it, true) else groupJson(it, false).apply { remove("Elements") }
            }))
    }

    private fun photoSetJson(set: Element, withPhotos: Boolean): JSONObject {
        val upload = "https://$host/$login/p${set.id}"
        val json = JSONObject().put("\$type", "PhotoSet").put("Id", set.id).put("Title", set.title).put("Type", "Gallery")
            .put("CreatedOn", date(set.createdOn)).put("ModifiedOn", date(set.createdOn)).put("AccessDescriptor", access())
            .put("PhotoCount", set.photos.count { !it.raw })
            .put("UploadUrl", "$upload/upload2.ushx").put("VideoUploadUrl", "$upload/video.ushx").put("RawUploadUrl", "$upload/raw.ushx")
        set.photos.firstOrNull { !it.raw }?.let { json.put("TitlePhoto", photoJson(it)) }
        if (withPhotos) json.put("Photos", JSONArray(set.photos.filter { !it.raw }.map { photoJson(it) }))
        return json
    }

    private fun photoJson(photo: Photo) = JSONObject().put("\$type", "Photo").put("Id", photo.id)
        .put("FileName", photo.fileName).put("Title", photo.title ?: JSONObject.NULL).put("Caption", photo.caption ?: JSONObject.NULL)
        .put("Size", photo.data.size).put("MimeType", photo.mimeType).put("IsVideo", photo.mimeType.startsWith("video/"))
        .put("TakenOn", date(photo.uploadedOn)).put("UploadedOn", date(photo.uploadedOn)).put("AccessDescriptor", access())
        .put("UrlHost", "localhost:" + (images?.address?.port ?: 0)).put("UrlCore", "img/${photo.id}")
        .put("Sequence", "1").put("UrlToken", "t${photo.id}").put("OriginalUrl", "https://$host/img/${photo.id}/original")

    private fun galleryFileJson(photo: Photo) = JSONObject().put("\$type", "GalleryFile").put("Id", photo.id)
        .put("FileName", photo.fileName).put("Size", photo.data.size).put("OriginalUrl", "https://$host/img/${photo.id}/original")

    private fun upload(exchange: HttpExchange) {
        if (!authorized(exchange)) return send(exchange, 401, "Unauthorized".toByteArray(), "text/plain")
        val path = exchange.requestURI.path
        val set = element(path.substringAfter("/p").substringBefore('/').toLong(), true)
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.contains('=') }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val name = query["filename"] ?: return send(exchange, 400, "No file name".toByteArray(), "text/plain")
        calls.add("upload $name")
        val photo = Photo(ids.incrementAndGet(), name, exchange.requestBody.readBytes(),
            exchange.requestHeaders.getFirst("Content-Type") ?: mime(name), Date(), raw = path.endsWith("/raw.ushx"))
        set.photos.add(photo)
        send(exchange, 200, photo.id.toString().toByteArray(), "text/plain")
    }

    private fun original(exchange: HttpExchange) {
        val photo = photo(exchange.requestURI.path.removePrefix("/img/").substringBefore('/').substringBefore('-').toLong())
        send(exchange, 200, photo.data, photo.mimeType)
    }

    /** The photos' sized copies (UrlCore-N.jpg); the stand-in hands out the stored file. */
    private fun image(exchange: HttpExchange) {
        try {
            original(exchange)
        } catch (e: Exception) {
            send(exchange, 404, "not found".toByteArray(), "text/plain")
        }
    }

    private fun send(exchange: HttpExchange, status: Int, body: ByteArray, type: String) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) exchange.responseBody.use { it.write(body) }
        exchange.close()
    }
}
