/*
 * Stores a name/value pair in ObjectBox; save puts it into its box and delete removes it.
 */
package com.elsavo.photosync.data

import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id

@Entity
data class CustomFilename(@Id var id: Long = 0,
                          var name : String = "",
                          var value : String = ""){

    fun save() : Long {
        // Inserts the record when id is 0 and returns the assigned id; otherwise updates it.
        return ObjectBox.boxStore.boxFor(CustomFilename::class.java).put(this)
    }

    fun delete() : Boolean {
        return ObjectBox.boxStore.boxFor(CustomFilename::class.java).remove(this)
    }
}
