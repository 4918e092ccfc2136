/*
 * Mutable record of a file name, an existence flag and a size; every field has a default.
 */
package com.elsavo.util

class FileInfo (var fileName : String = "", var exists : Boolean = false, var fileSize : Long = 0) {
}
