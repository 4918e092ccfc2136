/*
 * Stores one log record of automatic transfers as an ObjectBox entity. Each instance saves or
 * removes itself through the shared box store, and logtype holds one of the companion's LOGTYPE
 * codes.
 */
package com.elsavo.photosync.data

import io.objectbox.Box
import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id
import java.util.Date

@Entity
data class AutotransferLog(
    @Id var id: Long,
    var tstamp: Date,
    var logtype: Int,
    var message: String
) {
    /**
     * ObjectBox needs this no-argument constructor; id 0 makes put() assign a new id.
     */
    constructor(): this(0, Date(0), 0, "")

    fun save(): Long {
        val box: Box<AutotransferLog> = ObjectBox.boxStore.boxFor(AutotransferLog::class.java)
        return box.put(this)
    }

    fun delete(): Boolean {
        val box: Box<AutotransferLog> = ObjectBox.boxStore.boxFor(AutotransferLog::class.java)
        return box.remove(this)
    }


    companion object {
        const val LOGTYPE_TRIGGER = 1
        const val LOGTYPE_DECISION = 2
        const val LOGTYPE_INFO = 3
        const val LOGTYPE_TRANSFER = 4
    }
}
