package com.elsavo.photosync.services

import com.elsavo.photosync.PhotoSyncApp

import java.io.IOException
import java.util.ArrayList

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Album lists come as a JSON array of entries, or as an object with the list under "albums" and
 * the entity type under "mode" ("photos" for a photo library, otherwise folders). Entries with a
 * "uuid" are computer folders (title, path, uuid); the others are device albums (id, name, roll).
 * "type" is "folder" for folders, anything else is an album.
 */
internal fun albumListFromJSON(body: String): Pair<ArrayList<DeviceAlbum>, String> {
    val trimmed = body.trim()
    val entries: JSONArray
    var mode = ""
    if (trimmed.startsWith("{")) {
        val json = JSONObject(trimmed)
        mode = json.optString("mode", "")
        entries = json.optJSONArray("albums") ?: JSONArray()
    } else {
        entries = JSONArray(trimmed)
    }
    val albums = ArrayList<DeviceAlbum>()
    for (i in 0 until entries.length()) {
        val entry = entries.optJSONObject(i) ?: continue
        val isAlbum = entry.optString("type", "album") != "folder"
        if (entry.has("uuid")) {
            albums.add(ComputerFolder(entry.optString("title", ""), entry.optString("path", ""), entry.optString("uuid", ""), isAlbum))
        } else {
            albums.add(IOSAlbum(entry.optString("id", ""), entry.optString("name", ""), entry.optInt("roll", 0), isAlbum))
        }
    }
    return Pair(albums, mode)
}

internal class GetAlbumsDefaultCallback(private val listener: PhotoSyncRESTClientGetAlbumsListener?) : Callback {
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
