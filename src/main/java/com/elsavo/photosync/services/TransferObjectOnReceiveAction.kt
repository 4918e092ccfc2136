/*
 * Starts the provider's transfer only when the intent's "class" extra equals the provider's simple
 * class name. A null intent or a missing extra yields null, which never matches.
 */
package com.elsavo.photosync.services

import android.content.Intent

class TransferObjectOnReceiveAction(
    private val intent: Intent?,
    private val provider: SendProvider
) {
    operator fun invoke() {
        val className = intent?.getStringExtra("class")
        if (provider.javaClass.simpleName == className) {
            provider.transferObject()
        }
    }
}
