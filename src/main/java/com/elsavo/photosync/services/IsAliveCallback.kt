package com.elsavo.photosync.services

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.zeroconf.ServiceRecord

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Any successful answer to "alive" counts as the record being reachable.
 */
internal class IsAliveCallback(private val listener: PhotoSyncServiceRecordIsAliveListener?, private val record: ServiceRecord) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        listener?.onFailure(record, PhotoSyncApp.getExceptionMessage(e, "Error: "))
    }

    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response) {
        val success = response.isSuccessful
        val code = response.code
        response.close()
        if (success) {
            listener?.onSuccess(record)
        } else {
            listener?.onFailure(record, "Error $code")
        }
    }
}
