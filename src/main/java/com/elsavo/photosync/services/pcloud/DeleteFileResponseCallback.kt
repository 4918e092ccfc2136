/*
 * Turns the reply to a delete request into DeleteFileListener calls. A transport error or a
 * missing or unreadable JSON body gives status -1. A parsed result of 0 gives success with code 0,
 * and any other result is passed on with the client's text for that code.
 */
package com.elsavo.photosync.services.pcloud

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.apache.log4j.Logger

internal class DeleteFileResponseCallback(private val listener: AbstractPhotoSyncTransferClient.DeleteFileListener?, private val client: PCloudRESTClient): Callback {
    override fun onFailure(call: Call, e: IOException) {
        Logger.getLogger(PCloudRESTClient.TAG).error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(e, "Cannot delete file: "))
        listener?.onFileDeleteFailure(-1, PhotoSyncApp.getExceptionMessage(e, "Cannot delete file: "))
    }

    override fun onResponse(call: Call, response: Response) {
        response.body?.also {
            // Only the result field of RESdeletefile is used; an IOException while reading or
            // parsing yields null and falls through to the generic failure.
            val result = try { client.kotlinJSONMapper.readValue(it.string(), RESdeletefile::class.java).result } catch (e: IOException) { null }
            result?.toInt()?.also { r ->
                if (r == 0) {
                    listener?.onFileDeleteSuccess(0, "success")
                    return
                }
                else {
                    listener?.onFileDeleteFailure(r, client.pCloudErrorText(r))
                    return
                }
            }
        }
        // Reached when the body or result is missing or unreadable; reports status -1.
        listener?.onFileDeleteFailure(-1, "Error deleting file")
    }

}
