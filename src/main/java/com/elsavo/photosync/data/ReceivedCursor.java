/*
 * Writes Received entities to ObjectBox in a single collect call that both opens and completes the
 * put. The path and service strings, the file size and the transfer date go into their slots by
 * property id from Received_, and nulls become id 0 so their slots are skipped. The returned id is
 * written back to the entity, and the nested Factory builds this cursor for a transaction.
 */
package com.elsavo.photosync.data;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

import java.util.Date;

/**
 * Cursor class for Received.
 * Implementation detail to put and get entities to/from the database.
 */
public final class ReceivedCursor extends Cursor<Received> {
    /**
     * Same getter instance that Received_.getIdGetter returns.
     */
    private static final Received_.ReceivedIdGetter ID_GETTER = Received_.__ID_GETTER;

    /**
     * Property ids resolved once from Received_.
     */
    private final static int __ID_fullpath = Received_.fullpath.id;
    private final static int __ID_serviceInfo = Received_.serviceInfo.id;
    private final static int __ID_filesize = Received_.filesize.id;
    private final static int __ID_transferred = Received_.transferred.id;

    public ReceivedCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, Received_.__INSTANCE, boxStore);
    }

    @Override
    public long getId(Received entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * One call is enough here, so it carries both PUT_FLAG_FIRST and PUT_FLAG_COMPLETE along with
     * the entity's id.
     */
    @Override
    public long put(Received entity) {
        String fullpath = entity.getFullpath();
        int __id2 = fullpath != null ? __ID_fullpath : 0;
        String serviceInfo = entity.getServiceInfo();
        int __id3 = serviceInfo != null ? __ID_serviceInfo : 0;
        Date transferred = entity.getTransferred();
        // A null date gets id 0 and its value slot is 0, so getTime is never called on null.
        int __id5 = transferred != null ? __ID_transferred : 0;

        // The date is stored as its millisecond time in a long slot; unused string and numeric
        // slots pass 0.
        long __assignedId = collect313311(cursor, entity.getId(), PUT_FLAG_FIRST | PUT_FLAG_COMPLETE,
                __id2, fullpath, __id3, serviceInfo, 0, null,
                0, null, __ID_filesize, entity.getFilesize(), __id5, __id5 != 0 ? transferred.getTime() : 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        // Keeps the entity's id in step with the store so the next put updates this row.
        entity.setId(__assignedId);

        return __assignedId;
    }

    static final class Factory implements CursorFactory<Received> {
        @Override
        public Cursor<Received> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new ReceivedCursor(tx, cursor, boxStore);
        }
    }
}
