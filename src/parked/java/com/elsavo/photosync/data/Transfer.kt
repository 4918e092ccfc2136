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
     * ObjectBox fills these relations on the entity; reading one earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var serviceTo: ToOne<PhotoSyncService>
    lateinit var serviceFrom: ToOne<PhotoSyncService>

            fun save() = ObjectBox.boxStore.boxFor(Transfer::class.java).put(this)
    fun delete() = ObjectBox.boxStore.boxFor(Transfer::class.java).remove(this)

    // required by ToOne to find the entity
    @JvmField
    @Transient
    var __boxStore: BoxStore? = null

}
