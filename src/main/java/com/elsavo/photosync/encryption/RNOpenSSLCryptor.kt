/*
 * Turns a password and salt into key and IV bytes in the manner of OpenSSL's salted format, whose
 * header marker is the constant below. RNOpenSSLCryptorGetKey and RNOpenSSLCryptorGetIV check the
 * same keySettings fields in the same order, and both chain digests through GetHashForHash.
 * createEncryptionDataFromSalt first checks the TBAssetEncryptorDecryptor secret cache. It then
 * copies the key and IV bytes into arrays owned by the caller.
 */
package com.elsavo.photosync.encryption

import java.security.MessageDigest
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

@OptIn(ExperimentalUnsignedTypes::class)
class RNOpenSSLCryptor {
    companion object {
        val KRNCryptorOpenSSLSaltedString = "Salted__"
        
        /**
         * Branches are tried in order, so a keySize other than 32 wins over usePBKDF2 and
         * hashDigest; e.g. keySize 16 yields the 16-byte MD5 of password+salt.
         */
        fun RNOpenSSLCryptorGetKey(password: String, salt: UByteArray, keySettings: RNCryptorKeyDerivationSettings): UByteArray {
            var result: UByteArray = UByteArray(0)
            
            // The password's UTF-8 bytes followed by the salt; every branch except PBKDF2 hashes
            // this concatenation.
            var passwordData = UByteArray(password.toByteArray().size + salt.size)
            password.toByteArray().toUByteArray().copyInto(passwordData, 0, 0, password.toByteArray().size)
            salt.copyInto(passwordData, password.toByteArray().size, 0, salt.size)
            
            if (keySettings.keySize != 32L) {
                val md5 = MessageDigest.getInstance("MD5")
                md5.update(passwordData.toByteArray())
                result = md5.digest().toUByteArray()
                return result
            }
            if (keySettings.usePBKDF2) {
                // Asks for 48*8 bits, i.e. 48 bytes; createEncryptionDataFromSalt uses the first
                // 32 as the key and bytes 32 to 48 as the IV.
                SecretKeyFactory.getInstance("PBKDF2withHmacSHA256").generateSecret(PBEKeySpec(password.toCharArray(), salt.toByteArray(), keySettings.rounds, 48 * 8)).encoded.also {
                    result = it.toUByteArray()
                }
                return result
            }
            if (keySettings.hashDigest == 2) {
                val sha2 = MessageDigest.getInstance("SHA-256")
                sha2.update(passwordData.toByteArray())
                result = sha2.digest().toUByteArray()
                return result
            }
            // Chained MD5 as in EVP_BytesToKey: D1 = MD5(password+salt), D2 =
            // MD5(D1+password+salt), giving a 32-byte key D1||D2.
            var data = GetHashForHash(UByteArray(0), passwordData, false)
            val data2 = GetHashForHash(data, passwordData, false)
            var newdata = UByteArray(data.size + data2.size)
            data.copyInto(newdata, 0, 0, data.size)
            data2.copyInto(newdata, data.size, 0, data2.size)
            result = newdata
            
            return result
        }
        
        /**
         * Digests hash followed by passwordSalt, so an empty hash gives the plain digest of
         * passwordSalt; output is 32 bytes for SHA-256 and 16 for MD5.
         */
        fun GetHashForHash(hash: UByteArray, passwordSalt: UByteArray, useSHA256: Boolean): UByteArray {
            if (useSHA256) {
                var validData = UByteArray(hash.size + passwordSalt.size)
                hash.copyInto(validData, 0, 0, hash.size)
                passwordSalt.copyInto(validData, hash.size, 0, passwordSalt.size)
                val sha2 = MessageDigest.getInstance("SHA-256")
                sha2.update(validData.toByteArray())
                return sha2.digest().toUByteArray()
            }
            var validData = UByteArray(hash.size + passwordSalt.size)
            hash.copyInto(validData, 0, 0, hash.size)
            passwordSalt.copyInto(validData, hash.size, 0, passwordSalt.size)
            val md5 = MessageDigest.getInstance("MD5")
            md5.update(validData.toByteArray())
            return md5.digest().toUByteArray()
        }
        
        /**
         * The shorter branches chain on key, so pass the key from RNOpenSSLCryptorGetKey with the
         * same settings; usePBKDF2 is not checked because that path takes its IV from the key
         * bytes.
         */
        fun RNOpenSSLCryptorGetIV(key: UByteArray, password: String, salt: UByteArray, keySettings: RNCryptorKeyDerivationSettings): UByteArray {
            var result = UByteArray(0)
            var passwordData = UByteArray(password.toByteArray().size + salt.size)
            password.toByteArray().toUByteArray().copyInto(passwordData, 0, 0, password.toByteArray().size)
            salt.copyInto(passwordData, password.toByteArray().size, 0, salt.size)
            if (keySettings.keySize != 32L) {
                return GetHashForHash(key, passwordData, false)
            }
            // Keeps only the first 16 of the 32 SHA-256 bytes of key+password+salt.
            if (keySettings.hashDigest == 2) {
                var shead = GetHashForHash(key, passwordData, true)
                result = UByteArray(16)
                shead.copyInto(result, 0, 0, 16)
                return result
            }
                        
            // Recomputes D1 and D2 without using key and continues the chain to D3 and D4; the
            // caller copies only the first 16 bytes, which are D3.
            val pwHash = GetHashForHash(UByteArray(0), passwordData, false)
            val shead = GetHashForHash(pwHash, passwordData, false)
            var ivHash = GetHashForHash(shead, passwordData, false)
            val data = GetHashForHash(ivHash, passwordData, false)
                  // Combine the data
            var combinedData = UByteArray(ivHash.size + data.size)
            ivHash.copyInto(combinedData, 0, 0, ivHash.size)
            data.copyInto(combinedData, ivHash.size, 0, data.size)
            return combinedData
        }
        
        var iv: ByteArray? = null
        fun createEncryptionDataFromSalt(settings: RNCryptorSettings, salt: ByteArray, password: String, encryptionKey: ByteArray, iv: ByteArray) {
            var derivedKey: UByteArray
            var derivedIV: UByteArray
            // This lookup runs even when caching is off, so a secret that is already cached is
            // never added twice; when caching is on and there is a hit, derivation is skipped.
            val cached = TBAssetEncryptorDecryptor.cachedSecretFor(password, salt.toUByteArray())
            if (TBAssetEncryptorDecryptor.usedCachedSecrets() && cached != null) {
                derivedKey = cached.key
                derivedIV = cached.IV
            } else {
                derivedKey = RNOpenSSLCryptorGetKey(password, salt.toUByteArray(), settings.keySettings)
                derivedIV = RNOpenSSLCryptorGetIV(derivedKey, password, salt.toUByteArray(), settings.keySettings)
                if (cached == null) {
                    val newSecret = CachedSecret()
                    newSecret.password = password
                    newSecret.key = derivedKey
                    newSecret.IV = derivedIV
                    newSecret.salt = salt.toUByteArray()
                    TBAssetEncryptorDecryptor.addCachedSecret(newSecret)
                }
            }
            
            // Here encryptionKey needs at least 32 bytes and iv at least 16, or copyInto throws.
            // The other branch takes encryptionKey.size bytes, which must not exceed the derived
            // key length (16 in the MD5-only branch).
            if (settings.keySettings.usePBKDF2 == true) {
                derivedKey.toByteArray().copyInto(encryptionKey, 0, 0, 32)
                derivedKey.toByteArray().copyInto(iv, 0, 32, 48)
            } else {
                derivedKey.toByteArray().copyInto(encryptionKey, 0, 0, encryptionKey.size)
                derivedIV.toByteArray().copyInto(iv, 0, 0, 16)
            }
        }
    }
}
