/*
 * Callback that receives a ServiceRecord once its service has been resolved.
 */
package com.elsavo.photosync.zeroconf

interface ServiceRecordResolveListener {
    fun onServiceResolved(record: ServiceRecord)
}
