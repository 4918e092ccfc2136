/*
 * Builds a pCloud access token from a JSON object, reading its id, device name and three dates,
 * with defaults for any missing field.
 */
package com.elsavo.photosync.services.pcloud.data

import com.elsavo.extensions.pCloudDateToCalendar
import java.util.Date
import org.json.JSONObject

/**
 * Class that represents a pCloud Access Token.
 */
class Token(data: JSONObject) {
    var tokenid = 0
    lateinit var device: String
    lateinit var created: Date
    lateinit var expires_inactive: Date
    lateinit var expires: Date

    init {
        tokenid = data.optInt("tokenid", 0)
        device = data.optString("device", "PhotoSync")
        // A missing date field passes an empty string to pCloudDateToCalendar, so the resulting
        // date depends on that extension.
        created = data.optString("created", "").pCloudDateToCalendar().time
        expires_inactive = data.optString("expires_inactive", "").pCloudDateToCalendar().time
        expires = data.optString("expires", "").pCloudDateToCalendar().time
    }
}
