package com.elsavo.photosync.services.smb

import java.net.MalformedURLException
import java.net.URL

/**
 * Class with information for the server session, translated
 * from an SMB URL
 *
 */
class SMBServerSession {

    /**
     * Domain name for the SMB session
     */
    var domain: String = ""
        private set

    /**
     * Server name for the SMB session
     */
    var server: String = ""
        private set

    /**
     * Port of the SMB session
     */
    var port: Int = 0
        private set

    /**
     * Username for the authentication at the SMB server
     */
    var username: String = ""
        private set

    /**
     * Password for the authentication at the SMB server
     */
    var password: String = ""
        private set

    /**
     * Target directory on the SMB server
     */
    var directory: String = ""
        private set

    fun analyzeServerName(servername: String) {
        var url: URL
        try {
            if (servername.startsWith("smb://")) {
                // java.net.URL parses ftp but not smb, so the scheme is swapped to reuse its
                // parsing of host, port, user info and path.
                url = URL(servername.replace("smb://", "ftp://"))
                server = url.host
                // URL reports a missing port as -1; port then stays 0.
                if (url.port > -1) {
                    port = url.port
                }

                if (url.userInfo != null && url.userInfo.length > 0 && url.userInfo.contains(":")) {
                    val parts = url.userInfo.split(":", limit = 2)
                    username = parts[0]
                    if (username.contains(";")) {
                        val userParts = username.split(";")
                        domain = userParts[0]
                        username = userParts[1]
                    }
                    password = parts[1]
                } else if (url.userInfo != null && url.userInfo.length > 0) {
                    username = url.userInfo
                    if (username.contains(";")) {
                        val userParts = username.split(";")
                        domain = userParts[0]
                        username = userParts[1]
                    }
                }
                // The leading slash is dropped; a path of "" or "/" leaves directory empty.
                if (url.path.length > 1) {
                    directory = url.path.substring(1)
                } else {
                    directory = ""
                }
                return
            }
        } catch (e: MalformedURLException) {
        }

        if (servername.contains("/")) {
            server = servername.substring(0, servername.indexOf("/"))
            directory = servername.substring(servername.indexOf("/") + 1)
        } else {
            server = servername
        }
    }

}
