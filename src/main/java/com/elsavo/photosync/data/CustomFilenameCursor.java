/*
 * Writes CustomFilename objects, each holding a name and a value string, into ObjectBox. put sends
 * both strings in one collect call and copies the assigned id back onto the object. The Factory
 * builds one cursor per transaction.
 */
package com.elsavo.photosync.data;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

/**
 * Cursor for letting ObjectBox write and read objects from/to the database.
 */
public final class CustomFilenameCursor extends Cursor<CustomFilename> {



    private static final CustomFilename_.CustomFilenameIdGetter ID_GETTER = CustomFilename_.__ID_GETTER;

    /**
     * Property ids from CustomFilename_: name is 2 and value is 3.
     */
    private final static int __ID_name = CustomFilename_.name.id;
    private final static int __ID_value = CustomFilename_.value.id;

    public CustomFilenameCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, CustomFilename_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(CustomFilename entity) {
        return ID_GETTER.getId(entity);
    }

    @Override
    public final long put(CustomFilename entity) {
        String name = entity.getName();
        // A null name gives id 0, so that slot is skipped and the property is left unset.
        int __id1 = name != null ? __ID_name : 0;
        String value = entity.getValue();
        int __id2 = value != null ? __ID_value : 0;

        // Only the first two of the three string slots are used. Every long, int, float and double
        // slot carries id 0 and is ignored.
        long __assignedId = collect313311(cursor, entity.getId(), io.objectbox.Cursor.PUT_FLAG_FIRST | io.objectbox.Cursor.PUT_FLAG_COMPLETE,
                __id1, name, __id2, value, 0, null, 0, null, 0, 0L, 0, 0L, 0, 0L, 0, 0, 0, 0, 0, 0, 0, 0.0F, 0, 0.0);
        // Stores the id the store chose, so the same object is updated, not duplicated, on the
        // next put.
        entity.setId(__assignedId);

        return __assignedId;
    }


    static final class Factory implements CursorFactory<CustomFilename> {
        @Override
        public Cursor<CustomFilename> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new CustomFilenameCursor(tx, cursor, boxStore);
        }
    }
}
