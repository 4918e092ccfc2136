package com.elsavo.libsmb2

/**
 * Success carries the negotiated version string and failure carries an Error.
 */
interface SMBNegotiationListener {
    fun onSMBNegotiationSuccess(smbVersion: String)
    fun onSMBNegotiationError(error: Error)
}
