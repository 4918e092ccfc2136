/*
 * Holds a share's name, comment and raw type mask. The low two bits select one of four base types,
 * two high bits mark temporary and hidden shares, and toString joins name, comment and type name.
 */
package com.elsavo.libsmb2

/**
 * SMBShare class to represent a share name
 */
class SMBShare(var name: String, var comment: String, var type: Long) {

    val isTemporary: Boolean
        get() = type and SHARE_TYPE_TEMPORARY > 0

    val isHidden: Boolean
        get() = type and SHARE_TYPE_HIDDEN > 0

    /**
     * Only the low two bits are matched, and every value from 0 to 3 hits a branch. For example,
     * type 0x80000003 yields IPC, and isHidden is true for it.
     */
    val shareType: Long
        get() = if (type and 3L == SHARE_TYPE_DISKTREE) SHARE_TYPE_DISKTREE else if (type and 3L == SHARE_TYPE_PRINTQ) SHARE_TYPE_PRINTQ else if (type and 3L == SHARE_TYPE_DEVICE) SHARE_TYPE_DEVICE else if (type and 3L == SHARE_TYPE_IPC) SHARE_TYPE_IPC else SHARE_TYPE_DISKTREE

    val shareTypeString: String
        get() = if (shareType == SHARE_TYPE_DISKTREE) {
            "DISKTREE"
        } else if (shareType == SHARE_TYPE_PRINTQ) {
            "PRINTQ"
        } else if (shareType == SHARE_TYPE_DEVICE) {
            "DEVICE"
        } else if (shareType == SHARE_TYPE_IPC) {
            "IPC"
        } else {
            ""
        }

    override fun toString(): String {
        return "/$name ($comment) [$shareTypeString]"
    }

    companion object {
        val SHARE_TYPE_DISKTREE = 0x00000000L
        val SHARE_TYPE_PRINTQ = 0x00000001L
        val SHARE_TYPE_DEVICE = 0x00000002L
        val SHARE_TYPE_IPC = 0x00000003L
        val SHARE_TYPE_TEMPORARY = 0x40000000L
        val SHARE_TYPE_HIDDEN = 0x80000000L
    }
}
