/*
 * Checks hostnames by handing them to the platform's default verifier, and rejects every host when
 * no default is available.
 */
package com.elsavo.photosync.security

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSession

class InsecureHostnameVerifier : HostnameVerifier {
    override fun verify(s: String, sslSession: SSLSession): Boolean {
        val platformVerifier = HttpsURLConnection.getDefaultHostnameVerifier()
        // Handing the check to an instance of this class would recurse without end, so the host is
        // rejected instead.
        if (platformVerifier == null || platformVerifier is InsecureHostnameVerifier) {
            return false
        }
        return platformVerifier.verify(s, sslSession)
    }
}
