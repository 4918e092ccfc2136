/*
 * Single-method callback interface that receives log text as plain strings.
 */
package com.elsavo.libsmb2

interface SMBLogListener {
    fun onLog(message: String)
}
