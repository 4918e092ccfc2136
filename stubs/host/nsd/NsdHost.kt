/*
 * Stand-in for the host's DNS-SD service (what NsdManager talks to on a device), which Robolectric does not have.
 * It keeps the services registered on this machine, by the app (its web server's announcements) or by the test and
 * local services (a companion stand-in), and answers discovery and resolve requests from them, as mDNS on one
 * network would: a discovery reports every registered service of its type, now and when one is registered later,
 * and reports it lost when it is unregistered; a resolve answers with the host, port and TXT attributes. Services
 * registered without a host are on this machine (loopback). Listeners are called on the main looper.
 * The hosted application resets it at start; a test's Robolectric shadow of NsdManager hands the app's calls here.
 */
package host.nsd

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Handler
import android.os.Looper
import java.net.InetAddress

object NsdHost {

    private val registrations = LinkedHashMap<Any, NsdServiceInfo>()
    private val discoveries = LinkedHashMap<NsdManager.DiscoveryListener, String>()
    private val main get() = Handler(Looper.getMainLooper())

    @Synchronized
    fun reset() {
        registrations.clear()
        discoveries.clear()
    }

    private fun type(t: String?) = (t ?: "").trim('.')

    /** The services registered now, of [type] (all with null). */
    @Synchronized
    fun services(type: String? = null): List<NsdServiceInfo> =
        registrations.values.filter { type == null || type(it.serviceType) == type(type) }

    /** Registers a service; [key] identifies it for unregister (the app's listener, or any object of a local service). */
    fun register(info: NsdServiceInfo, key: Any, listener: NsdManager.RegistrationListener? = null) {
        val found: List<NsdManager.DiscoveryListener>
        synchronized(this) {
            registrations[key] = info
            found = discoveries.filterValues { it == type(info.serviceType) }.keys.toList()
        }
        main.post { listener?.onServiceRegistered(info) }
        for (l in found) main.post { l.onServiceFound(announced(info)) }
    }

    fun unregister(key: Any, listener: NsdManager.RegistrationListener? = null) {
        val info: NsdServiceInfo
        val lost: List<NsdManager.DiscoveryListener>
        synchronized(this) {
            info = registrations.remove(key) ?: throw IllegalArgumentException("listener not registered")
            lost = discoveries.filterValues { it == type(info.serviceType) }.keys.toList()
        }
        main.post { listener?.onServiceUnregistered(info) }
        for (l in lost) main.post { l.onServiceLost(announced(info)) }
    }

    fun discover(serviceType: String, listener: NsdManager.DiscoveryListener) {
        val present: List<NsdServiceInfo>
        synchronized(this) {
            require(listener !in discoveries) { "listener already in use" }
            discoveries[listener] = type(serviceType)
            present = services(serviceType)
        }
        main.post { listener.onDiscoveryStarted(serviceType) }
        for (info in present) main.post { listener.onServiceFound(announced(info)) }
    }

    fun stopDiscovery(listener: NsdManager.DiscoveryListener) {
        val serviceType = synchronized(this) { discoveries.remove(listener) } ?: throw IllegalArgumentException("listener not registered")
        main.post { listener.onDiscoveryStopped(serviceType) }
    }

    fun resolve(info: NsdServiceInfo, listener: NsdManager.ResolveListener) {
        val match = synchronized(this) {
            registrations.values.firstOrNull { it.serviceName == info.serviceName && type(it.serviceType) == type(info.serviceType) }
        }
        if (match == null) {
            main.post { listener.onResolveFailed(info, NsdManager.FAILURE_INTERNAL_ERROR) }
            return
        }
        val resolved = announced(match)
        resolved.host = match.host ?: InetAddress.getLoopbackAddress()
        resolved.port = match.port
        for ((k, v) in match.attributes) resolved.setAttribute(k, v?.let { String(it, Charsets.UTF_8) })
        main.post { listener.onServiceResolved(resolved) }
    }

    /** A service as discovery reports it: name and type (with the trailing dot that mDNS gives). */
    private fun announced(info: NsdServiceInfo) = NsdServiceInfo().apply {
        serviceName = info.serviceName
        serviceType = type(info.serviceType) + "."
    }
}
