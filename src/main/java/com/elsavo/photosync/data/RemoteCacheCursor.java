/*
 * Writes RemoteCache entities to ObjectBox in one collect call carrying both the first and
 * complete flags, then writes the id returned by the store back to the entity. The filename, file
 * size and added date are placed by property id from RemoteCache_, with nulls given id 0 so their
 * slots are skipped. The nested Factory builds this cursor for a transaction.
 */
package com.elsavo.photosync.data;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

import java.util.Date;

/**
 * Cursor class for RemoteCache.
 * Implementation detail to put and get entities to/from the database.
 */
public final class RemoteCacheCursor extends Cursor<RemoteCache> {
    /**
     * Same getter instance RemoteCache_ exposes, so ids are read the same way everywhere.
     */
    private static final RemoteCache_.RemoteCacheIdGetter ID_GETTER = RemoteCache_.__ID_GETTER;

    private final static int __ID_filename = RemoteCache_.filename.id;
    private final static int __ID_filesize = RemoteCache_.filesize.id;
    private final static int __ID_added = RemoteCache_.added.id;

    public RemoteCacheCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, RemoteCache_.__INSTANCE, boxStore);
    }

    @Override
    public long getId(RemoteCache entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * Only one collect call is needed, so there is no pending put to open or close across calls.
     */
    @Override
    public long put(RemoteCache entity) {
        String filename = entity.getFilename();
        int __id2 = filename != null ? __ID_filename : 0;
        Date added = entity.getAdded();
        // A null date gets id 0 and a value of 0, so getTime is called only on a non-null date.
        int __id4 = added != null ? __ID_added : 0;

        // The date is stored as milliseconds in a long slot; the unused string and numeric slots
        // pass 0.
        long __assignedId = collect313311(cursor, entity.getId(), PUT_FLAG_FIRST | PUT_FLAG_COMPLETE,
                __id2, filename, 0, null, 0, null,
                0, null, __ID_filesize, entity.getFilesize(), __id4, __id4 != 0 ? added.getTime() : 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        // Keeps the entity's id in step with the store so the next put updates this row.
        entity.setId(__assignedId);

        return __assignedId;
    }

    static final class Factory implements CursorFactory<RemoteCache> {
        @Override
        public Cursor<RemoteCache> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new RemoteCacheCursor(tx, cursor, boxStore);
        }
    }
}
