/*
 * Writes CustomSubfolder objects (a name and a value string) to ObjectBox. put does this in a
 * single collect call and stores the assigned id on the object. The code is the same as
 * CustomFilenameCursor except for the entity type.
 */
package com.elsavo.photosync.data;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

/**
 * Cursor for letting ObjectBox write and read objects from/to the database.
 */
public final class CustomSubfolderCursor extends Cursor<CustomSubfolder> {



    private static final CustomSubfolder_.CustomSubfolderIdGetter ID_GETTER = CustomSubfolder_.__ID_GETTER;

    /**
     * Property ids from CustomSubfolder_, which are 2 for name and 3 for value.
     */
    private final static int __ID_name = CustomSubfolder_.name.id;
    private final static int __ID_value = CustomSubfolder_.value.id;

    public CustomSubfolderCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, CustomSubfolder_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(CustomSubfolder entity) {
        return ID_GETTER.getId(entity);
    }

    @Override
    public final long put(CustomSubfolder entity) {
        String name = entity.getName();
        // A null name or value sets its slot id to 0, so the store leaves that property out.
        int __id1 = name != null ? __ID_name : 0;
        String value = entity.getValue();
        int __id2 = value != null ? __ID_value : 0;

        // Two string slots are filled and every numeric slot is given id 0. FIRST together with
        // COMPLETE makes this one call the whole put.
        long __assignedId = collect313311(cursor, entity.getId(), io.objectbox.Cursor.PUT_FLAG_FIRST | io.objectbox.Cursor.PUT_FLAG_COMPLETE,
                __id1, name, __id2, value, 0, null, 0, null, 0, 0L, 0, 0L, 0, 0L, 0, 0, 0, 0, 0, 0, 0, 0.0F, 0, 0.0);
        // Writing the id back lets a new object, one with id 0, be found and updated later.
        entity.setId(__assignedId);

        return __assignedId;
    }


    static final class Factory implements CursorFactory<CustomSubfolder> {
        @Override
        public Cursor<CustomSubfolder> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new CustomSubfolderCursor(tx, cursor, boxStore);
        }
    }
}
