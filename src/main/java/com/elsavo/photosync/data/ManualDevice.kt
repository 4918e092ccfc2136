package com.elsavo.photosync.data

import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id

/* ObjectBox entity */
@Entity
data class ManualDevice(
    @Id var id: Long = 0,
    var devicename: String = "",
    var system: String = "",
    var devicetype: String = "",
    var address: String = "",
    var port: Int = 0
    ) {

    /**
     * Save an instance of [ManualDevice], replacing the
     * existing values when an entity with that [id] already exists.
     */
    fun save(): Long {
        // put inserts a new row when id is 0 and returns its new id; any other id overwrites that
        // row.
        return ObjectBox.boxStore.boxFor(ManualDevice::class.java).put(this)
    }

    /**
     * Remove an entity from the database.
     */
    fun delete(): Boolean {
        // Returns false when no stored row has this id.
        return ObjectBox.boxStore.boxFor(ManualDevice::class.java).remove(this)
    }
}
