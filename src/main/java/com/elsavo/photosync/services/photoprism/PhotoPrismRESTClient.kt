/*
 * Extends the WebDAV client with PhotoPrism upload headers and a single process-wide instance.
 * additionalUploadHeaders adds the capture time and favourite flag for each uploaded media file.
 * getInstance creates the shared client on its first call and afterwards applies any given
 * settings to that same object instead of building a new one.
 */
package com.elsavo.photosync.services.photoprism

import com.elsavo.extensions.secondsSince1970
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.services.webdav.WebDAVRESTClient

class PhotoPrismRESTClient : WebDAVRESTClient {

    constructor() : super()

    constructor(settings: ServiceConfiguration) : super(settings)

    constructor(server: String,
                port: Int,
                username: String,
                password: String,
                useSSL: Boolean,
                directory: String,
                keyfile: String,
                passPhrase: String) : super(server, port, username, password, useSSL, directory, keyfile, passPhrase)

    override fun additionalUploadHeaders(mediaFile: MediaFile): MutableMap<String, String> {
        val map: MutableMap<String, String> = HashMap()
        // The capture time is sent as whole seconds since 1970 with a fixed fraction, so
        // 1600000000 becomes "1600000000.00". The same value goes into both time headers.
        map["X-RecordTime"] = "" + mediaFile.taken.secondsSince1970() + ".00"
        map["X-OC-MTime"] = "" + mediaFile.taken.secondsSince1970() + ".00"
        // The favourite flag is sent as "1" or "0".
        val useSftpUploadInt = if (mediaFile.isFavorite) 1 else 0
        map["X-Favorite"] = "" + useSftpUploadInt
        return map
    }

    companion object {

        val TAG = "PhotoPrismRESTClient"

        private var _client: PhotoPrismRESTClient? = null

        fun getInstance(settings: ServiceConfiguration?): PhotoPrismRESTClient {
            // A first call with null settings uses the no-argument constructor. Later calls with
            // null leave the existing client's configuration unchanged.
            if (_client == null) {
                if (settings != null) {
                    _client = PhotoPrismRESTClient(settings)
                } else {
                    _client = PhotoPrismRESTClient()
                }
            } else {
                if (settings != null) {
                    _client?.initWithSettings(settings)
                }
            }
            return _client!!
        }
    }
}
