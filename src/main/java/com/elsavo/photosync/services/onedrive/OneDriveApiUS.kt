package com.elsavo.photosync.services.onedrive

/**
 * scribejava API of the Microsoft identity platform for the US Government national cloud.
 */
class OneDriveApiUS private constructor() : OneDriveApi("login-us.microsoftonline.com") {

    companion object {
        private val INSTANCE by lazy { OneDriveApiUS() }

        @JvmStatic
        fun instance(): OneDriveApiUS = INSTANCE
    }
}
