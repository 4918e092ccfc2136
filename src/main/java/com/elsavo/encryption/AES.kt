/*
 * Encrypts and decrypts text with AES under a key derived from a passphrase, and carries the
 * cipher bytes as Base64 text without padding. Each call first rebuilds the shared keyValue from
 * the passphrase and only then wraps it as a key, and that order must hold. An out-of-memory error
 * is logged and gives an empty string, while any other failure is thrown to the caller.
 */
package com.elsavo.encryption

import android.util.Base64

import com.elsavo.photosync.PhotoSyncApp

import java.security.Key

import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

import org.apache.log4j.Logger

object AES {

    private val algorithm = "AES"
    private final val TAG = "AES";

    // Placeholder; replaced by setKeyValue before every use
    private var keyValue : ByteArray = ByteArray(16)

    // Performs Encryption
    @Throws(Exception::class)
    fun encrypt(passPhrase: String, plainText: String): String {

        try {
            setKeyValue(passPhrase)

            val key = generateKey()
            val chiper = Cipher.getInstance("AES")
            chiper.init(Cipher.ENCRYPT_MODE, key)
            val encryptedByteValue = chiper.doFinal(plainText.toByteArray(Charsets.UTF_8))
            return Base64.encodeToString(encryptedByteValue, Base64.NO_PADDING);
        } catch (Err: OutOfMemoryError) {

            Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + PhotoSyncApp.getErrorMessage(Err, ""));
            return "";
        }
    }


    // Performs decryption
    @Throws(Exception::class)
    fun decrypt(passPhrase: String, encryptedText: String?) : String {

        try {

            setKeyValue(passPhrase)

            val key = generateKey()
            val chiper = Cipher.getInstance("AES")
            chiper.init(Cipher.DECRYPT_MODE, key)
            // Uses the same NO_PADDING flag as encrypt, so encrypt's output decodes back to the
            // exact cipher bytes.
            val decordedValue = Base64.decode(encryptedText, Base64.NO_PADDING);
            val decryptedValue = chiper.doFinal(decordedValue)
            return decryptedValue.toString(Charsets.UTF_8)
        } catch (Err: OutOfMemoryError) {

            Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + PhotoSyncApp.getErrorMessage(Err, ""));
            return "";
        }
    }

    private fun setKeyValue(passPhrase: String) {

        var hexdigest = "0123456789abcdef";
        var newkey : String;

        // For example, "abc" is padded with "0123456789abc" to 16 characters, a 20-character
        // phrase keeps only its first 16, and a 16-character phrase is used unchanged.
        if (passPhrase.length > 16) {
            newkey = passPhrase.substring(0, 16)
        } else {
            newkey = passPhrase + hexdigest.substring(0, 16 - passPhrase.length)
        }
        val newkeyBytes: ByteArray = newkey.toByteArray(Charsets.UTF_8)
        keyValue = newkeyBytes;
        // A character outside ASCII takes more than one UTF-8 byte, so the array can run past 16
        // bytes. Keeping the first 16 bytes gives a 128-bit key.
        keyValue = newkeyBytes.copyOfRange(0, 16)
    }


    @Throws(Exception::class)
    private fun generateKey(): Key {
        return SecretKeySpec(keyValue, algorithm)
    }

}
