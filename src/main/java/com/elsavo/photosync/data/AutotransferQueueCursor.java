/*
 * Writes AutotransferQueue rows into the ObjectBox store. It takes its property ids and id getter
 * from AutotransferQueue_ and sends all fields in one put call.
 */
package com.elsavo.photosync.data;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

/**
* Database access for the AutotransferQueue class.
*
*/
public final class AutotransferQueueCursor extends Cursor<AutotransferQueue> {
    private final static AutotransferQueue_.AutotransferQueueIdGetter ID_GETTER = AutotransferQueue_.__ID_GETTER;
    private final static int __ID_sequence = AutotransferQueue_.sequence.id;
    private final static int __ID_filename = AutotransferQueue_.filename.id;
    private final static int __ID_mediastoreId = AutotransferQueue_.mediastoreId.id;
    private final static int __ID_autotransferId = AutotransferQueue_.autotransferId.id;

    static final class Factory implements CursorFactory<AutotransferQueue> {
        @Override
        public Cursor<AutotransferQueue> createCursor(Transaction tx, long cursorHandle, BoxStore boxStore) {
            return new AutotransferQueueCursor(tx, cursorHandle, boxStore);
        }
    }

    public AutotransferQueueCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, AutotransferQueue_.__INSTANCE, boxStore);
    }

    @Override
    public long getId(AutotransferQueue entity) {
        return ID_GETTER.getId(entity);
    }

    @Override
    public long put(AutotransferQueue entity) {
        String filename = entity.getFilename();
        // A null filename gets property id 0, so its slot is skipped rather than written.
        int __id3 = filename != null ? __ID_filename : 0;

        // A single call flagged as both first and complete. It carries the filename, then the
        // media store id, autotransfer id and sequence as numeric values with their property ids;
        // zero pairs fill the unused slots. The returned id is set back on the entity.
        long __id = collect313311(cursor, entity.getId(), PUT_FLAG_FIRST|PUT_FLAG_COMPLETE,
                __id3, filename, 0, null, 0, null, 0, null,
                __ID_mediastoreId, entity.getMediastoreId(), __ID_autotransferId, entity.getAutotransferId(),
                __ID_sequence, entity.getSequence(), 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0);
        entity.setId(__id);
        return __id;
    }
}
