/*
 * Reads a user's upload-status JSON object into plain fields, each kept at its default (empty
 * string, false or 0) when its key or nested object is missing.
 */
package com.elsavo.photosync.services.flickr

import org.json.JSONObject

class FlickrUploadStatus(userdata: JSONObject) {
    var userId: String = ""
    var username: String = ""
    var isPro: Boolean = false
    var maxFilesize: Long = 0
    var maxVideosize: Long = 0
    var setsCreated: Long = 0
    var setsRemaining: Long = 0
    var videosUploaded: Long = 0
    var videosRemaining: Long = 0

    init {
        this.userId = userdata.optString("id")
        // Any non-zero ispro value means pro; a missing key reads as 0, so false.
        this.isPro = userdata.optInt("ispro") != 0

        var obj = userdata.optJSONObject("username")
        if (obj != null) {
            this.username = obj.optString("_content")
        }

        obj = userdata.optJSONObject("filesize")
        if (obj != null) {
            this.maxFilesize = obj.optLong("maxbytes")
        }
        obj = userdata.optJSONObject("videosize")
        if (obj != null) {
            this.maxVideosize = obj.optLong("maxbytes")
        }

        obj = userdata.optJSONObject("sets")
        if (obj != null) {
            this.setsCreated = obj.optLong("created")
            // The text "lots" maps to Long.MAX_VALUE; otherwise optLong gives 0 for a missing or
            // non-numeric value.
            if (obj.optString("remaining") == "lots") {
                this.setsRemaining = Long.MAX_VALUE
            } else {
                this.setsRemaining = obj.optLong("remaining")
            }
        }

        obj = userdata.optJSONObject("videos")
        if (obj != null) {
            this.videosUploaded = obj.optLong("uploaded")
            if (obj.optString("remaining") == "lots") {
                this.videosRemaining = Long.MAX_VALUE
            } else {
                this.videosRemaining = obj.optLong("remaining")
            }
        }
    }
}
