/*
 * Adapts an untyped owner producer into a ViewModelStoreOwner supplier. A null or non-owner result
 * throws on the cast.
 */
package com.elsavo.photosync.fragments

import androidx.lifecycle.ViewModelStoreOwner

class ViewModelStoreOwnerProducer(private val ownerProducer: () -> Any?) : () -> ViewModelStoreOwner {
    override fun invoke(): ViewModelStoreOwner {
        return ownerProducer() as ViewModelStoreOwner
    }
}
