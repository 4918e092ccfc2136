package com.elsavo.photosync.data

import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id
import java.util.Date

/* ObjectBox entity */
@Entity
data class Received(
    @Id var id: Long = 0,
    var fullpath: String = "",
    var serviceInfo: String = "",
    var filesize: Long = 0,
    var transferred: Date = Date(0)
    ) {

    /**
     * Save an instance of [Received], replacing the
     * existing values when an entity with that [id] already exists.
     */
    fun save(): Long {
        // Inserts when id is 0 and returns the new id; any other id overwrites that row.
        return ObjectBox.boxStore.boxFor(Received::class.java).put(this)
    }

    /**
     * Remove an entity from the database.
     */
    fun delete(): Boolean {
        // Returns false when no stored row has this id.
        return ObjectBox.boxStore.boxFor(Received::class.java).remove(this)
    }
}
