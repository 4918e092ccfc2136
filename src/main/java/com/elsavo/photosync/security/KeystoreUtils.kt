package com.elsavo.photosync.security

import java.security.KeyStore
import javax.net.ssl.KeyManager
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager
import javax.security.auth.callback.CallbackHandler
import javax.security.auth.callback.PasswordCallback

/**
 * Client certificate helpers: a key manager for a key store whose password comes from a callback
 * handler, and an SSL socket factory from key managers and a trust manager.
 */
object KeystoreUtils {

    @JvmStatic
    fun createKeyManager(keyStore: KeyStore, callbackHandler: CallbackHandler): KeyManager {
        val passwordCallback = PasswordCallback("Key store password: ", false)
        callbackHandler.handle(arrayOf(passwordCallback))
        val factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        // A key store that could not be loaded (no client certificate) offers no key, as the platform's key manager does
        val loaded = runCatching { keyStore.size() }.isSuccess
        factory.init(if (loaded) keyStore else null, passwordCallback.password ?: CharArray(0))
        passwordCallback.clearPassword()
        return factory.keyManagers.first()
    }

    @JvmStatic
    fun keyManagerArray(keyManagers: List<KeyManager>): Array<KeyManager> {
        return keyManagers.toTypedArray()
    }

    @JvmStatic
    fun createSslSocketFactory(keyManagers: Array<KeyManager>, trustManager: X509TrustManager): SSLSocketFactory {
        val sslContext = SSLContext.getInstance("TLS")
        sslContext.init(keyManagers, arrayOf(trustManager), null)
        return sslContext.socketFactory
    }
}
