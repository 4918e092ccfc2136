package com.elsavo.photosync.data

import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id
import java.util.Date

/* ObjectBox entity */
@Entity
data class Sent(
    @Id var id: Long = 0,
    var mediastoreId: Long = 0,
    var fullpath: String = "",
    var filesize: Long = 0,
    var transferred: Date = Date(0),
    var configurationId: Long = 0,
    var modified: Date = Date(0),
    var delete: Boolean = false
    ) {

    /**
     * Save an instance of [Sent], replacing the
     * existing values when an entity with that [id] already exists.
     */
    fun save(): Long {
        // Inserts when id is 0 and returns the new id; otherwise overwrites that row.
        return ObjectBox.boxStore.boxFor(Sent::class.java).put(this)
    }

    /**
     * Remove an entity from the database.
     */
    fun delete(): Boolean {
        // This method is separate from the stored delete property of the same name.
        return ObjectBox.boxStore.boxFor(Sent::class.java).remove(this)
    }
}
