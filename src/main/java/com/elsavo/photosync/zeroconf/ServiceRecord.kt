/*
 * Holds one discovered or manually added network service: its type, name, host, port, TXT record
 * and the URL lists derived from them. The four-argument constructor sets fullName, which also
 * serves as key, to host and port joined by a colon. When the TXT record has an address entry,
 * that constructor adds an http URL built from it to both address lists.
 */
package com.elsavo.photosync.zeroconf

import java.util.concurrent.CountDownLatch

class ServiceRecord {
    var type: String? = null
    var flags = 0
    var ifIndex = 0
    var hostName: String? = null
    var port = 0
    var txtRecord: TXTRecord? = null
    var isManual = false
    var additionalData: Any? = null
    var portAndAddress = ArrayList<String>()
    var portAndIPAddress = ArrayList<String>()
    var macAddresses = ArrayList<String>()

    var name: String? = null
        private set
    var fullName: String? = null

    val key: String?
        get() = fullName

    constructor() {}

    /**
     * This constructor leaves fullName, and therefore key, null.
     */
    constructor(type: String, hostName: String?, additionalData: Any?) {
        this.type = type
        name = hostName
        this.additionalData = additionalData
    }

    constructor(
        type: String?,
        hostName: String?,
        port: Int,
        txtRecord: TXTRecord?
    ) {
        this.type = type
        flags = 0
        name = hostName
        ifIndex = 0
        // For example, host "pc" and port 8080 give "pc:8080".
        fullName = String.format("%1\$s:%2\$d", hostName, port)
        this.hostName = hostName
        this.port = port
        this.txtRecord = txtRecord
        // txtRecord must be non-null here, otherwise !! throws NullPointerException.
        val ipAddress = txtRecord!!.getValueAsString(KEY_ADDRESS)
        if (ipAddress != null) {
            portAndAddress.add("http://$ipAddress:$port")
            portAndIPAddress.add("http://$ipAddress:$port")

            val latch = CountDownLatch(1)
            val testThread = Thread {
                latch.countDown()
            }

            testThread.start()
            try {
                latch.await()
            } catch (ignored: InterruptedException) {
            }
        }
    }

    companion object {
        private const val TAG = "ServiceRecord"
        private const val KEY_ADDRESS = "address"
    }
}
