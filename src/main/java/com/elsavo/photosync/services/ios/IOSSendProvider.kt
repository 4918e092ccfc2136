/*
 * Reuses the computer send provider for iOS targets, switching the add-folder and folder-name
 * prompts to album wording and reporting that folders can be created.
 */
package com.elsavo.photosync.services.ios

import androidx.annotation.StringRes
import com.elsavo.photosync.R
import com.elsavo.photosync.services.computer.ComputerSendProvider
import com.elsavo.photosync.zeroconf.ServiceRecord

class IOSSendProvider : ComputerSendProvider {
    constructor() : super()
    constructor(s: ServiceRecord) : super(s)
    constructor(isCamera: Boolean) : super(isCamera)

    @StringRes
    override fun resAddNewFolder(): Int = R.string.add_new_album

    @StringRes
    override fun resEnterFolderName(): Int = R.string.enter_album_name

    override fun canCreateFolders(): Boolean = true
}
