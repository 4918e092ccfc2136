/*
 * Stand-in for the vendor hosts' side of the network (the host's part): one HTTPS listener on this machine's port 443,
 * where the test JVM's hosts file (src/test/resources/vendor-hosts) points the vendor host names that the app's code
 * names. Each stand-in in stubs/ routes its host names here; requests are handed on by their Host header. Its
 * certificate comes from the test CA that the build makes (system property vendor.tls.keystore).
 */
package host.vendorhosts

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object VendorHttps {
    private val routes = ConcurrentHashMap<String, HttpHandler>()
    private var server: HttpsServer? = null

    /** Hands the requests for [hosts] to [handler], starting the listener on first use. */
    @Synchronized
    fun route(handler: HttpHandler, vararg hosts: String) {
        hosts.forEach { routes[it.lowercase()] = handler }
        if (server == null) server = start()
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
        routes.clear()
    }

    private fun start(): HttpsServer {
        val password = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("vendor.tls.keystore")).use { keys.load(it, password) }
        val keyManagers = KeyManagerFactory.getInstance("SunX509").apply { init(keys, password) }.keyManagers
        val tls = SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
        val https = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 50)
        https.httpsConfigurator = HttpsConfigurator(tls)
        https.createContext("/") { exchange -> dispatch(exchange) }
        https.executor = Executors.newCachedThreadPool()
        https.start()
        return https
    }

    private fun dispatch(exchange: HttpExchange) {
        val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':').lowercase()
        val handler = routes[host]
        if (handler == null) {
            exchange.sendResponseHeaders(404, -1)
            exchange.close()
            return
        }
        handler.handle(exchange)
    }
}
