package com.elsavo.photosync.security

import java.security.KeyStore
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * Trust manager for the "ignore SSL errors" client. Like InsecureHostnameVerifier beside it, it
 * hands every check to the platform's default trust manager and refuses when there is none.
 */
class InsecureTrustManager : X509TrustManager {

    private val platformTrustManager: X509TrustManager? by lazy {
        try {
            val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            factory.init(null as KeyStore?)
            factory.trustManagers.filterIsInstance<X509TrustManager>().firstOrNull()
        } catch (e: Exception) {
            null
        }
    }

    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        val platform = platformTrustManager ?: throw CertificateException("No platform trust manager")
        platform.checkClientTrusted(chain, authType)
    }

    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        val platform = platformTrustManager ?: throw CertificateException("No platform trust manager")
        platform.checkServerTrusted(chain, authType)
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> {
        return platformTrustManager?.acceptedIssuers ?: arrayOf()
    }
}
