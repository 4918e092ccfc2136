/*
 * Obscures and reveals rclone configuration passwords using AES in CTR mode under the fixed key
 * below. The stored form is the URL-safe Base64 of a random 16-byte IV followed by the ciphertext.
 * encryptToConfigPassword builds that layout and decryptConfigPassword splits it back apart, and
 * both pass through the shared crypt helper.
 */
package com.elsavo.photosync.encryption

import android.util.Base64
import com.elsavo.extensions.base64ToBase64Url
import com.elsavo.extensions.base64UrlToBase64
import java.security.SecureRandom
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object RCloneConfigCryptor {

    // 32-byte AES key used to obscure rclone config passwords (rclone's own, so `rclone obscure` output reveals)
    private val aesKey = byteArrayOf(
        0x9c.toByte(), 0x93.toByte(), 0x5b, 0x48, 0x73, 0x0a, 0x55, 0x4d,
        0x6b, 0xfd.toByte(), 0x7c, 0x63, 0xc8.toByte(), 0x86.toByte(), 0xa9.toByte(), 0x2b,
        0xd3.toByte(), 0x90.toByte(), 0x19, 0x8e.toByte(), 0xb8.toByte(), 0x12, 0x8a.toByte(), 0xfb.toByte(),
        0xf4.toByte(), 0xde.toByte(), 0x16, 0x2b, 0x8b.toByte(), 0x95.toByte(), 0xf6.toByte(), 0x38
    )

    /**
     * CTR needs no padding and its encrypt and decrypt steps differ only by mode, so the output is
     * as long as the input. Padding and block-size errors give null, while other exceptions
     * propagate.
     */
    private fun crypt(data: ByteArray, key: ByteArray, iv: ByteArray, deCrypt: Boolean): ByteArray? {
        val cipherMode = if (deCrypt) Cipher.DECRYPT_MODE else Cipher.ENCRYPT_MODE
        val cipher = Cipher.getInstance("AES/CTR/NoPadding")
        val secretKey: SecretKey = SecretKeySpec(key.copyOf(), "AES")
        val ivParameterSpec = IvParameterSpec(iv.copyOf())
        cipher.init(cipherMode, secretKey, ivParameterSpec)
        return try {
            cipher.doFinal(data.copyOf()).copyOf()
        } catch (_: BadPaddingException) {
            null
        } catch (_: IllegalBlockSizeException) {
            null
        }
    }

    fun decryptConfigPassword(configPassword: String): String? {
        // The input must decode to at least 16 bytes, because a shorter value makes the array size
        // below negative and throws.
        val configPasswordData = Base64.decode(configPassword.base64UrlToBase64(), Base64.NO_WRAP)

        // Drop the first 16 bytes and extract the nonce.
        val encryptedPassword = ByteArray(configPasswordData.size - 16)
        configPasswordData.copyInto(encryptedPassword, 0, 16, configPasswordData.size)
        val iv = ByteArray(16)
        configPasswordData.copyInto(iv, 0, 0, 16)

        val data = crypt(encryptedPassword, aesKey, iv, true)
        return data?.let { String(it.copyOf(), Charsets.UTF_8) }
    }

    fun encryptToConfigPassword(password: String): String? {
        val plainData: ByteArray = password.toByteArray(Charsets.UTF_8)
        val sr = SecureRandom.getInstance("SHA1PRNG")
        val iv = ByteArray(16)
        sr.nextBytes(iv)

        // For an 8-byte password the result is 16 + 8 = 24 bytes, which encodes to 32 Base64
        // characters.
        val encryptedData = crypt(plainData.copyOf(), aesKey, iv.copyOf(16), false)

        return encryptedData?.let { data ->
            // Add the iv to the beginning of the encrypted data.
            val returnValue = ByteArray(16 + data.size)
            iv.copyInto(returnValue, 0, 0, 16)
            data.copyOf().copyInto(returnValue, 16, 0, data.size)
            // NO_WRAP keeps the value on one line, and this URL-safe conversion is the reverse of
            // the one applied before decoding.
            Base64.encodeToString(returnValue, Base64.NO_WRAP).base64ToBase64Url()
        }
    }
}
