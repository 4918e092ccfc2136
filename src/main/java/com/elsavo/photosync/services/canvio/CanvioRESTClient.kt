/*
 * A WebDAV client for Canvio devices that adds only constructors, a shared instance and a
 * device-name check. getInstance creates the shared instance on its first call, built from the
 * settings if they are given. Later calls with non-null settings re-initialise that instance, and
 * calls with null settings return it unchanged.
 */
package com.elsavo.photosync.services.canvio

import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.services.webdav.WebDAVRESTClient
import java.util.Locale

class CanvioRESTClient: WebDAVRESTClient {

    companion object {
        private var _client: CanvioRESTClient? = null

        fun getInstance(settings: ServiceConfiguration?): CanvioRESTClient {
            if (_client == null) {
                if (settings != null)
                    _client = CanvioRESTClient(settings)
                else
                    _client =
                        CanvioRESTClient()
            } else if (settings != null) {
                _client?.initWithSettings(settings)
            }

            return _client!!
        }

        // Devices whose names start with these prefixes are treated as port 81 devices
        @JvmStatic
        fun isPort81Device(name: String): Boolean {
            // Lowercasing with Locale.ROOT makes the prefix check ignore case, so "TSB-WADP-01"
            // matches.
            if (name.lowercase(Locale.ROOT).startsWith("tsb-wadp-") || name.lowercase(Locale.ROOT).startsWith("tsb-whdd-"))
                return true

            return false
        }
    }

    constructor()
    /**
     * settings must not be null here, and getInstance only calls this with non-null settings.
     */
    constructor(settings: ServiceConfiguration?) : super(settings!!)

    constructor(server: String, port: Int, username: String, password: String, useSSL: Boolean, directory: String) : super(server, port, username, password, useSSL, directory, "", "")
}
