/*
 * Writes Sent objects into the ObjectBox store. put sends the fields in two collect calls: the
 * first opens the put, and the second completes it and returns the stored id. Property ids are
 * copied once from Sent_.
 */
package com.elsavo.photosync.data;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

import java.util.Date;

/**
 * Cursor class for working with [Sent] entities.
 */
public final class SentCursor extends Cursor<Sent> {
    private static final Sent_.SentIdGetter ID_GETTER = Sent_.__ID_GETTER;

    private final static int __ID_mediastoreId = Sent_.mediastoreId.id;
    private final static int __ID_fullpath = Sent_.fullpath.id;
    private final static int __ID_filesize = Sent_.filesize.id;
    private final static int __ID_transferred = Sent_.transferred.id;
    private final static int __ID_configurationId = Sent_.configurationId.id;
    private final static int __ID_modified = Sent_.modified.id;
    private final static int __ID_delete = Sent_.delete.id;

    public SentCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, Sent_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(Sent entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * Puts an object into its box.
     *
     * @return The resulting ID of the object within the box.
     */
    @Override
    public final long put(Sent entity) {
        // A null fullpath gets id 0, so its slot is skipped and the property is left unset.
        String fullpath = entity.getFullpath();
        int __id1 = fullpath != null ? __ID_fullpath : 0;

        // The first slot group takes strings, so fullpath goes there. The long slots carry
        // mediastoreId, filesize, configurationId and delete; delete is a primitive boolean, never
        // null, so it is always written as 1 or 0.
        collect313311(cursor, 0, PUT_FLAG_FIRST,
                __id1, fullpath,
                0, null,
                0, null,
                0, null,
                __ID_mediastoreId, entity.getMediastoreId(),
                __ID_filesize, entity.getFilesize(),
                __ID_configurationId, entity.getConfigurationId(),
                __ID_delete, entity.getDelete() ? 1 : 0,
                0, 0,
                0, 0,
                0, 0,
                0, 0);

        Date transferred = entity.getTransferred();
        int __id5 = transferred != null ? __ID_transferred : 0;

        Date modified = entity.getModified();
        int __id12 = modified != null ? __ID_modified : 0;
                // Dates go in as epoch milliseconds, or are skipped when null. Passing the
                // entity's id makes the store update that record, or assign a new id when it is 0;
                // that id is then written back to the entity.
                long id = collect004000(cursor, entity.getId(), PUT_FLAG_COMPLETE,
                __id5, __id5 != 0 ? transferred.getTime() : 0,
                __id12, __id12 != 0 ? modified.getTime() : 0,
                0, 0,
                0, 0
        );

        entity.setId(id);
        return id;

    }

    static final class Factory implements CursorFactory<Sent> {
        @Override
        public Cursor<Sent> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new SentCursor(tx, cursor, boxStore);
        }
    }
}
