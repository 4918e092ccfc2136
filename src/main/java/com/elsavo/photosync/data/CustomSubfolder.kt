/*
 * Stores a name/value pair in ObjectBox, persisted and removed through its own box by save and
 * delete.
 */
package com.elsavo.photosync.data

import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id

@Entity
data class CustomSubfolder(@Id var id: Long = 0,
                           var name : String = "",
                           var value : String = ""){

    fun save() : Long {
        // ObjectBox assigns a new id on put when id is 0; otherwise the existing record is
        // overwritten.
        return ObjectBox.boxStore.boxFor(CustomSubfolder::class.java).put(this)
    }

    fun delete() : Boolean {
        return ObjectBox.boxStore.boxFor(CustomSubfolder::class.java).remove(this)
    }
}
