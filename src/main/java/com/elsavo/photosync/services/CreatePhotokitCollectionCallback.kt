package com.elsavo.photosync.services

import com.elsavo.photosync.PhotoSyncApp

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class CreatePhotokitCollectionCallback(private val listener: PhotoSyncRESTClientCreateAlbumListener?) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        listener?.onFailure(PhotoSyncApp.getExceptionMessage(e, "Error: "))
    }

    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response) {
        val success = response.isSuccessful
        val code = response.code
        response.close()
        if (success) {
            listener?.onSuccess()
        } else {
            listener?.onFailure("Error $code")
        }
    }
}
