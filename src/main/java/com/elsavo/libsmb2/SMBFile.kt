/*
 * Holds one directory entry's name, type code, size and timestamps in seconds, and derives type
 * checks and Date views from them.
 */
package com.elsavo.libsmb2

import java.util.Date

class SMBFile(filename:String, filetype:Long, filesize:Long, datecreated:Long, datemodified:Long) {
    var name: String = filename
    var type: Long = filetype
    var size: Long = filesize
    var created: Long = datecreated
    var modified: Long = datemodified

    val isDirectory:Boolean
        get() = type == SMBFile.TYPE_DIRECTORY.toLong()

    val isFile:Boolean
        get() = type == SMBFile.TYPE_FILE.toLong()

    val isLink:Boolean
        get() = type == SMBFile.TYPE_LINK.toLong()

    /**
     * Timestamps are in seconds and Date expects milliseconds, so a value of 1000 becomes
     * Date(1000000).
     */
    val dateCreated:Date
        get() = Date(created*1000)

    val dateModified:Date
        get() = Date(modified*1000)

    /**
     * Only files show size, creation date and type; other entries print just their name.
     */
    override fun toString(): String {
        if(isFile) return "$name ($size) [$dateCreated] [type=$type]"
        else return name
    }

    companion object {
        val TYPE_FILE = 0
        val TYPE_DIRECTORY = 1
        val TYPE_LINK = 2
    }
}
