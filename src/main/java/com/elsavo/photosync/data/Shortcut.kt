/*
 * ObjectBox entity for a saved shortcut, holding its kind, its position and the ids of a service
 * and a service configuration. It reads and writes itself through the shared ObjectBox store.
 */
package com.elsavo.photosync.data

import io.objectbox.annotation.Id

@io.objectbox.annotation.Entity
data class Shortcut(
        @Id var id: Long = 0,
        var type: Long = -1,
        var order: Long = -1,
        var serviceIdentifier: Long = -1,
        var serviceConfigurationIdentifier: Long = -1) {

    companion object {
        const val SHORTCUT_ID = "shortcut_id"
        const val SHORTCUT_TYPE = "shortcut_type"
        const val SHORTCUT_ORDER = "shortcut_order"
        const val SHORTCUT_SERVICE = "shortcut_service"
        const val SHORTCUT_SERVICECONFIGURATION = "shortcut_serviceconf"

        /**
         * These are the values expected in type. The default of -1 matches neither of them.
         */
        const val TYPE_QUICKTRANSFER = 0L
        const val TYPE_RECEIVE = 1L
    }

    /**
     * With id 0, put inserts and assigns a new id; otherwise it overwrites the stored object.
     */
    fun save() = ObjectBox.boxStore.boxFor(Shortcut::class.java).put(this)
    fun delete() = ObjectBox.boxStore.boxFor(Shortcut::class.java).remove(this)

}
