package com.elsavo.photosync.services.onedrive

/**
 * scribejava API of the Microsoft identity platform for the Germany national cloud.
 */
class OneDriveApiDE private constructor() : OneDriveApi("login.microsoftonline.de") {

    companion object {
        private val INSTANCE by lazy { OneDriveApiDE() }

        @JvmStatic
        fun instance(): OneDriveApiDE = INSTANCE
    }
}
