package com.elsavo.photosync.inapp.playstore

import android.text.TextUtils
import android.util.Base64

import com.elsavo.photosync.PhotoSyncApp

import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.Signature
import java.security.SignatureException
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec

import org.apache.log4j.Logger

/**
 * Signature verification of in-app purchase data on the device.
 */
object Security {
    private const val TAG = "IABUtil/Security"
    private const val KEY_FACTORY_ALGORITHM = "RSA"
    private const val SIGNATURE_ALGORITHM = "SHA1withRSA"

    /**
     * Verifies that the data was signed with the given signature.
     * @param base64PublicKey the base64-encoded public key to use for verifying.
     * @param signedData the signed JSON string (signed, not encrypted)
     * @param signature the signature for the data, signed with the private key
     * @return false if any input is empty or the signature does not match
     */
    @JvmStatic
    fun verifyPurchase(
        base64PublicKey: String?, signedData: String, signature: String?
    ): Boolean {
        // Any missing input fails verification and returns false without building a key or
        // throwing.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey)
            || TextUtils.isEmpty(signature)
        ) {
            Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + "Purchase verification failed: missing data.")
            return false
        }
        // A malformed key is not reported as false. generatePublicKey throws
        // IllegalArgumentException, and that propagates out of verifyPurchase.
        val key = generatePublicKey(base64PublicKey)
        return verify(key, signedData, signature)
    }

    /**
     * Generates a PublicKey instance from a string containing the
     * Base64-encoded public key.
     *
     * @param encodedPublicKey Base64-encoded public key
     * @throws IllegalArgumentException if encodedPublicKey is invalid
     */
    fun generatePublicKey(encodedPublicKey: String?): PublicKey {
        return try {
            val decodedKey = Base64.decode(encodedPublicKey, Base64.NO_WRAP)
            val keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM)
            // The decoded bytes must be an X.509 SubjectPublicKeyInfo encoding of an RSA key, or
            // InvalidKeySpecException is raised.
            keyFactory.generatePublic(X509EncodedKeySpec(decodedKey))
        } catch (e: NoSuchAlgorithmException) {
            // "RSA" is guaranteed to be available.
            throw RuntimeException(e)
        } catch (e: InvalidKeySpecException) {
            Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + "Invalid key specification.")
            throw IllegalArgumentException(e)
        }
    }

    /**
     * Verifies that the signature matches the computed
     * signature on the data.  Returns true if the data is correctly signed.
     *
     * @param publicKey public key to verify with
     * @param signedData signed data
     * @param signature Base64-encoded signature
     * @return true if the data and signature match
     */
    fun verify(publicKey: PublicKey, signedData: String, signature: String?): Boolean {
        val signatureBytes: ByteArray
        try {
            val signatureAlgorithm = Signature.getInstance(SIGNATURE_ALGORITHM)
            signatureAlgorithm.initVerify(publicKey)
            // The data is hashed as its UTF-8 bytes, so the JSON must be passed exactly as it was
            // signed, not re-serialized.
            signatureAlgorithm.update(signedData.toByteArray())
            // Invalid base64 makes Base64.decode throw IllegalArgumentException. That is not
            // caught below, so it reaches the caller.
            signatureBytes = Base64.decode(signature, Base64.NO_WRAP)
            if (!signatureAlgorithm.verify(signatureBytes)) {
                Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + "Signature verification failed.")
                return false
            }
            return true
        } catch (e: NoSuchAlgorithmException) {
            Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + "NoSuchAlgorithmException.")
        } catch (e: InvalidKeyException) {
            Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + "Invalid key specification.")
        } catch (e: SignatureException) {
            Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + "Signature exception.")
        }
        // This is reached only after one of the caught exceptions. Each one is logged and reported
        // as a failed verification rather than rethrown.
        return false
    }
}
