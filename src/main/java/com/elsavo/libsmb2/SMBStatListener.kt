package com.elsavo.libsmb2

/**
 * Callback hook for use with SMBClient stat and fstat calls
 */
interface SMBStatListener {

    /**
     * Each timestamp arrives as a whole part plus a matching _nsec part.
     */
    fun onStatSuccess(
        type: Int,
        nlink: Int,
        ino: Long,
        size: Long,
        atime: Long,
        atime_nsec: Long,
        mtime: Long,
        mtime_nsec: Long,
        ctime: Long,
        ctime_nsec: Long,
        btime: Long,
        btime_nsec: Long
    )

    fun onStatFailure(code: Int, message: String)
}
