/*
 * Writes Transfer entities into an ObjectBox store through a native cursor handle. The nested
 * Factory gives the store a new TransferCursor for each transaction and raw handle. put first
 * saves any unsaved PhotoSyncService targets of the two to-one relations. It then sends the field
 * values in two collect calls, the first opening the record and the second completing it with the
 * id. Finally it writes the returned id back and attaches the entity to the store. The numeric
 * property ids come from the Transfer_ metadata and are read once into static fields.
 */
package com.elsavo.photosync.data;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;
import io.objectbox.relation.ToOne;

import java.util.Date;

/**
 * Cursor implementation for "Transfer".
 */
@SuppressWarnings("unused")
public final class TransferCursor extends Cursor<Transfer> {

    /**
     * Delegates to the id getter shared with Transfer_, which returns Transfer.getId().
     */
    @Override public long getId(Transfer entity) {
        return ID_GETTER.getId(entity);
    }

    public TransferCursor(Transaction tx, long rawCursor, BoxStore boxStore) {
        super(tx, rawCursor, Transfer_.__INSTANCE, boxStore);
    }

    static final class Factory implements CursorFactory<Transfer> {
        @Override
        public Cursor<Transfer> createCursor(Transaction tx, long rawCursor, BoxStore boxStore) {
            return new TransferCursor(tx, rawCursor, boxStore);
        }
    }

    private static final Transfer_.TransferIdGetter ID_GETTER = Transfer_.__ID_GETTER;

    /**
     * These cached property ids come from Transfer_, so pathfrom is 2 and serviceToId is 9. put
     * passes them to say which column each value fills.
     */
    private static final int __ID_pathfrom = Transfer_.pathfrom.id;
    private static final int __ID_pathto = Transfer_.pathto.id;
    private static final int __ID_tstamp = Transfer_.tstamp.id;
    private static final int __ID_filesize = Transfer_.filesize.id;
    private static final int __ID_success = Transfer_.success.id;
    private static final int __ID_msg = Transfer_.msg.id;
    private static final int __ID_serviceFromId = Transfer_.serviceFromId.id;
    private static final int __ID_serviceToId = Transfer_.serviceToId.id;

    @Override
    public long put(Transfer entity) {
        ToOne<PhotoSyncService> serviceFrom = entity.serviceFrom;
        // A related PhotoSyncService is saved first when the ToOne reports that it needs one, so
        // its target id is known before this row records it. The target cursor is closed in
        // finally even if saving fails.
        if (serviceFrom != null && serviceFrom.internalRequiresPutTarget()) {
            Cursor<PhotoSyncService> targetCursor = getRelationTargetCursor(PhotoSyncService.class);
            try {
                serviceFrom.internalPutTarget(targetCursor);
            } finally {
                targetCursor.close();
            }
        }
        ToOne<PhotoSyncService> serviceTo = entity.serviceTo;
        if (serviceTo != null && serviceTo.internalRequiresPutTarget()) {
            Cursor<PhotoSyncService> targetCursor = getRelationTargetCursor(PhotoSyncService.class);
            try {
                serviceTo.internalPutTarget(targetCursor);
            } finally {
                targetCursor.close();
            }
        }

        String pathfrom = entity.getPathfrom();
        // A property id of 0 marks the slot unused, so a null string is left out instead of
        // stored.
        int __id2 = pathfrom != null ? __ID_pathfrom : 0;
        String pathto = entity.getPathto();
        int __id3 = pathto != null ? __ID_pathto : 0;
        String msg = entity.getMsg();
        int __id7 = msg != null ? __ID_msg : 0;

        // The three strings, the file size, both relation target ids and success go in the first
        // call, with success stored as 1 or 0. The remaining slots are padded with zeros and
        // nulls.
        collect313311(cursor, 0, PUT_FLAG_FIRST,
                __id2, pathfrom, __id3, pathto, __id7, msg,
                0, null, __ID_filesize, entity.getFilesize(), __ID_serviceFromId, entity.serviceFrom.getTargetId(), __ID_serviceToId, entity.serviceTo.getTargetId(), __ID_success, entity.getSuccess() ? 1 : 0,
                0, 0, 0, 0, 0, 0.0F,
                0, 0.0);

        Date tstamp = entity.getTstamp();
        int __id4 = tstamp != null ? __ID_tstamp : 0;

        // The timestamp is stored as epoch milliseconds from Date.getTime(), and skipped when it
        // is null. The call returns the id the row was stored under, which is copied back onto the
        // entity.
        long id = collect004000(cursor, entity.getId(), PUT_FLAG_COMPLETE,
                __id4, __id4 != 0 ? tstamp.getTime() : 0, 0, 0, 0, 0, 0, 0);
        entity.setId(id);

        // Stores the cursor's BoxStore reference in the entity's __boxStore field.
        attachEntity(entity);
        return id;
    }

    private void attachEntity(Transfer entity) {
        entity.__boxStore = boxStoreForEntities;
    }
}
