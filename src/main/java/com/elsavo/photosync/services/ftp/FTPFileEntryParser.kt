/*
 * Contract for parsing FTP directory listings: readNextEntry reads raw entry text from a reader,
 * preParse transforms the collected lines, and parseFTPEntry maps one line to an FTPFile or
 * returns null.
 */
package com.elsavo.photosync.services.ftp

import java.io.BufferedReader
import java.io.IOException

interface FTPFileEntryParser {
    fun preParse(original: MutableList<String>): MutableList<String>

    fun parseFTPEntry(listEntry: String): FTPFile?

    @Throws(IOException::class)
    fun readNextEntry(reader: BufferedReader): String?
}
