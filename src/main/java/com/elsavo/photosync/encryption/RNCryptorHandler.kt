/*
 * Declares a single no-argument callback, handle, for implementers to provide.
 */
package com.elsavo.photosync.encryption

interface RNCryptorHandler {
    fun handle()
}
