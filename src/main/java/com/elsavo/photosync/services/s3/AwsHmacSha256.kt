/*
 * Computes hex-encoded SHA-256 digests and raw HMAC-SHA256 values for the s3 package. Both wrap
 * checked JCA exceptions in RuntimeException, so callers need no try.
 */
package com.elsavo.photosync.services.s3

import java.nio.charset.Charset
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object AwsHmacSha256 {

    /**
     * The string is encoded as UTF-8 before hashing, so equal text always gives the same digest.
     */
    fun hash(payload: String): String {
        return hash(payload.toByteArray(Charsets.UTF_8))
    }

    fun hash(payload: ByteArray): String {
        try {
            val md = MessageDigest.getInstance("SHA-256")
            md.update(payload)
            return Hex.hex(md.digest())
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException(e)
        }
    }

    /**
     * The MAC is returned as raw bytes, not hex, so the result can be fed back in as the next key.
     */
    fun hmacSHA256(key: ByteArray, data: String): ByteArray {
        try {
            val algorithm = "HmacSHA256"
            val mac = Mac.getInstance(algorithm)
            mac.init(SecretKeySpec(key, algorithm))
            // The data string is encoded with the UTF8 charset before it is signed.
            return mac.doFinal(data.toByteArray(Charset.forName("UTF8")))
        } catch (e: Exception) {
            throw RuntimeException("Could not run HMAC SHA256", e)
        }
    }
}
