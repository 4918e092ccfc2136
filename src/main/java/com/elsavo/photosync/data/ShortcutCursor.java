/*
 * Writes Shortcut objects into an ObjectBox store. Every data field is a long, so put sends them
 * and the entity id in one collect004000 call. That call both opens and completes the write, and
 * the returned id is copied back onto the entity.
 */
package com.elsavo.photosync.data;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

/**
 * Cursor for Shortcut class
 */
public final class ShortcutCursor extends Cursor<Shortcut> {
    private static final Shortcut_.ShortcutIdGetter ID_GETTER = Shortcut_.__ID_GETTER;
    private static final int __ID_type = Shortcut_.type.id;
    private static final int __ID_serviceIdentifier = Shortcut_.serviceIdentifier.id;
    private static final int __ID_serviceConfigurationIdentifier = Shortcut_.serviceConfigurationIdentifier.id;
    private static final int __ID_order = Shortcut_.order.id;

    public ShortcutCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, Shortcut_.__INSTANCE, boxStore);
    }

    @Override
    public long getId(Shortcut entity) {
        return ID_GETTER.getId(entity);
    }

    @Override
    public long put(Shortcut entity) {
        // Combining PUT_FLAG_FIRST and PUT_FLAG_COMPLETE makes this single call the whole put. The
        // argument order differs from ordinal order because each value is matched by its property
        // id. An entity id of 0 gets a new id assigned.
        long id = collect004000(cursor, entity.getId(), PUT_FLAG_FIRST | PUT_FLAG_COMPLETE, __ID_type, entity.getType(), __ID_order, entity.getOrder(), __ID_serviceIdentifier, entity.getServiceIdentifier(), __ID_serviceConfigurationIdentifier, entity.getServiceConfigurationIdentifier());
        // Storing the returned id makes a later put of the same object update this row.
        entity.setId(id);
        return id;
    }

    static final class Factory implements CursorFactory<Shortcut> {
        @Override
        public Cursor<Shortcut> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new ShortcutCursor(tx, cursor, boxStore);
        }
    }
}
