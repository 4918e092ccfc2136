/*
 * Stores a titled key pair in ObjectBox, with the key fields held in the form PhotoSyncApp.decrypt
 * reads. The PEM getters return the decrypted text, and toString builds a display label from the
 * translated algorithm name.
 */
package com.elsavo.photosync.data

import com.elsavo.extensions.translationForResourceName
import com.elsavo.photosync.PhotoSyncApp
import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id

@Entity
data class Keypair(
    @Id var id: Long = 0,
    var title: String = "",
    var algorithm: String = "",
    var keySize: Int = 0,
    var privateKey: String = "",
    var publicKey: String = ""
){

    fun save() : Long {
        return ObjectBox.boxStore.boxFor(Keypair::class.java).put(this)
    }

    fun delete() : Boolean {
        return ObjectBox.boxStore.boxFor(Keypair::class.java).remove(this)
    }

    fun getPrivateKeyPEM(): String? {
        // Returns whatever decrypt yields, including null, without further checks.
        return PhotoSyncApp.decrypt(privateKey)
    }

    fun getPublicKeyPEM(): String? {
        return PhotoSyncApp.decrypt(publicKey)
    }

    override fun toString() : String {
        val algorithmName = algorithm.translationForResourceName(PhotoSyncApp.appContext)
        // Only "rsa" gets the size appended, so keySize 2048 gives "<translated name> (2048
        // Bits)"; any other algorithm shows the translated name alone.
        return if (algorithm == "rsa") {
            return "$algorithmName ($keySize Bits)"
        }else{
            return algorithmName
        }
    }
}
