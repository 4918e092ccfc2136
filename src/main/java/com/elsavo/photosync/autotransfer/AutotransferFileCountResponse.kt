/*
 * Callback that receives a finished count of objects.
 */
package com.elsavo.photosync.autotransfer

interface AutotransferFileCountResponse {
    fun onCountComplete(numberOfObjects: Int)
}
