/*
 * Stand-in for a Transcend Wi-Fi SD card over a folder on this machine, with only what the app's TranscendRESTClient
 * calls. Discovery: the app opens a UDP socket on port 55777, broadcasts "Where are you?" from it and reads the
 * card's "ip=<address>" answer on it. On loopback the question cannot reach a second socket on the port that the
 * app's own socket holds, so the card answers each discovery socket that the app opens (it watches the port in
 * /proc/net/udp) with its address, as a card answers the question. Its web server (port 80 on the card's address):
 * POST /cgi-bin/tslist?/mnt/sd<folder> lists a folder ("FileName<n>=<name>&FileType<n>=Directory|File&FileSize<n>="
 * a line), GET /cgi-bin/wifi_download?fn=<name>&fd=/www/sd<folder> returns a file.
 */
package transcend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

class TranscendCard(val root: File, private val address: String = "127.0.0.1", private val httpPort: Int = 80) {
    companion object {
        const val DISCOVERY_PORT = 55777
    }

    private var server: HttpServer? = null
    private var responder: Thread? = null
    @Volatile private var running = false
    /** How many discovery sockets of the app the card has answered. */
    @Volatile var answered = 0

    fun start(): TranscendCard {
        root.mkdirs()
        server = HttpServer.create(InetSocketAddress(address, httpPort), 0).apply {
            createContext("/") { exchange -> exchange.use { handle(it) } }
            start()
        }
        running = true
        responder = Thread { answerDiscovery() }.apply { isDaemon = true; start() }
        return this
    }

    fun stop() {
        running = false
        responder?.join(1_000)
        server?.stop(0)
    }

    /** Whether a socket is bound to the discovery port on this machine (the app's discovery socket). */
    private fun discoveryOpen(): Boolean {
        val port = ":%04X ".format(DISCOVERY_PORT)
        return listOf("/proc/net/udp", "/proc/net/udp6").any { table ->
            File(table).takeIf { it.exists() }?.readLines()?.drop(1)?.any { line ->
                line.trim().split(Regex("\\s+")).getOrNull(1)?.let { "$it ".endsWith(port) } == true
            } == true
        }
    }

    private fun answerDiscovery() {
        DatagramSocket(0, InetAddress.getByName(address)).use { socket ->
            var open = false
            while (running) {
                val now = discoveryOpen()
                if (now && !open) {
                    // a new discovery socket of the app: answer it (twice, as a card repeats its answer)
                    Thread.sleep(20)
                    val answer = "ip=$address\nmac=00:00:00:00:00:00\nver=1.0\n".toByteArray()
                    repeat(2) {
                        socket.send(DatagramPacket(answer, answer.size, InetAddress.getByName("127.0.0.1"), DISCOVERY_PORT))
                        Thread.sleep(30)
                    }
                    answered++
                }
                open = now
                Thread.sleep(5)
            }
        }
    }

    private fun query(exchange: HttpExchange) = exchange.requestURI.rawQuery ?: ""

    private fun handle(exchange: HttpExchange) {
        when (exchange.requestURI.path) {
            "/cgi-bin/tslist" -> {
                val dir = URLDecoder.decode(query(exchange), "UTF-8").removePrefix("/mnt/sd")
                val folder = File(root, dir.trim('/'))
                if (!folder.isDirectory) return send(exchange, 404, "no such folder".toByteArray())
                // a line a file, its keys numbered 0 as the card's list has them
                val lines = folder.listFiles()!!.sortedBy { it.name }.map { file ->
                    "FileName0=${file.name}&FileType0=${if (file.isDirectory) "Directory" else "File"}&FileSize0=${file.length()}&"
                }
                send(exchange, 200, lines.joinToString("\n").toByteArray())
            }
            "/cgi-bin/wifi_download" -> {
                val params = query(exchange).split('&').filter { it.contains('=') }
                    .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
                val folder = (params["fd"] ?: "").removePrefix("/www/sd")
                val file = File(File(root, folder.trim('/')), params["fn"] ?: "")
                if (!file.isFile) return send(exchange, 404, "no such file".toByteArray())
                send(exchange, 200, file.readBytes())
            }
            else -> send(exchange, 404, "unknown".toByteArray())
        }
    }

    private fun send(exchange: HttpExchange, status: Int, body: ByteArray) {
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.write(body)
    }
}
