/*
 * Polls the network for SMB servers on a background thread using jcifs, sleeping five seconds
 * between scans. Each server found under each top-level network entry becomes a ServiceRecord of
 * serviceType, whose TXT record holds its NetBIOS-resolved address and its port. Each scan fills
 * the buildservices scratch map, publishes copies of it into services and notifies the registered
 * observers, which then read the list through services(). Observer registration, publishing and
 * notification all share the thread's own monitor. The loop runs until stopGracefully sets the
 * stop flag, and then clears the observers.
 */
package com.elsavo.photosync.services.smb

import com.elsavo.photosync.data.PhotoSyncService
import com.elsavo.photosync.zeroconf.ServiceRecord
import com.elsavo.photosync.zeroconf.TXTRecord

import java.net.MalformedURLException
import java.net.UnknownHostException
import java.util.Observer
import java.util.concurrent.ConcurrentHashMap

import jcifs.netbios.NbtAddress
import jcifs.smb.SmbException
import jcifs.smb.SmbFile

/**
 * Thread for getting list of available SMB servers
 *
 */
class SmbListenerThread(
        private val service: PhotoSyncService, private var serviceType: String?,
        supportsDebugmode: Boolean, /** Determine if manually configured devices should also be in the list of servers  */
        private var _supportsManualDevices: Boolean) : Thread() {
    /** Whether debug mode is supported  */
    private var _supportsDebugMode = false

    /** Stop this thread (true) or not (false)  */
    @Volatile
    private var stop = false

    /**
     * Only touched inside synchronized(this) blocks, so registration cannot overlap a notification
     * pass.
     */
    private val observers = ArrayList<Observer>()
    /**
     * Replaced as a whole by addToServices rather than changed in place, so services() always
     * copies one complete snapshot.
     */
    private var services = ConcurrentHashMap<String, ServiceRecord>()
    /**
     * Cleared at the start of each scan and filled across all top-level entries of that scan.
     */
    private val buildservices = ConcurrentHashMap<String, ServiceRecord>()

    fun addObserver(o: Observer) {
        synchronized(this) {
            if (!observers.contains(o)) {
                observers.add(o)
            }
        }
    }

    fun removeAllObservers() {
        synchronized(this) {
            observers.clear()
        }
    }

    fun removeObserver(o: Observer) {
        synchronized(this) {
            if (observers.contains(o)) {
                observers.remove(o)
            }
        }
    }

    /**
     * Once the observers are cleared, a scan still in progress notifies nobody. The loop ends only
     * after its current scan and sleep finish, because nothing interrupts it.
     */
    fun stopGracefully() {
        stopThread()
        stop = true
    }

    fun services(): ArrayList<ServiceRecord> {
        return ArrayList(services.values)
    }

    /**
     * Observers receive null for both update arguments, so they must call services() to see the
     * new list.
     */
    private fun addToServices(sr: ConcurrentHashMap<String, ServiceRecord>) {
        synchronized(this) {
            services = sr
            for (i in 0 until observers.size) {
                observers[i].update(null, null)
            }
        }
    }

    override fun run() {
        while (!stop) {
            try {
                scanForServers()
                Thread.sleep(5000)
            } catch (e: InterruptedException) {
                // An interrupt does not end the loop; only the stop flag does.
                e.printStackTrace()
            }
        }
        stopThread()
    }

    fun scanForServers() {
        try {
            val f = SmbFile("smb://")
            buildservices.clear()
            for (smbfile in f.listFiles()) {
                try {
                    val subFiles = smbfile.listFiles()

                    if (subFiles != null && subFiles.size > 0) {
                        for (subFile in subFiles) {
                            val txtrecord = TXTRecord()
                            txtrecord.set("system", "computer")
                            txtrecord.set("devicetype", "computer")
                            txtrecord.set("address", getIPForHost(subFile.getURL().host))
                            txtrecord.set("port", subFile.getURL().port.toString())
                            val record = ServiceRecord(serviceType, subFile.getURL().host, subFile.getURL().port, txtrecord)
                            // Keyed by name and type, so a host seen twice in one scan keeps only
                            // its last record.
                            buildservices[record.name + "." + record.type] = record
                        }
                    }

                    // Publishes after every top-level entry, so observers may be notified several
                    // times per scan with a growing map. The copy keeps later changes to
                    // buildservices out of services.
                    addToServices(ConcurrentHashMap(buildservices))
                } catch (e1: SmbException) {
                    e1.printStackTrace()
                }
            }
        } catch (e: SmbException) {
            e.printStackTrace()
        } catch (e: MalformedURLException) {
            e.printStackTrace()
        }

    }

    private fun listShares(name: String) {
    }

    /**
     * Strips one trailing slash before the NetBIOS lookup. For example, "NAS/" is looked up as
     * "NAS", but if the lookup fails the original "NAS/" is returned.
     */
    private fun getIPForHost(name: String): String {
        try {
            var nameref = name
            if (nameref.endsWith("/")) {
                nameref = nameref.substring(0, nameref.length - 1)
            }
            val netbiosaddr = NbtAddress.getByName(nameref)

            var hostaddr: String? = name
            if (netbiosaddr != null) {
                hostaddr = netbiosaddr.getHostAddress()
            }
            return hostaddr!!
        } catch (e: UnknownHostException) {
            return name
        }

    }

    /**
     * Any exception while clearing observers is ignored, so stopping never throws.
     */
    private fun stopThread() {
        try {
            removeAllObservers()
        } catch (ex: Exception) {
        }

    }

    companion object {
        val TAG = "SmbListenerThread"
    }

}
