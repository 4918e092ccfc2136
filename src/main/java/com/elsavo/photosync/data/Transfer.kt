/*
 * ObjectBox entity logging one file transfer: its source and target paths, time, size, outcome and
 * message. It also holds to-one links to the sending and receiving PhotoSyncService. The relations
 * are created by hand in field initialisers, and saving or deleting goes through the shared
 * ObjectBox store. Date(0) and empty strings stand for unset values.
 */
package com.elsavo.photosync.data

import io.objectbox.BoxStore
import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id
import io.objectbox.relation.ToOne
import java.util.Date

@Entity
data class Transfer(
        @Id var id: Long = 0,
        var pathfrom: String = "",
        var pathto: String = "",
        var tstamp: Date = Date(0),
        var filesize: Long = 0,
        var success: Boolean = false,
        var msg: String = ""
) {
    /**
     * Initialised here, as ObjectBox's byte-code transform would do.
     */
    @JvmField
    var serviceTo: ToOne<PhotoSyncService> = ToOne(this, Transfer_.serviceTo)
    /**
     * This is built the same way as serviceTo, bound to the serviceFrom relation property.
     */
    @JvmField
    var serviceFrom: ToOne<PhotoSyncService> = ToOne(this, Transfer_.serviceFrom)

            /**
             * With id 0, put inserts and assigns a new id.
             */
            fun save() = ObjectBox.boxStore.boxFor(Transfer::class.java).put(this)
    fun delete() = ObjectBox.boxStore.boxFor(Transfer::class.java).remove(this)

    // required by ToOne to find the entity
    @JvmField
    @Transient
    var __boxStore: BoxStore? = null

}
