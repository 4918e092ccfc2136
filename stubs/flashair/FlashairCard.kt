/*
 * Stand-in for a Toshiba FlashAir Wi-Fi SD card: the card's web server over a folder on this machine, with only
 * what the app's FlashairRESTClient calls. GET /command.cgi?op=100&DIR=<folder> lists a folder in the card's format
 * (a "WLANSD_FILELIST" line, then "<folder>,<name>,<size>,<attributes>,<FAT date>,<FAT time>" a file; attribute
 * 0x10 marks a folder), and GET /<path> returns a file. The app reaches it as flashair.local. on its configured port.
 */
package flashair

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Calendar

class FlashairCard(val root: File, private val port: Int) {
    private var server: HttpServer? = null

    fun start(): FlashairCard {
        root.mkdirs()
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/") { exchange -> exchange.use { handle(it) } }
            start()
        }
        return this
    }

    fun stop() {
        server?.stop(0)
    }

    private fun query(exchange: HttpExchange): Map<String, String> =
        (exchange.requestURI.rawQuery ?: "").split('&').filter { it.contains('=') }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        if (path == "/command.cgi") {
            val params = query(exchange)
            if (params["op"] != "100") return send(exchange, 400, "unknown op".toByteArray())
            val dir = params["DIR"] ?: "/"
            val folder = File(root, dir.trim('/'))
            if (!folder.isDirectory) return send(exchange, 404, "no such folder".toByteArray())
            val listed = if (dir == "/") "" else "/" + dir.trim('/')
            val lines = mutableListOf("WLANSD_FILELIST")
            folder.listFiles()?.sortedBy { it.name }?.forEach { file ->
                val time = Calendar.getInstance().apply { timeInMillis = file.lastModified() }
                val fatDate = ((time.get(Calendar.YEAR) - 1980) shl 9) or ((time.get(Calendar.MONTH) + 1) shl 5) or time.get(Calendar.DAY_OF_MONTH)
                val fatTime = (time.get(Calendar.HOUR_OF_DAY) shl 11) or (time.get(Calendar.MINUTE) shl 5) or (time.get(Calendar.SECOND) / 2)
                val attributes = if (file.isDirectory) 0x10 else 0x20
                lines.add("$listed,${file.name},${if (file.isDirectory) 0 else file.length()},$attributes,$fatDate,$fatTime")
            }
            send(exchange, 200, (lines.joinToString("\r\n") + "\r\n").toByteArray())
        } else {
            val file = File(root, URLDecoder.decode(path, "UTF-8").trim('/'))
            if (!file.isFile) return send(exchange, 404, "no such file".toByteArray())
            send(exchange, 200, file.readBytes())
        }
    }

    private fun send(exchange: HttpExchange, status: Int, body: ByteArray) {
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.write(body)
    }
}
