package com.elsavo.photosync.services

import com.elsavo.photosync.zeroconf.ServiceRecord

/**
 * Liveness result for a service record. Both outcomes hand back the record.
 */
interface PhotoSyncServiceRecordIsAliveListener {
    fun onSuccess(rec: ServiceRecord)
    fun onFailure(rec: ServiceRecord, status: String)
}
