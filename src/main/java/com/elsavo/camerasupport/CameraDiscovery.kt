/*
 * Finds devices on the local network over SSDP. sendDiscoveryMessage multicasts one M-SEARCH
 * request that uses mediaSchema as its search target, then prints each reply until replies stop.
 * startDiscovery runs this blocking exchange in a coroutine so the caller is not held up. The
 * companion constants are search-target strings that can be assigned to mediaSchema before a
 * search.
 */
package com.elsavo.camerasupport

import java.net.DatagramPacket
import java.net.InetAddress
import java.net.MulticastSocket
import java.net.SocketTimeoutException

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class CameraDiscovery(type: SearchType) {

    /**
     * Sent as the ST header of the request, so devices are asked to answer only if they match this
     * target.
     */
    var mediaSchema = "urn:schemas-upnp-org:device:MediaServer:1"
    var searchType : SearchType = SearchType.TYPE_CANON

    init {
        this.searchType = type
    }

    companion object {
        const val SSDP_SERVICE_SONY_MEDIA = "urn:schemas-upnp-org:device:MediaServer:1"
        const val SSDP_SERVICE_SONY_CAMERA_API = "urn:schemas-sony-com:service:ScalarWebAPI:1"
        const val SSDP_SERVICE_SONY_DIGITAL_IMAGING = "urn:schemas-sony-com:service:DigitalImaging:1"
        const val SSDP_SERVICE_LUMIX = "urn:schemas-upnp-org:device:MediaServer:1"
        const val SSDP_SERVICE_MEDIA_SERVER = "urn:schemas-upnp-org:device:MediaServer:1"

        const val SSDP_SERVICE_CANON_EOS = "urn:schemas-canon-com:service:ICPO-SmartPhoneEOSSystemService:1"
        const val SSDP_SERVICE_CANON_MOBILE = "urn:schemas-canon-com:service:MobileConnectedCameraService:1"
        const val SSDP_SERVICE_CANON_WFT = "urn:schemas-canon-com:service:ICPO-WFTEOSSystemService:1"
    }

    fun sendDiscoveryMessage() {

        val SSDP_ADDRESS = "239.255.255.250"
        val SSDP_PORT = 1900
        val SS_MAN = "\"ssdp:discover\""
        val ssdpRequest = StringBuffer("M-SEARCH * HTTP/1.1\r\nHOST: ")
            .append(SSDP_ADDRESS).append(":").append(SSDP_PORT).append("\r\n")
            .append("ST: " + mediaSchema + "\r\n")
            .append("MAN: " + SS_MAN + "\r\n")
            .append("MX: 3\r\n\r\n")

        val broadcastAddress = InetAddress.getByName(SSDP_ADDRESS)

        val bs = MulticastSocket(SSDP_PORT)
        bs.reuseAddress = true
        // The timeout applies to each receive call, so the loop below ends only after 130000 ms
        // (130 s) pass with no reply.
        bs.soTimeout = 130000
        bs.joinGroup(broadcastAddress)
        try {
        val ssdpDiscoverBytes = ssdpRequest.toString().encodeToByteArray()
        val discoveryPacket = DatagramPacket(ssdpDiscoverBytes, ssdpDiscoverBytes.size, broadcastAddress, SSDP_PORT)
        bs.send(discoveryPacket)

        // Print every SSDP response until the socket times out
        while (true) {
            // A datagram longer than 2048 bytes is cut to the buffer size.
            var buf = ByteArray(2048)
            val resp = DatagramPacket(buf, buf.size)
            bs.receive(resp)
            var responseText = String(resp.data, resp.offset, resp.length, Charsets.UTF_8)
            print("Response\n")
            print(responseText)
        }
        } catch (e: SocketTimeoutException) {
            // No more responses within the timeout
        } finally {
            // Runs after the timeout or any other exception, so the group is always left and the
            // socket released.
            bs.leaveGroup(broadcastAddress)
            bs.close()
        }
    }

    fun startDiscovery() {
        // The Job returned by launch is not kept, so nothing here can cancel a search once it has
        // started.
        GlobalScope.launch {
            sendDiscoveryMessage()
        }
    }

    fun stopDiscovery() {
    }
}
