/*
 * Declares the JNI entry points of a native SMB client and loads the native libraries that back
 * them. Every operation takes an SMB URL, domain, username and password, returns nothing, and
 * reports its outcome through the listener passed in; some also take a log listener. The libraries
 * are loaded once, from the companion object's initializer, which runs the first time the class is
 * initialized. That load must succeed before any external method can be called.
 */
package com.elsavo.libsmb2

import android.util.Log
import com.elsavo.photosync.PhotoSyncApp
import org.apache.log4j.Logger

class LibSMB2 {

    external fun listShares(smburl:String, domain:String, username:String, password:String, listener: SMBListSharesListener, loglistener: SMBLogListener)
    external fun listFolder(smburl:String, domain:String, username:String, password:String, listener: SMBListFolderListener)
    external fun download(smburl:String, domain:String, username:String, password:String, listener: SMBDownloadListener)
    external fun downloadRange(smburl:String, domain:String, username:String, password:String, listener: SMBDownloadListener, offset:Long, length:Long)
    external fun upload(smburl:String, domain:String, username:String, password:String, listener: SMBStreamUploadListener, loglistener: SMBLogListener)
    external fun uploadWithFixedBlockSize(smburl:String, domain:String, username:String, password:String, listener: SMBStreamUploadListener, loglistener: SMBLogListener)
    external fun mkdir(smburl:String, domain:String, username:String, password:String, listener: SMBCommandListener)
    external fun rmdir(smburl:String, domain:String, username:String, password:String, listener: SMBCommandListener)
    external fun unlink(smburl:String, domain:String, username:String, password:String, listener: SMBCommandListener)
    external fun rename(smburl:String, domain:String, username:String, password:String, oldPath:String, newPath:String, listener: SMBCommandListener)
    external fun renameForce(smburl:String, domain:String, username:String, password:String, oldPath:String, newPath:String, listener: SMBCommandListener)
    external fun truncate(smburl:String, domain:String, username:String, password:String, toLength: Long, listener: SMBCommandListener)
    external fun downloadPeek(smburl:String, domain:String, username:String, password:String, maxSize: Long, listener: SMBDownloadPeekListener)
    external fun stat(smburl:String, domain:String, username:String, password:String, listener: SMBStatListener)
    external fun blockSizes(smburl:String, domain:String, username:String, password:String, listener: SMBBlockSizeListener)
    external fun optimizedWriteSize(smburl:String, domain:String, username:String, password:String, listener: SMBWriteSizeListener)
    external fun changeCreationDate(smburl:String, domain:String, username:String, password:String, creationDate: Long, listener: SMBCommandListener)
    external fun readlink(smburl:String, domain:String, username:String, password:String, listener: SMBReadLinkListener)

    companion object {
        init {
            try {
                // crypto, ssl and smb2 are loaded before android_smb; if any load throws, the
                // libraries after it in this block are not loaded.
                System.loadLibrary("crypto")
                System.loadLibrary("ssl")
                System.loadLibrary("smb2")
                // Loads our native lib
                System.loadLibrary("android_smb")
            } catch (error: UnsatisfiedLinkError) {
                // The link error is logged to both the Android log and log4j but not rethrown, so
                // the class still initializes and any later call to an external method fails with
                // its own UnsatisfiedLinkError.
                Log.e("LibSMB2", "Cannot load library" + PhotoSyncApp.getErrorMessage(error, ": "))
                Logger.getLogger("LibSMB2").error(PhotoSyncApp.logInfo + "Cannot load library" + PhotoSyncApp.getErrorMessage(error, ": "))
            }
        }
    }
}
