package com.elsavo.photosync.data

import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id
import java.util.Date

/* ObjectBox entity */
@Entity
data class RemoteCache(
    @Id var id: Long = 0,
    var filename: String = "",
    var filesize: Long = 0,
    var added: Date = Date(0)
    ) {

    /**
     * Save an instance of [RemoteCache], replacing the
     * existing values when an entity with that [id] already exists.
     */
    fun save(): Long {
        // Inserts when id is 0 and returns the new id; otherwise overwrites that row.
        return ObjectBox.boxStore.boxFor(RemoteCache::class.java).put(this)
    }

    /**
     * Remove an entity from the database.
     */
    fun delete(): Boolean {
        // Returns false when no stored row has this id.
        return ObjectBox.boxStore.boxFor(RemoteCache::class.java).remove(this)
    }
}
