/*
 * Abstract header base holding a protocol signature, raw bytes and a validity check.
 */
package com.elsavo.libsmb2

import okio.ByteString

abstract class SMBHeaderBase {
    lateinit var protocol: ByteString
    protected lateinit var data: ByteArray
    abstract fun isValid(): Boolean
}
