package com.elsavo.photosync.services

import com.elsavo.photosync.PhotoSyncApp

import java.io.IOException
import java.util.ArrayList

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.json.JSONException

internal class GetAlbumsFromPhotokitCallback(private val listener: PhotoSyncRESTClientGetAlbumsListener?) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        listener?.onFailure(PhotoSyncApp.getExceptionMessage(e, "Error: "))
    }

    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response) {
        if (response.isSuccessful) {
            try {
                val body = response.body?.string() ?: ""
                response.close()
                val (albums, mode) = albumListFromJSON(body)
                listener?.onAlbumList(albums, mode)
            } catch (e: JSONException) {
                listener?.onFailure(PhotoSyncApp.getExceptionMessage(e, "Error: "))
            }
        } else {
            listener?.onFailure("Error " + response.code)
            response.close()
        }
    }
}
