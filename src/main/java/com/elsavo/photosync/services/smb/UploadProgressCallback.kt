/*
 * Turns curl upload progress into a ratio for the upload listener.
 */
package com.elsavo.photosync.services.smb

import com.elsavo.photosync.curl.Curl
import com.elsavo.photosync.services.ProgressRequestEntity

class UploadProgressCallback(
    private val changeListener: ProgressRequestEntity.UploadListener?
) : Curl.Progress {

    override fun callback(dltotal: Double, dlnow: Double, ultotal: Double, ulnow: Double): Int {
        // A zero total reports 0.0 instead of dividing by zero; 50 of 200 bytes gives 0.25.
        val result = if (ultotal > 0.0) ulnow / ultotal else 0.0
        changeListener?.onChange(result)
        return 0 // no aborting
    }
}
