/*
 * Decrypts data in the OpenSSL salted format using AES in CBC mode without padding.
 * consumeHeaderFromData checks the leading marker and reads the salt after it. It then takes the
 * key and IV for the password and salt from TBAssetEncryptorDecryptor's cache, or derives them,
 * and stores both in fields. getDecryptionCypher, decryptStreamData and decryptData all read those
 * fields, so the chunk at offset 0 has to be handled first. decryptStreamData chains chunks
 * through the last ciphertext block of each one, while decryptData expects a later chunk to carry
 * its IV in its first 16 bytes.
 */
package com.elsavo.photosync.encryption

import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.spec.InvalidKeySpecException
import javax.crypto.Cipher
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class RNOpenSSLDecryptor() {
    private var _handler: RNCryptorHandler? = null
    private var _engine: RNCryptorEngine? = null

    private var _encryptionKey: UByteArray? = null
    private var _HMACKey: ByteArray? = null
    private var _initialIV: UByteArray? = null
    private var _inData: ByteArray? = null
    /**
     * Holds the last 16 ciphertext bytes of the previous decryptStreamData chunk, which CBC uses
     * as the IV of the next chunk; it is reset whenever offset is 0.
     */
    private var _nextIV: UByteArray? = null
    lateinit var settings: RNCryptorSettings
    lateinit var password: String

    constructor(theSettings: RNCryptorSettings, thePassword: String, handler: RNCryptorHandler) : this() {
        _handler = handler
        password = thePassword
        settings = theSettings
    }

    constructor(theSettings: RNCryptorSettings, thePassword: String) : this() {
        password = thePassword
        settings = theSettings
    }

    /**
     * Builds the engine directly from a known key and IV. _encryptionKey and _initialIV stay null
     * until consumeHeaderFromData runs, and that method would use the empty password.
     */
    constructor(theSettings: RNCryptorSettings, encryptionKey: UByteArray, iv: UByteArray, handler: RNCryptorHandler) : this() {
        _handler = handler
        _engine = RNCryptorEngine("decrypt", theSettings, encryptionKey, iv)
        settings = theSettings
        password = ""
    }

    /**
     * Returns the header length, which is the marker length plus saltSize, or 0 when data is too
     * short or the marker differs. When it returns 0, the key and IV fields keep whatever an
     * earlier call left in them.
     */
    @Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    fun consumeHeaderFromData(data: ByteArray): Int {
        if (data.size < RNOpenSSLCryptor.KRNCryptorOpenSSLSaltedString.length + settings.keySettings.saltSize) return 0

        var previousPosition = 0
        val BOM = data.slice(0 until RNOpenSSLCryptor.KRNCryptorOpenSSLSaltedString.length)
        val length = RNOpenSSLCryptor.KRNCryptorOpenSSLSaltedString.length
        val testString = BOM.toByteArray().toString(Charsets.UTF_8)
        if (RNOpenSSLCryptor.KRNCryptorOpenSSLSaltedString != testString) return 0 // Invalid

        val saltRange = data.slice(length until (length + settings.keySettings.saltSize).toInt())
        previousPosition = length + settings.keySettings.saltSize.toInt()

        val existingSecret = TBAssetEncryptorDecryptor.cachedSecretFor(password, saltRange.toByteArray().toUByteArray())
        var encryptionKey : UByteArray
        var iv : UByteArray

        // A cached secret is reused only when caching is on. Otherwise the key and IV are derived
        // again, and a secret is added only if none exists yet for this password and salt, so
        // duplicates are avoided.
        if (TBAssetEncryptorDecryptor.usedCachedSecrets() && existingSecret != null) {
            encryptionKey = existingSecret.key
            iv = existingSecret.IV
        } else {
            encryptionKey = RNOpenSSLCryptor.RNOpenSSLCryptorGetKey(password, saltRange.toByteArray().toUByteArray(), settings.keySettings)
            iv = RNOpenSSLCryptor.RNOpenSSLCryptorGetIV(encryptionKey, password, saltRange.toByteArray().toUByteArray(), settings.keySettings)
            if (existingSecret == null) {
                val secret = CachedSecret()
                secret.password = password
                secret.key = encryptionKey
                secret.IV = iv
                secret.salt = saltRange.toByteArray().toUByteArray()
                TBAssetEncryptorDecryptor.addCachedSecret(secret)
            }
        }

        this._encryptionKey = encryptionKey
        this._initialIV = iv

        if (settings.keySettings.usePBKDF2) {
            // The cache holds the full derived material, so this split happens on every call,
            // whether the secret was cached or not. The material needs at least 48 bytes, and the
            // IV from RNOpenSSLCryptorGetIV goes unused in this branch.
            _engine = RNCryptorEngine("decrypt",
                    settings, encryptionKey.slice(0 until 32).toUByteArray(),
                    encryptionKey.slice(32 until 48).toUByteArray())

            // The derived key holds the AES key (first 32 bytes) followed by the IV
            this._encryptionKey = encryptionKey.slice(0 until 32).toUByteArray()
            this._initialIV = encryptionKey.slice(32 until 48).toUByteArray()
        } else {
            _engine = RNCryptorEngine("decrypt", settings, encryptionKey, iv)
        }

        if (_engine == null) {
            cleanupAndNotifyWithError()
        }

        return previousPosition
    }

    @Throws(InvalidAlgorithmParameterException::class, InvalidKeyException::class, NoSuchAlgorithmException::class,
            InvalidKeySpecException::class, NoSuchPaddingException::class)
    /**
     * Returns a cipher set up with the key and IV from this data's header, or null when the header
     * is rejected or either value is missing. Input to the cipher must be a multiple of 16 bytes,
     * because no padding is removed.
     */
    fun getDecryptionCypher(data: ByteArray): Cipher? {
        // A rejected header yields no cipher, so key and IV in the fields come from this header.
        if (consumeHeaderFromData(data) == 0) return null

        val theIV = _initialIV
        if (theIV != null) {
            val theKey = _encryptionKey
            if (theKey != null) {
                val decryptCipher = Cipher.getInstance("AES/CBC/NoPadding")
                val secretKeySpec = SecretKeySpec(theKey.toByteArray(), "AES")
                val ivParameterSpec = IvParameterSpec(theIV.toByteArray())
                decryptCipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec)
                return decryptCipher
            }
        }
        return null
    }

    /**
     * Decrypts one chunk of a sequential stream, where only zero versus nonzero offset matters.
     * Nonzero chunks start from _nextIV, so a skipped or repeated chunk decrypts its first block
     * wrongly. Each chunk must be a multiple of 16 bytes.
     */
    fun decryptStreamData(data: ByteArray, offset: Long): ByteArray? {
        // Set the IV, if one can be set
        var theIV : UByteArray = UByteArray(0)
        if (offset == 0L) {
            _nextIV = null
            consumeHeaderFromData(data)
            _initialIV?.let { theIV = it }
        }
        else {
            // Use the next IV to start
            _nextIV?.let { theIV = it }
        }

        // Set the encryption key
        val key = _encryptionKey ?: UByteArray(0)

        var iv: UByteArray = theIV

        // Set the data. If this is the first data, then we need to remove the header
        var localData = data

        // _nextIV is updated below before the IV check, so a chunk that returns null still sets
        // the IV for the next call.
        if (offset == 0L) {
            localData = data.slice(16 until data.size).toByteArray()
        }

        // The next IV will always be the last 16 bytes of the data
        _nextIV = localData.slice(localData.size - 16 until localData.size).toByteArray().toUByteArray()

        // An initialization vector is required if there is data for streaming
        if (theIV.size < 16) return null
        else if (theIV.size > 16) {
            iv = theIV.slice(0 until 16).toUByteArray()
        }

        // We decrypt using AES/CBC without padding
        val aes = Cipher.getInstance("AES/CBC/NoPadding")
        val aesKey = SecretKeySpec(key.toByteArray(), "AES")
        val ivParameterSpec = IvParameterSpec(iv.toByteArray())
        aes.init(Cipher.DECRYPT_MODE, aesKey, ivParameterSpec)
        val result = aes.doFinal(localData)

        return result
    }

    /**
     * At offset 0 the IV comes from the header. Above 32, the caller prepends the preceding 16
     * ciphertext bytes as the IV, and offsets 1 to 32 return null. The first 16 bytes are always
     * dropped, so a 4112-byte input decrypts to 4096 bytes.
     */
    fun decryptData(data: ByteArray, offset: Long, length: Int, decryptedLengthExpected: Int): ByteArray? {
        // Set the IV, if one can be set
        var theIV : UByteArray = UByteArray(0)
        if (offset == 0L) {
            _nextIV = null
            consumeHeaderFromData(data)
            _initialIV?.let { theIV = it }
        } else if (offset > 32) {
            val ivData = data.slice(0 until 16).toByteArray()
            theIV = ivData.toUByteArray()
        }

        // Set the encryption key
        val key = _encryptionKey ?: UByteArray(0)
        var iv: UByteArray
        iv = theIV

        // An initialization vector is required if there is data for streaming
        if (theIV.size < 16) return null;
        else if (theIV.size > 16) {
            iv = theIV.slice(0 until 16).toUByteArray()
        }

        // The first 16 bytes are the header on the first chunk and the IV on later chunks
        val dataBytes = UByteArray(data.size)
        val localData = data.slice(16 until data.size).toByteArray()

        // We decrypt using AES/CBC without padding
        val aes = Cipher.getInstance("AES/CBC/NoPadding")
        val aesKey = SecretKeySpec(key.toByteArray(), "AES")
        val ivParameterSpec = IvParameterSpec(iv.toByteArray())
        aes.init(Cipher.DECRYPT_MODE, aesKey, ivParameterSpec)
        val result = aes.doFinal(localData)

        return result
    }

    fun cleanupAndNotifyWithError() {
    }

    companion object {
        fun decryptData(data: ByteArray, settings: RNCryptorSettings, password: String): ByteArray? {
            return null
        }

        fun decryptData(data: ByteArray, settings: RNCryptorSettings, encryptionKey: ByteArray, IV: ByteArray): ByteArray? {
            return null
        }
    }
}
