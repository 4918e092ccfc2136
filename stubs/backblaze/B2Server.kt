/*
 * Stand-in for Backblaze B2's native API v2 (https://api.backblazeb2.com/b2api/v2/...), served through
 * host.vendorhosts.VendorHttps. Only the calls that the app's BackblazeRESTClient makes: b2_authorize_account (Basic
 * key id:key, refused with 401 for any other key), b2_list_buckets, b2_create_bucket, b2_get_upload_url and the upload
 * to that URL, the large-file calls (b2_start_large_file, b2_get_upload_part_url and the part upload, whose body
 * ends with the part's SHA-1 in hex, b2_finish_large_file), b2_list_file_names (prefix and delimiter folders),
 * b2_download_file_by_id (with Range) and b2_delete_file_version. State is real and in memory: an upload is stored and listed back. The API and download URLs
 * it hands out are api.backblazeb2.com itself.
 */
package backblaze

import com.sun.net.httpserver.HttpExchange
import host.vendorhosts.VendorHttps
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class B2Server(val keyId: String, val key: String) {
    class StoredFile(val id: String, val bucketId: String, val name: String, val type: String, val data: ByteArray, val time: Long)

    val accountId = "acc-" + keyId
    private val token = "tok-" + UUID.randomUUID()
    private val uploadToken = "up-" + UUID.randomUUID()
    /** Bucket id to name. */
    val buckets = ConcurrentHashMap<String, String>()
    /** File id to file. */
    val files = ConcurrentHashMap<String, StoredFile>()
    /** Large files started and not finished: file id to (bucket id, name, type) and their parts by number. */
    private val started = ConcurrentHashMap<String, Triple<String, String, String>>()
    private val parts = ConcurrentHashMap<String, java.util.TreeMap<Int, ByteArray>>()
    /** Names of the files that were put together from parts, with their part counts. */
    val largeFiles = ConcurrentHashMap<String, Int>()
    val host = "https://api.backblazeb2.com"

    fun start() = VendorHttps.route({ exchange -> handle(exchange) }, "api.backblazeb2.com")

    fun filesIn(bucketName: String): List<StoredFile> =
        files.values.filter { buckets[it.bucketId] == bucketName }.sortedBy { it.name }

    private fun handle(exchange: HttpExchange) {
        try {
            val path = exchange.requestURI.path
            val function = path.substringAfterLast('/')
            val auth = exchange.requestHeaders.getFirst("Authorization").orEmpty()
            when {
                function == "b2_authorize_account" -> authorize(exchange, auth)
                path.startsWith("/b2api/v2/upload/") ->
                    if (auth != uploadToken) error(exchange, 401, "bad_auth_token") else upload(exchange, function)
                path.startsWith("/b2api/v2/upload_part/") ->
                    if (auth != uploadToken) error(exchange, 401, "bad_auth_token") else uploadPart(exchange, function)
                auth != token -> error(exchange, 401, "bad_auth_token")
                function == "b2_download_file_by_id" -> download(exchange)
                else -> answer(exchange, call(function, JSONObject(String(exchange.requestBody.readBytes()).ifEmpty { "{}" })))
            }
        } catch (e: Exception) {
            error(exchange, 400, "bad_request", e.toString())
        }
    }

    private fun authorize(exchange: HttpExchange, auth: String) {
        if (auth != "Basic " + Base64.getEncoder().encodeToString("$keyId:$key".toByteArray()))
            return error(exchange, 401, "unauthorized", "The application key is not valid")
        answer(exchange, JSONObject().put("accountId", accountId).put("authorizationToken", token)
            .put("apiUrl", host).put("downloadUrl", host).put("recommendedPartSize", 100_000_000L)
            .put("absoluteMinimumPartSize", 5_000_000L)
            .put("allowed", JSONObject().put("capabilities", JSONArray(listOf("listBuckets", "writeFiles", "readFiles", "deleteFiles")))))
    }

    private fun bucketJson(id: String) = JSONObject().put("accountId", accountId).put("bucketId", id)
        .put("bucketName", buckets[id]).put("bucketType", "allPrivate").put("revision", 1)

    /**
     * contentSha1 is always the SHA-1 of the stored bytes here, even for a file finished from
     * parts, for which B2 reports "none".
     */
    private fun fileJson(f: StoredFile, action: String = "upload") = JSONObject().put("accountId", accountId)
        .put("action", action).put("bucketId", f.bucketId).put("contentLength", f.data.size).put("contentSha1", sha1(f.data))
        .put("contentType", f.type).put("fileId", f.id).put("fileName", f.name).put("uploadTimestamp", f.time)
        .put("fileInfo", JSONObject())

    private fun call(function: String, body: JSONObject): JSONObject = when (function) {
        "b2_list_buckets" -> JSONObject().put("buckets", JSONArray(buckets.keys.filter {
            (!body.has("bucketId") || body.optString("bucketId") == it) && (!body.has("bucketName") || body.optString("bucketName") == buckets[it])
        }.sortedBy { buckets[it] }.map { bucketJson(it) }))
        "b2_create_bucket" -> {
            // Bucket names are not checked for uniqueness and bucketType is ignored, so creating a
            // bucket with a name already taken succeeds here, where B2 refuses it.
            val id = "b-" + UUID.randomUUID().toString().take(8)
            buckets[id] = body.getString("bucketName")
            bucketJson(id)
        }
        "b2_get_upload_url" -> JSONObject().put("bucketId", body.getString("bucketId"))
            .put("uploadUrl", "$host/b2api/v2/upload/" + body.getString("bucketId")).put("authorizationToken", uploadToken)
        "b2_list_file_names" -> {
            val prefix = body.optString("prefix", "")
            val delimiter = body.optString("delimiter", "")
            val out = JSONArray()
            val folders = LinkedHashSet<String>()
            files.values.filter { it.bucketId == body.getString("bucketId") && it.name.startsWith(prefix) }.sortedBy { it.name }.forEach {
                val rest = it.name.removePrefix(prefix)
                if (delimiter.isNotEmpty() && rest.contains(delimiter)) folders.add(prefix + rest.substringBefore(delimiter) + delimiter)
                else out.put(fileJson(it))
            }
            // Folder entries are appended after all files here, while B2 returns files and folders
            // together in name order.
            folders.forEach { out.put(JSONObject().put("action", "folder").put("fileName", it).put("contentLength", 0).put("fileId", JSONObject.NULL)) }
            // All matches come back in one answer with no next name, whereas B2 pages the listing
            // by maxFileCount (100 by default) and gives the name to continue from.
            JSONObject().put("files", out).put("nextFileName", JSONObject.NULL)
        }
        "b2_start_large_file" -> {
            val id = "f-" + UUID.randomUUID()
            started[id] = Triple(body.getString("bucketId"), body.getString("fileName"), body.optString("contentType", "b2/x-auto"))
            parts[id] = java.util.TreeMap()
            JSONObject().put("accountId", accountId).put("action", "start").put("bucketId", started[id]!!.first)
                .put("fileId", id).put("fileName", started[id]!!.second).put("contentType", started[id]!!.third)
                .put("fileInfo", JSONObject()).put("uploadTimestamp", System.currentTimeMillis())
        }
        "b2_get_upload_part_url" -> {
            val id = body.getString("fileId")
            if (!started.containsKey(id)) throw IllegalArgumentException("no such large file")
            JSONObject().put("fileId", id).put("uploadUrl", "$host/b2api/v2/upload_part/$id").put("authorizationToken", uploadToken)
        }
        "b2_finish_large_file" -> {
            val id = body.getString("fileId")
            val (bucketId, name, type) = started.remove(id) ?: throw IllegalArgumentException("no such large file")
            val stored = parts.remove(id)!!
            val shas = body.getJSONArray("partSha1Array").let { a -> (0 until a.length()).map { a.getString(it) } }
            // Only part numbering and SHA-1s are checked here; B2 also refuses parts other than
            // the last that are smaller than absoluteMinimumPartSize.
            if (stored.keys.toList() != (1..stored.size).toList() || shas != stored.values.map { sha1(it) })
                throw IllegalArgumentException("partSha1Array does not match the parts")
            val data = java.io.ByteArrayOutputStream().apply { stored.values.forEach { write(it) } }.toByteArray()
            files.values.removeIf { it.bucketId == bucketId && it.name == name }
            val f = StoredFile(id, bucketId, name, type, data, System.currentTimeMillis())
            files[id] = f
            largeFiles[name] = stored.size
            fileJson(f)
        }
        "b2_delete_file_version" -> {
            // as B2 does, the version is found by its id and its name must match
            val f = files[body.getString("fileId")]?.takeIf { it.name == body.getString("fileName") }
                ?: throw IllegalArgumentException("File not present: " + body.optString("fileName"))
            files.remove(f.id)
            JSONObject().put("fileId", f.id).put("fileName", f.name)
        }
        else -> throw IllegalArgumentException("unsupported $function")
    }

    private fun upload(exchange: HttpExchange, bucketId: String) {
        val data = exchange.requestBody.readBytes()
        val name = URLDecoder.decode(exchange.requestHeaders.getFirst("X-Bz-File-Name"), "UTF-8")
        val sha = exchange.requestHeaders.getFirst("X-Bz-Content-Sha1")
        // A missing X-Bz-Content-Sha1 header is accepted here, though B2 requires it on every
        // upload.
        if (sha != null && sha != "do_not_verify" && sha != sha1(data)) return error(exchange, 400, "bad_request", "Sha1 did not match data received")
        // Earlier files of the same name are dropped, so only the newest is kept and listed,
        // whereas B2 keeps every uploaded version of a name.
        files.values.removeIf { it.bucketId == bucketId && it.name == name }
        val f = StoredFile("f-" + UUID.randomUUID(), bucketId, name, exchange.requestHeaders.getFirst("Content-Type") ?: "b2/x-auto", data, System.currentTimeMillis())
        files[f.id] = f
        answer(exchange, fileJson(f))
    }

    private fun uploadPart(exchange: HttpExchange, fileId: String) {
        var data = exchange.requestBody.readBytes()
        val number = exchange.requestHeaders.getFirst("X-Bz-Part-Number").toInt()
        var sha = exchange.requestHeaders.getFirst("X-Bz-Content-Sha1")
        if (sha == "hex_digits_at_end") {
            sha = String(data.copyOfRange(data.size - 40, data.size))
            data = data.copyOfRange(0, data.size - 40)
        }
        if (sha != sha1(data)) return error(exchange, 400, "bad_request", "Sha1 did not match data received")
        val stored = parts[fileId] ?: return error(exchange, 400, "bad_request", "no such large file")
        stored[number] = data
        answer(exchange, JSONObject().put("fileId", fileId).put("partNumber", number).put("contentLength", data.size)
            .put("contentSha1", sha).put("uploadTimestamp", System.currentTimeMillis()))
    }

    private fun download(exchange: HttpExchange) {
        val id = exchange.requestURI.query.orEmpty().split('&').firstOrNull { it.startsWith("fileId=") }?.substringAfter('=')
        val f = id?.let { files[URLDecoder.decode(it, "UTF-8")] } ?: return error(exchange, 404, "not_found")
        var data = f.data
        var code = 200
        exchange.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.split('-')?.let { r ->
            val from = r[0].toInt().coerceAtMost(data.size)
            val to = (r.getOrNull(1)?.toIntOrNull() ?: (data.size - 1)).coerceAtMost(data.size - 1)
            data = data.copyOfRange(from, maxOf(from, to + 1))
            code = 206
        }
        exchange.responseHeaders.add("Content-Type", f.type)
        exchange.responseHeaders.add("X-Bz-File-Id", f.id)
        exchange.responseHeaders.add("X-Bz-File-Name", f.name)
        exchange.responseHeaders.add("X-Bz-Content-Sha1", sha1(f.data))
        exchange.sendResponseHeaders(code, if (data.isEmpty()) -1 else data.size.toLong())
        exchange.responseBody.use { it.write(data) }
    }

    private fun sha1(b: ByteArray) = MessageDigest.getInstance("SHA-1").digest(b).joinToString("") { "%02x".format(it) }

    private fun answer(exchange: HttpExchange, json: JSONObject) {
        val body = json.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    private fun error(exchange: HttpExchange, status: Int, code: String, message: String = code) {
        val body = JSONObject().put("status", status).put("code", code).put("message", message).toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
}
