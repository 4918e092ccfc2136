/*
 * Holds the metadata of one camera file. It is built either from a PTP object ID alone or from a
 * path, name, size, dates and a protection flag.
 */
package com.elsavo.camerasupport

class CameraFile {
    lateinit var path : String
    lateinit var name : String
    var size : Long = 0         /* for files */
    var dateCreated : Long = 0  /* for files */
    var dateModified : Long = 0  /* for files */
    var protected : Boolean = false
    var isFile : Boolean = false
    var ptpObjectID : Int = 0

    /**
     * Leaves path and name unset, so reading them directly throws until they are assigned.
     */
    constructor(ptpObjectID : Int) {
        this.isFile = true
        this.ptpObjectID = ptpObjectID
    }


    constructor(path : String, filename : String,
        filesize : Long,
        datecreated : Long,
        datemodified : Long,
        protected : Boolean) {
        this.isFile = true
        this.path = path
        this.name = filename
        this.size = filesize
        this.dateCreated = datecreated
        this.dateModified = datemodified
        this.protected = protected
        this.isFile = true
    }

    override public fun toString() : String {
        // The isInitialized checks print an empty string for an unset path or name instead of
        // throwing.
        return (if (this::path.isInitialized) path else "") + " " + (if (this::name.isInitialized) name else "") + " (" + size + ") [" + dateCreated + "] (" + protected + ")"
    }
}
