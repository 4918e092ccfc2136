/*
 * Callback contract for share listing: each found share, then success or failure.
 */
package com.elsavo.libsmb2

interface SMBListSharesListener {
    fun onShareFound(name: String, comment: String?, type: Long)
    fun onListSharesSuccess()
    fun onListSharesFailure(code: Int, message: String)
}
