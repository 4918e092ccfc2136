/*
 * Forwards SMB library log messages to debug logging under SMBRESTClient.TAG with the app's log
 * prefix, building the string only when debug is enabled.
 */
package com.elsavo.photosync.services.smb

import com.elsavo.libsmb2.SMBLogListener
import com.elsavo.photosync.PhotoSyncApp

import org.apache.log4j.Logger

internal class UploadLogListener : SMBLogListener {
    override fun onLog(message: String) {
        if (Logger.getLogger(SMBRESTClient.TAG).isDebugEnabled) {
            Logger.getLogger(SMBRESTClient.TAG).debug(PhotoSyncApp.INSTANCE.logInfo + message)
        }
    }
}
