package com.elsavo.photosync.services.onedrive

/**
 * scribejava API of the Microsoft identity platform for the China national cloud.
 */
class OneDriveApiCN private constructor() : OneDriveApi("login.chinacloudapi.cn") {

    companion object {
        private val INSTANCE by lazy { OneDriveApiCN() }

        @JvmStatic
        fun instance(): OneDriveApiCN = INSTANCE
    }
}
