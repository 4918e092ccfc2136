/*
 * Sends SMB library log lines to the client's log4j logger at debug level, prefixed with the app's
 * log info.
 */
package com.elsavo.photosync.services.smb

import com.elsavo.libsmb2.SMBLogListener
import com.elsavo.photosync.PhotoSyncApp
import org.apache.log4j.Logger

class SmbLoginV2LogListener : SMBLogListener {
    override fun onLog(message: String) {
        if (Logger.getLogger(SMBRESTClient.TAG).isDebugEnabled()) {
            Logger.getLogger(SMBRESTClient.TAG).debug(PhotoSyncApp.INSTANCE.logInfo + message);
        }
    }
}
