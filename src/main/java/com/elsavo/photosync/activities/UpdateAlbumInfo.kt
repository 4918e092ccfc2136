/*
 * Sets the album info text. For albuminfoType 1 it uses the translated free-space format, filled
 * with the formatted size from the second value of availableStorageSpace, and for any other type
 * it uses albuminfoText as it stands.
 */
package com.elsavo.photosync.activities

import com.elsavo.extensions.formattedFileSize
import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.R
import com.elsavo.photosync.usb.USBDeviceManager

suspend fun PhotoSyncMainActivity.updateAlbumInfo() {
    if (albuminfoType == 1) {
        get_albumInfo().text =
            String.format(
                resourceTranslation(R.string.free_space),
                USBDeviceManager.availableStorageSpace().second.formattedFileSize()
            )
    }
    else {
        get_albumInfo().text = albuminfoText
    }
}
