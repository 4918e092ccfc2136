/*
 * Computes SHA-256 digests as lowercase hex through Hex.hex and raw HMAC-SHA256 bytes; text input
 * is encoded as UTF-8, and crypto exceptions are rethrown as RuntimeException.
 */
package com.elsavo.photosync.services.wasabi

import java.nio.charset.Charset
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object AwsHmacSha256 {
    fun hash(payload: String): String {
        return hash(payload.toByteArray(charset("UTF-8")))
    }

    fun hash(payload: ByteArray): String {
        try {
            val md: MessageDigest = MessageDigest.getInstance("SHA-256")
            md.update(payload)
            return Hex.hex(md.digest())
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException(e)
        }
    }

    /**
     * Returns raw MAC bytes rather than hex, so the result can serve as the key of another
     * hmacSHA256 call; a rejected key also surfaces as RuntimeException.
     */
    fun hmacSHA256(key: ByteArray, data: String): ByteArray {
        try {
            val mac: Mac = Mac.getInstance("HmacSHA256")
            val secretKeySpec = SecretKeySpec(key, "HmacSHA256")
            mac.init(secretKeySpec)
            val utf: Charset = Charset.forName("UTF8")
            return mac.doFinal(data.toByteArray(utf))
        } catch (ex: Exception) {
            throw RuntimeException("Could not run HMAC SHA256", ex)
        }
    }
}
