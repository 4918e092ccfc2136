/*
 * Stores one queued file of an automatic transfer as an ObjectBox entity, linked to a MediaStore
 * item and a transfer by id and carrying a sequence number; save() inserts or updates it and
 * delete() removes it.
 */
package com.elsavo.photosync.data

import io.objectbox.Box
import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id

@Entity
data class AutotransferQueue(
    @Id var id: Long,
    var sequence: Int,
    var filename: String,
    var mediastoreId: Long,
    var autotransferId: Long
) {
    constructor(): this(0, 0, "", 0, 0)

    fun save(): Long {
        val box: Box<AutotransferQueue> = ObjectBox.boxStore.boxFor(AutotransferQueue::class.java)
        return box.put(this)
    }

    fun delete(): Boolean {
        val box: Box<AutotransferQueue> = ObjectBox.boxStore.boxFor(AutotransferQueue::class.java)
        return box.remove(this)
    }
}
