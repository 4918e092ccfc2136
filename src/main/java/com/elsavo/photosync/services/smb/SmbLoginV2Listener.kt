/*
 * Treats a completed share listing as a successful login and a listing failure as a login failure
 * with the same code and message.
 */
package com.elsavo.photosync.services.smb

import com.elsavo.libsmb2.SMBListSharesListener

class SmbLoginV2Listener(private val listener: SMBRESTClient.LoginListener?): SMBListSharesListener {
    override fun onListSharesSuccess() {
        listener?.onLoginSuccess()
    }

    override fun onListSharesFailure(code: Int, message: String) {
        listener?.onLoginFailure(code, message)
    }

    /**
     * Found shares are not needed to decide whether the login worked, so they are ignored.
     */
    override fun onShareFound(name: String, comment: String?, type: Long) {
    }
}
