/*
 * Stores a titled geographic point with a resolution and the id of a linked autotransfer record,
 * saved and removed through its ObjectBox box.
 */
package com.elsavo.photosync.data

import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id

@Entity
data class Location(
    @Id var id: Long = 0,
    var latitude: Double = 0.0,
    var longitude: Double = 0.0,
    var resolution: Double = 0.0,
    var title: String = "",
    var autotransferId: Long = 0,
) {
    fun save() : Long {
        // Inserts when id is 0 and returns the new id; otherwise updates the stored location.
        return ObjectBox.boxStore.boxFor(Location::class.java).put(this)
    }

    fun delete() : Boolean {
        return ObjectBox.boxStore.boxFor(Location::class.java).remove(this)
    }
}
