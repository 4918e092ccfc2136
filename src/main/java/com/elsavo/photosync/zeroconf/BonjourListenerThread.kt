/*
 * Discovers network services of one DNS-SD type through the platform NsdManager, resolves each
 * one, filters it by the owning service's title and its advertised "system" value, and keeps the
 * accepted ones in a map that observers read through services(). start() runs run(), which posts
 * listener registration and the optional manual-device probe to the main looper and then polls the
 * volatile stop flag once a second. Either stopGracefully() or the end of that loop tears down
 * discovery and drops every observer. Found services go from the discovery listener into
 * startResolveService, whose callback builds a TXTRecord and passes a ServiceRecord to
 * addToServices, which writes the cache and notifies observers. A resolve refused while another is
 * active waits in pendingResolves, and each finished resolve starts the next queued one.
 */
package com.elsavo.photosync.zeroconf

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Handler
import android.os.Looper
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.data.ManualDevice
import com.elsavo.photosync.data.PhotoSyncService
import com.elsavo.photosync.services.PhotoSyncRESTClient
import com.elsavo.photosync.services.PhotoSyncRESTClientIsAliveListener
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.PhotoSyncPrefs
import java.util.ConcurrentModificationException
import java.util.Locale
import java.util.Observer
import java.util.concurrent.ConcurrentHashMap
import org.apache.log4j.Logger

/**
 * The service's title selects the filter: "computer" accepts only the two computer system values,
 * "ios" accepts the mobile system values, and any other title adds nothing through the system
 * checks. A null service makes both resolve callbacks return early and makes addManualDevice do
 * nothing. type is the DNS-SD type passed to discoverServices. Debug samples are added only when
 * supportsDebugmode is true and the debug preference is 1, and in that case service must not be
 * null.
 */
class BonjourListenerThread(
    // Constructor
    private val service: PhotoSyncService?,
    type: String?,
    supportsDebugmode: Boolean,
    supportsManualDevices: Boolean
) : Thread(), ServiceRecordResolveListener {
    companion object {
        /**
         * Logger name used when addToServices fails to store or announce a record.
         */
        val TAG = "BonjourListenerThread"
    }

    // The type of service that is being listened for
    private var serviceType: String?

    private val _supportsManualDevices: Boolean
    private var _supportsDebugMode = false

    // Observers notified when the list of services changes
    private val observers = ArrayList<Observer>()

    // The cache of services that have been found so far
    private val services = ConcurrentHashMap<String, ServiceRecord>()
    /**
     * Adds o only once. Observers are notified with update(null, null), which carries no data, so
     * an observer must call services() to read the current list. In debug mode 1, every registered
     * observer, including the new one, is updated at once while the observers lock is held.
     */
    fun addObserver(o: Observer) {
        synchronized(observers) {
            if (!observers.contains(o)) {
                observers.add(o)
                if (PhotoSyncPrefs.debugMode == 1) {
                    for (i in observers.indices) {
                        observers[i].update(null, null)
                    }
                }
            }
        }
    }

    /**
     * Called from stopThread, so after a stop no observer receives further updates.
     */
    fun removeAllObservers() {
        synchronized(observers) {
            observers.clear()
        }
    }

    fun removeObserver(o: Observer) {
        synchronized(observers) {
            if (observers.contains(o)) {
                observers.remove(o)
            }
        }
    }

    // Services whose resolve was rejected because another resolve was still active
    private val pendingResolves = ArrayList<NsdServiceInfo>()

    /**
     * Takes the oldest queued NsdServiceInfo under the lock and starts its resolve after releasing
     * the lock, so the lock is not held while calling into NsdManager. An empty queue does
     * nothing. It is called after every resolve result other than FAILURE_ALREADY_ACTIVE, so the
     * queue drains one entry per finished resolve.
     */
    private fun resolveNextPending() {
        val next = synchronized(pendingResolves) {
            if (pendingResolves.isEmpty()) null else pendingResolves.removeAt(0)
        }
        if (next != null) {
            startResolveService(next)
        }
    }

    /**
     * The registered discovery listener, or null when no discovery is running. NsdManager
     * identifies a discovery by this object, so stopServiceDiscovery must receive the same
     * instance that was passed to discoverServices.
     */
    private var bonjourListener: NsdManager.DiscoveryListener? = null
    /**
     * Manual devices keyed by devicename concatenated with system. Each testManualDevices call
     * rebuilds it, and the isAlive callbacks look devices up here.
     */
    private var manualDevices: HashMap<String, ManualDevice>? = null

    // Flag for whether or not the search should be stopped
    @Volatile
    private var stop = false

    /**
     * Call this to halt the service
     */
    fun stopGracefully() {
        // Tears down discovery and observers immediately instead of waiting up to a second for the
        // run loop to see the flag. The loop's own later stopThread call then does nothing more,
        // because removeListeners skips a null listener and clearing an empty list changes
        // nothing.
        stopThread()
        // Ends the polling loop in run() and makes a main-looper post that has not run yet skip
        // registration.
        stop = true
    }

    /**
     * Returns a new list copied from the map's values, so callers can iterate it while discovery
     * keeps adding or removing entries.
     */
    fun services() : ArrayList<ServiceRecord> {
        return ArrayList(services.values)
    }

    private fun testManualDevices() {
        manualDevices = HashMap()
        val mdevices = AppPreferences.manualDevices
        for (i in mdevices.indices) {
            val device = mdevices[i]
            manualDevices!![device.devicename + device.system] = device
            PhotoSyncRESTClient.isAlive(object : PhotoSyncRESTClientIsAliveListener {
                override fun onSuccess(
                    devicename: String,
                    macs: ArrayList<String>,
                    service: String,
                    devicetype: String,
                    isPhotoKit: Boolean
                ) {
                    val d = manualDevices!![devicename + service]
                    if (d != null) {
                        addManualDevice(d)
                    }
                }

                // An unreachable manual device is not added, and no retry is scheduled.
                override fun onFailure(error: String) {}
            }, String.format("http://%1\$s:%2\$s/", device.address, device.port))
        }
    }

    /**
     * Applies the title-based system filter, comparing lowercase with Locale.ROOT so the result
     * does not depend on the device locale. It then stores a record with system, devicetype,
     * address and port. Unlike resolved services, the record type is serviceType with no appended
     * ".", so its cache key differs, but the name check in addToServices still blocks a second
     * entry with the same name.
     */
    fun addManualDevice(device: ManualDevice) {
        if (service != null) {
            if (service.title.lowercase(Locale.ROOT) == "computer") {
                if (device.system.lowercase(Locale.ROOT) != "mac" &&
                    device.system.lowercase(Locale.ROOT) != "win") {
                    return
                }
            } else {
                if (service.title.lowercase(Locale.ROOT) == "ios") {
                    if (device.system.lowercase(Locale.ROOT).startsWith("android") ||
                        device.system.lowercase(Locale.ROOT) == "iphone" ||
                        device.system.lowercase(Locale.ROOT).startsWith("ipod") ||
                        device.system.lowercase(Locale.ROOT) == "ipad" ||
                        device.system.lowercase(Locale.ROOT) == "iphone simulator" ||
                        device.system.lowercase(Locale.ROOT) == "ipad simulator"
                    ) {
                        // ok
                    } else {
                        return
                    }
                } else {
                    // A title other than the two handled ones accepts no manual device.
                    return
                }
            }
            val txtrecord = TXTRecord()
            txtrecord.set("system", device.system)
            txtrecord.set("devicetype", device.devicetype)
            txtrecord.set("address", device.address)
            txtrecord.set("port", device.port.toString())
            addToServices(
                ServiceRecord(
                    serviceType,
                    device.devicename,
                    device.port,
                    txtrecord
                )
            )
        }
    }

    /**
     * Skips the record when any cached record has exactly the same name (case-sensitive), whatever
     * its type. Otherwise it stores the record under name + "." + type and notifies a copy of the
     * observer list. For example, name "A" with type "T." is stored under "A.T.", and a later
     * record named "A" of any type is ignored. Synchronizing on the map makes the check and the
     * insert one step for all callers of this method.
     */
    private fun addToServices(sr: ServiceRecord) {

        // Add the service to the cache unless it is already
        // there
        synchronized(services) {
            var needsUpdate = true
            services.forEach { (_, value: ServiceRecord) ->
                if (value.name.equals(
                        sr.name,
                        ignoreCase = false
                    )
                ) {
                    needsUpdate = false
                }
            }

            if (needsUpdate) {
                try {
                    services[sr.name + "." + sr.type] = sr
                    // Observers are copied under their lock and updated outside it, so an observer
                    // can add or remove observers from update() without changing the list being
                    // iterated.
                    for (observer in synchronized(observers) { ArrayList(observers) }) {
                        observer.update(null, null)
                    }
                } catch (npe: NullPointerException) {
                    val logger = Logger.getLogger(TAG)
                    logger.error(PhotoSyncApp.logInfo + "Error adding Bonjour service record $sr (null pointer exception)")
                } catch (e: ConcurrentModificationException) {
                    val logger = Logger.getLogger(TAG)
                    logger.error(
                        PhotoSyncApp.logInfo +
                                "Error adding Bonjour service record $sr (concurrent modification exception)"
                    )
                }
            }
        }
    }

    /**
     * Runs after the property initializers above, so services and observers already exist when
     * sample records are added.
     */
    init {
        this.serviceType = type

        this._supportsManualDevices = supportsManualDevices

        // Debug mode fills the cache with fixed sample records for the "ios" or "computer" title
        // before any discovery runs. service!! throws if no service was given in this case. No
        // observer can be registered yet, so the samples reach observers only through services()
        // or the debug update in addObserver.
        if (supportsDebugmode && PhotoSyncPrefs.debugMode == 1) {
            if (service!!.title.lowercase(Locale.ROOT) == "ios") {
                var txtrecord = TXTRecord()
                txtrecord.set("system", "ios")
                txtrecord.set("devicetype", "phone")
                txtrecord.set("address", "192.168.100.1")
                txtrecord.set("port", "8080")
                addToServices(
                    ServiceRecord(
                        serviceType,
                        "Nora's iPhone 13",
                        8080,
                        txtrecord
                    )
                )
                txtrecord = TXTRecord()
                txtrecord.set("system", "android")
                txtrecord.set("devicetype", "tablet")
                txtrecord.set("address", "192.168.100.1")
                txtrecord.set("port", "8080")
                addToServices(
                    ServiceRecord(
                        serviceType,
                        "My GALAXY Tab",
                        8080,
                        txtrecord
                    )
                )
                txtrecord = TXTRecord()
                txtrecord.set("system", "android")
                txtrecord.set("devicetype", "phone")
                txtrecord.set("address", "192.168.100.1")
                txtrecord.set("port", "8080")
                addToServices(
                    ServiceRecord(
                        serviceType,
                        "Tom's Galaxy S22 Ultra",
                        8080,
                        txtrecord
                    )
                )
                txtrecord = TXTRecord()
                txtrecord.set("system", "ios")
                txtrecord.set("devicetype", "tablet")
                txtrecord.set("address", "192.168.100.1")
                txtrecord.set("port", "8080")
                addToServices(
                    ServiceRecord(
                        serviceType,
                        "Tom's iPad",
                        8080,
                        txtrecord
                    )
                )
            } else if (service!!.title.lowercase(Locale.ROOT) == "computer") {
                // Computer samples, one for each of the two accepted computer system values.
                var txtrecord = TXTRecord()
                txtrecord.set("system", "win")
                txtrecord.set("devicetype", "computer")
                txtrecord.set("address", "192.168.100.1")
                txtrecord.set("port", "8080")
                addToServices(
                    ServiceRecord(
                        serviceType,
                        "Nora's Laptop",
                        8080,
                        txtrecord
                    )
                )
                txtrecord = TXTRecord()
                txtrecord.set("system", "mac")
                txtrecord.set("devicetype", "computer")
                txtrecord.set("address", "192.168.100.1")
                txtrecord.set("port", "8080")
                addToServices(
                    ServiceRecord(
                        serviceType,
                        "Tom's iMac",
                        8080,
                        txtrecord
                    )
                )
            }
        }
    }

    /**
     * Registration runs on the main looper while this thread only waits. The stop check inside the
     * post covers a stop requested before the main looper runs it.
     */
    override fun run() {
        Handler(Looper.getMainLooper()).post {
            if (stop) return@post
            // Register the discovery listener from the main thread
            addServiceListener()
            // Manual devices are probed after discovery starts, on the main looper, and only when
            // the constructor enabled them.
            if (_supportsManualDevices) {
                // Test manual added devices
                testManualDevices()
            }
        }

        // Keep the thread alive until it is told to stop
        while (!stop) {
            // Polls the flag once per second, so a stop set only through the flag can take about a
            // second to reach stopThread. An interrupt is printed and the loop continues, so an
            // interrupt alone does not end the thread.
            try {
                sleep(1000)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }
        stopThread()
    }

    /**
     * If PhotoSyncApp.nsdManager is null, nothing is resolved and this call does not advance the
     * pending queue.
     */
    private fun startResolveService(nsdServiceInfo: NsdServiceInfo) {
        val nsdManager = PhotoSyncApp.nsdManager
        nsdManager?.resolveService(
            nsdServiceInfo,
            object : NsdManager.ResolveListener {
                override fun onResolveFailed(
                    serviceInfo: NsdServiceInfo,
                    errorCode: Int
                ) {
                    // A resolve rejected while another is active is queued and retried later
                    if (errorCode == NsdManager.FAILURE_ALREADY_ACTIVE) {
                        // NsdManager refuses a resolve with FAILURE_ALREADY_ACTIVE while another
                        // is running. The queued entry is retried when a running resolve finishes
                        // and calls resolveNextPending.
                        synchronized(pendingResolves) {
                            pendingResolves.add(serviceInfo)
                        }
                    } else {
                        // Any other failure drops this service and moves on to the next queued
                        // one, so one failing service does not stall the queue.
                        resolveNextPending()
                    }
                }

                // Starts the next queued resolve first, so the queue keeps moving even when this
                // service is filtered out or later code throws.
                override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                    resolveNextPending()
                    if (service == null) return
                    // Only services that advertise a "system" TXT attribute go through the system
                    // filter. TXT values arrive as raw bytes and are decoded as UTF-8.
                    if (serviceInfo.attributes.containsKey("system")) {
                        var name: String? = null
                        if (serviceInfo.attributes.containsKey("hostname")) {
                            val hostname = serviceInfo.attributes["hostname"]
                            if (hostname != null) {
                                name = String(
                                    hostname,
                                    (Charsets.UTF_8)
                                )
                            }
                        }
                        val system = serviceInfo.attributes["system"]
                        if (system != null) {
                            val systemString = String(
                                system,
                                (Charsets.UTF_8)
                            )

                            // Only accept systems that match the kind of service
                            if (service.title.lowercase(Locale.ROOT) == "computer") {
                                // Computer filter: a case-insensitive match on the two computer
                                // values. The system is stored lowercased, so readers see one
                                // spelling.
                                if (systemString.lowercase(Locale.ROOT) == "mac" ||
                                    systemString.lowercase(Locale.ROOT) == "win"
                                ) {
                                    val txtrecord = TXTRecord()
                                    txtrecord.set("system", systemString.lowercase(Locale.ROOT))
                                    txtrecord.set(
                                        "address",
                                        serviceInfo.host.hostAddress
                                    )
                                    txtrecord.set(
                                        "port",
                                        serviceInfo.port.toString()
                                    )
                                    // Resolved records get serviceType + "." as their type, so
                                    // their cache key ends with that extra dot.
                                    addToServices(
                                        ServiceRecord(
                                            serviceType + ".",
                                            serviceInfo.serviceName,
                                            serviceInfo.port,
                                            txtrecord
                                        )
                                    )
                                }
                            } else {
                                if (service.title.lowercase(Locale.ROOT) == "ios") {
                                    if (systemString.lowercase(Locale.ROOT).startsWith("android") ||
                                        systemString.lowercase(Locale.ROOT) == "iphone" ||
                                        systemString.lowercase(Locale.ROOT).startsWith("ipod") ||
                                        systemString.lowercase(Locale.ROOT) == "ipad" ||
                                        systemString.lowercase(Locale.ROOT) == "iphone simulator" ||
                                        systemString.lowercase(Locale.ROOT) == "ipad simulator"
                                    ) {
                                        // Compares the found service name with the name this app
                                        // registered for that service type, falling back to the
                                        // device name preference when none is recorded. This keeps
                                        // the device from listing its own advertisement.
                                        var registeredName = PhotoSyncApp.registeredNames[serviceInfo.serviceType]
                                        if (registeredName == null) {
                                            registeredName = PhotoSyncPrefs.deviceName
                                        }
                                        if (serviceInfo.serviceName != registeredName) {
                                            val txtrecord = TXTRecord()
                                            txtrecord.set("system", systemString.lowercase(Locale.ROOT))
                                            // A missing devicetype becomes "unknown", and the
                                            // optional photokit, os and platform attributes are
                                            // copied only when present.
                                            if (serviceInfo.attributes.containsKey("devicetype")) {
                                                val devicetype = serviceInfo.attributes["devicetype"]
                                                txtrecord.set(
                                                    "devicetype",
                                                    String(
                                                        devicetype!!,
                                                        Charsets.UTF_8
                                                    )
                                                )
                                            } else {
                                                txtrecord.set(
                                                    "devicetype",
                                                    "unknown"
                                                )
                                            }
                                            // The address is set only when the host reports one,
                                            // whereas the computer branch sets it unconditionally.
                                            val address =
                                                serviceInfo.host.hostAddress
                                            if (address != null) {
                                                txtrecord.set("address", address)
                                            }
                                            txtrecord.set(
                                                "port",
                                                serviceInfo.port.toString()
                                            )
                                            if (serviceInfo.attributes.containsKey("photokit")) {
                                                val photokit =
                                                    serviceInfo.attributes["photokit"]
                                                txtrecord.set(
                                                    "photokit",
                                                    String(
                                                        photokit!!,
                                                        Charsets.UTF_8
                                                    )
                                                )
                                            }
                                            if (serviceInfo.attributes.containsKey("os")) {
                                                val systemVersion = serviceInfo.attributes["os"]
                                                txtrecord.set(
                                                    "os",
                                                    String(
                                                        systemVersion!!,
                                                        Charsets.UTF_8
                                                    )
                                                )
                                            }
                                            if (serviceInfo.attributes.containsKey("platform")) {
                                                val platform =
                                                    serviceInfo.attributes["platform"]
                                                txtrecord.set(
                                                    "platform",
                                                    String(
                                                        platform!!,
                                                        Charsets.UTF_8
                                                    )
                                                )
                                            }
                                            addToServices(
                                                ServiceRecord(
                                                    serviceType + ".",
                                                    serviceInfo.serviceName,
                                                    serviceInfo.port,
                                                    txtrecord
                                                )
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Independent of the system checks above, two more kinds of service are added
                    // with only address and port in their TXT record. The first is an HTTP service
                    // whose lowercase name contains one of three fixed markers; the second is any
                    // SMB service. A service already added above is not duplicated, because
                    // addToServices rejects a repeated name.
                    if (serviceInfo.serviceType != null &&
                        serviceInfo.serviceType.contains("_http._tcp")) {
                        if (serviceInfo.serviceName.lowercase(Locale.ROOT)
                                .contains("tsb-wadp-") ||
                            serviceInfo.serviceName.lowercase(Locale.ROOT)
                                .contains("tsb-whdd-") ||
                            serviceInfo.serviceName.lowercase(Locale.ROOT)
                                .contains("wirelessssd")
                        ) {
                            val txtrecord = TXTRecord()
                            txtrecord.set(
                                "address",
                                serviceInfo.host.hostAddress
                            )
                            txtrecord.set(
                                "port",
                                serviceInfo.port.toString()
                            )
                            addToServices(
                                ServiceRecord(
                                    serviceType + ".",
                                    serviceInfo.serviceName,
                                    serviceInfo.port,
                                    txtrecord
                                )
                            )
                        }
                    } else if (serviceInfo.serviceType != null &&
                        serviceInfo.serviceType.contains("_smb._tcp")) {
                        // SMB services are accepted without any name check.
                        val txtrecord = TXTRecord()
                        txtrecord.set(
                            "address",
                            serviceInfo.host.hostAddress
                        )
                        txtrecord.set(
                            "port",
                            serviceInfo.port.toString()
                        )
                        addToServices(
                            ServiceRecord(
                                serviceType + ".",
                                serviceInfo.serviceName,
                                serviceInfo.port,
                                txtrecord
                            )
                        )
                    }
                }
            }
        )
    }

    /**
     * Stops any previous discovery first, because NsdManager rejects a listener that is already in
     * use and this class keeps only one listener reference.
     */
    private fun addServiceListener() {
        removeListeners()
        bonjourListener = object : NsdManager.DiscoveryListener {

            override fun onDiscoveryStarted(regType: String) {
            }

            override fun onServiceFound(service: NsdServiceInfo) {
                // Resolve the found service to read its details
                startResolveService(service)
            }

            // Removes the entry keyed by serviceName + "." + serviceType and notifies a copy of
            // the observers only when an entry was actually removed.
            override fun onServiceLost(service: NsdServiceInfo) {
                // Drop the lost service and notify the observers
                if (services.remove(service.serviceName + "." + service.serviceType) != null) {
                    val snapshot = synchronized(observers) { ArrayList(observers) }
                    for (observer in snapshot) {
                        observer.update(null, null)
                    }
                }
            }

            override fun onDiscoveryStopped(serviceType: String) {
            }

            // After a failed start, stopServiceDiscovery is tried with the same listener. The
            // IllegalArgumentException thrown when that listener is not registered is ignored.
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                try {
                    val nsdManager = PhotoSyncApp.nsdManager
                    nsdManager?.stopServiceDiscovery(bonjourListener)
                } catch (iae: IllegalArgumentException) { // If a listener is not already registered
                }
            }

            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
                try {
                    val nsdManager = PhotoSyncApp.nsdManager
                    nsdManager?.stopServiceDiscovery(bonjourListener)
                } catch (iae: IllegalArgumentException) {
                    // If a listener is not already registered
                }
            }
        }
        // Any exception from discoverServices is swallowed, so a failed start leaves
        // bonjourListener set with no discovery running, and observers are not told.
        try {
            val nsdManager = PhotoSyncApp.nsdManager
            nsdManager?.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, bonjourListener)
        } catch (uhe: Exception) {
        }
    }

    /**
     * Does nothing when no listener is set, so the calls from both stopGracefully and the end of
     * run() stop discovery only once.
     */
    private fun removeListeners() {
        if (bonjourListener != null) {
            try {
                val nsdManager = PhotoSyncApp.nsdManager
                nsdManager?.stopServiceDiscovery(bonjourListener)
            } catch (e: IllegalArgumentException) {
                // If a listener is not already registered
            }
            // Cleared even when stopping threw, so the next addServiceListener registers a fresh
            // listener.
            bonjourListener = null
        }
    }

    /**
     * Stops discovery before dropping observers. Any exception from clearing the observer list is
     * ignored.
     */
    private fun stopThread() {
        removeListeners()
        try {
            removeAllObservers()
        } catch (e: Exception) {
        }
    }

    /**
     * Applies the resolve filters to a ServiceRecord delivered through
     * ServiceRecordResolveListener. txtRecord is read with !!, so it must be non-null. The system
     * checks and the type checks run independently, so one record can reach addToServices twice,
     * and the name check keeps only the first.
     */
    override fun onServiceResolved(record: ServiceRecord) {
        if (service == null) return
        val systemString = record.txtRecord!!.getValueAsString("system")
        if (systemString != null) {
            if (service.title.lowercase(Locale.ROOT) == "computer") {
                if (systemString.lowercase(Locale.ROOT) == "mac") {
                    addToServices(record)
                } else if (systemString.lowercase(Locale.ROOT) == "win") {
                    addToServices(record)
                }
            } else {
                if (service.title.lowercase(Locale.ROOT) == "ios") {
                    if (systemString.lowercase(Locale.ROOT).startsWith("android") ||
                        systemString.lowercase(Locale.ROOT) == "iphone" ||
                        systemString.lowercase(Locale.ROOT).startsWith("ipod") ||
                        systemString.lowercase(Locale.ROOT) == "ipad" ||
                        systemString.lowercase(Locale.ROOT) == "iphone simulator" ||
                        systemString.lowercase(Locale.ROOT) == "ipad simulator"
                    ) {
                        // Same self-exclusion as the NSD path, looked up by the record's type and
                        // falling back to the device name preference.
                        var registeredName = PhotoSyncApp.registeredNames[record.type]
                        if (registeredName == null) {
                            registeredName = PhotoSyncPrefs.deviceName
                        }
                        if (record.name != registeredName) {
                            addToServices(record)
                        }
                    }
                }
            }
        }
        val type = record.type
        // Here the record type must start with "_http._tcp" rather than merely contain it, and
        // record.name must be non-null.
        if (type != null && type.startsWith("_http._tcp")) {
            if (record.name!!.lowercase(Locale.ROOT).contains("tsb-wadp-") ||
                record.name!!.lowercase(Locale.ROOT).contains("tsb-whdd-")
            ) {
                addToServices(record)
            } else if (record.name!!.lowercase(Locale.ROOT).contains("wirelessssd")) {
                addToServices(record)
            }
        } else {
            // Any record with a non-null type is added here when this thread listens for a type
            // starting with "_smb._tcp".
            if (type != null && serviceType!!.startsWith("_smb._tcp")) {
                addToServices(record)
            }
        }
    }
}
