package com.elsavo.photosync.services.webdav

import com.elsavo.photosync.security.InsecureHostnameVerifier
import com.elsavo.photosync.security.InsecureTrustManager
import java.security.SecureRandom
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient

fun OkHttpClient.Builder.ignoreAllSSLErrors(): OkHttpClient.Builder {
    val insecure = InsecureTrustManager()
    val insecureTrustManager = insecure as X509TrustManager
    val sslContext: SSLContext = SSLContext.getInstance("TLSv1.2")
    sslContext.init(null, arrayOf<TrustManager>(insecureTrustManager), SecureRandom())
    sslSocketFactory(sslContext.socketFactory, insecureTrustManager)
    hostnameVerifier(InsecureHostnameVerifier())
    return this
}
