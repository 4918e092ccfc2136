/*
 * Stand-in for the desktop companion program (a computer that receives from and sends to the app), which can't be
 * had here. It speaks the app's own HTTP protocol as services/PhotoSyncRESTClient sends it and
 * webserver/PhotoSyncWebServer answers it, with the JDK's HTTP server on a loopback port:
 * - receiving: GET alive (system, devicetype, servicename, mac), GET/PUT albumList (the folders it holds, each with
 *   title, path, uuid), PUT createCollection and GET createAlbum/createFolderWithMetadata (X-CollectionTitle, a new
 *   folder), PUT startTransfer (X-Session, X-PhotoSync-TargetalbumID), PUT <file> (the body, stored under
 *   X-PhotoSync-Filename into the session's target folder, or its own root; with [subfolders] (the program's option
 *   to keep the phone's subfolders) in the X-PhotoSync-TargetSubfolders path under it), PUT stopTransfer;
 * - sending: push() puts files into the app's web server as the companion does (startTransfer, one PUT per file,
 *   stopTransfer, with the x-photosync-* headers).
 * Folders are real directories under [root]; files() lists what it holds.
 */
package companion

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLDecoder
import java.util.Base64
import java.util.UUID

class CompanionServer(val root: File, val name: String, val system: String = "mac", val mac: String = "00:11:22:33:44:55",
                      val subfolders: Boolean = false) {

    private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val sessions = HashMap<String, File>()
    val port: Int get() = server.address.port

    init {
        root.mkdirs()
        server.createContext("/") { exchange -> handle(exchange) }
        server.start()
    }

    fun stop() = server.stop(0)

    /** The files it holds, as paths relative to its root. */
    fun files(): List<String> = root.walkTopDown().filter { it.isFile }.map { it.relativeTo(root).path }.sorted().toList()

    private fun b64(value: String?): String? = value?.let { String(Base64.getDecoder().decode(it.trim()), Charsets.UTF_8) }

    private fun folders(): List<File> = root.listFiles()?.filter { it.isDirectory }?.sortedBy { it.name } ?: emptyList()

    private fun folderJson(f: File) =
        "{\"title\":\"${f.name}\",\"path\":\"${f.relativeTo(root).path}\",\"uuid\":\"${f.name}\",\"type\":\"album\"}"

    private fun handle(exchange: HttpExchange) {
        val h = exchange.requestHeaders
        val body = exchange.requestBody.readBytes()
        val call = URLDecoder.decode(exchange.requestURI.rawPath.trimStart('/'), "UTF-8")
        val (status, answer) = when {
            call == "alive" ->
                200 to "{\"system\":\"$system\",\"devicetype\":\"computer\",\"servicename\":\"$name\",\"mac\":[\"$mac\"]}"
            call == "albumList" || call == "albumListPhotoKit" ->
                200 to folders().joinToString(",", "[", "]") { folderJson(it) }
            call == "createCollection" || call == "createAlbum" || call == "createFolderWithMetadata" -> {
                val title = b64(h.getFirst("X-CollectionTitle"))
                if (title.isNullOrBlank() || title.contains('/')) 400 to "{\"error\":\"no title\"}"
                else { File(root, title).mkdirs(); 200 to folderJson(File(root, title)) }
            }
            call == "startTransfer" -> {
                val id = h.getFirst("X-PhotoSync-TargetalbumID")
                val target = folders().firstOrNull { it.name == id } ?: root
                sessions[h.getFirst("X-Session") ?: ""] = target
                200 to "{\"message\":\"Action received\"}"
            }
            call == "stopTransfer" -> { sessions.remove(h.getFirst("X-Session") ?: ""); 200 to "{\"message\":\"Action received\"}" }
            exchange.requestMethod == "PUT" -> {
                val target = sessions[h.getFirst("X-Session") ?: ""]
                val fileName = b64(h.getFirst("X-PhotoSync-Filename"))?.substringAfterLast('/') ?: File(call).name
                // X-PhotoSync-TargetSubfolders: the subfolder path (the app's subfolder template) under the target
                val sub = b64(h.getFirst("X-PhotoSync-TargetSubfolders"))?.trim('/')
                if (target == null) 403 to "{\"error\":\"no transfer started\"}"
                else {
                    val dir = if (!subfolders || sub.isNullOrBlank()) target else File(target, sub).apply { mkdirs() }
                    // a file that can't be written (e.g. a folder of that name is in the way) is refused as the program does
                    try { File(dir, fileName).writeBytes(body); 200 to "{\"message\":\"Action received\"}" }
                    catch (e: java.io.IOException) { 500 to "{\"error\":\"cannot write $fileName\"}" }
                }
            }
            else -> 404 to "{\"error\":\"unknown call\"}"
        }
        val bytes = answer.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    /**
     * Pushes [files] to the app's web server at [baseUrl] into the album [albumName] ("new" album unless [albumId]
     * names one), as the companion's send does. Returns the HTTP status of each call in order.
     */
    fun push(baseUrl: String, files: List<File>, albumName: String, albumId: String = "new"): List<Int> {
        val session = UUID.randomUUID().toString()
        val enc = { s: String -> Base64.getEncoder().encodeToString(s.toByteArray(Charsets.UTF_8)) }
        val common = mapOf(
            "x-session" to session, "x-photosync-devicename" to enc(name), "x-photosync-filecount" to files.size.toString(),
            "x-photosync-targetalbumid" to albumId, "x-photosync-targetalbumname" to enc(albumName),
        )
        val codes = ArrayList<Int>()
        codes.add(put(baseUrl, "startTransfer", common, ByteArray(0)))
        for (f in files) {
            codes.add(put(baseUrl, f.name, common + mapOf("x-photosync-filename" to enc(f.name),
                "x-photosync-creationdate" to "${f.lastModified() / 1000}.00"), f.readBytes()))
        }
        codes.add(put(baseUrl, "stopTransfer", common, ByteArray(0)))
        return codes
    }

    private fun put(baseUrl: String, call: String, headers: Map<String, String>, body: ByteArray): Int {
        val conn = URL(baseUrl.trimEnd('/') + "/" + call).openConnection() as HttpURLConnection
        conn.requestMethod = "PUT"
        conn.doOutput = true
        for ((k, v) in headers) conn.setRequestProperty(k, v)
        conn.outputStream.use { it.write(body) }
        val code = conn.responseCode
        (if (code < 400) conn.inputStream else conn.errorStream)?.use { it.readBytes() }
        conn.disconnect()
        return code
    }
}
