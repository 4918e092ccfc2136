/*
 * Maps AutoTransferQueue entities to rows of AUTO_TRANSFER_QUEUE through greenDAO's AbstractDao,
 * using one column order across Properties, createTable, bindValues and both readEntity overloads.
 * Each row holds a sequence, a filename and two long ids, mediastoreId and autotransferId, and
 * each of those ids gets its own index when the table is created. Inserts bind values and then
 * copy the new row id back into the entity through updateKeyAfterInsert.
 */
package com.elsavo.photosync.dao.gen;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "AUTO_TRANSFER_QUEUE".
 */
public class AutoTransferQueueDao extends AbstractDao<AutoTransferQueue, Long> {

    public static final String TABLENAME = "AUTO_TRANSFER_QUEUE";

    /**
     * Properties of entity AutoTransferQueue.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Sequence = new Property(1, int.class, "sequence", false, "SEQUENCE");
        public final static Property Filename = new Property(2, String.class, "filename", false, "FILENAME");
        public final static Property MediastoreId = new Property(3, long.class, "mediastoreId", false, "MEDIASTORE_ID");
        /**
         * A plain indexed INTEGER column with no declared foreign key, so the schema itself does
         * not tie this value to any AUTO_TRANSFER row.
         */
        public final static Property AutotransferId = new Property(4, long.class, "autotransferId", false, "AUTOTRANSFER_ID");
    }


    public AutoTransferQueueDao(DaoConfig config) {
        super(config);
    }
    
    public AutoTransferQueueDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'AUTO_TRANSFER_QUEUE' (" +
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'SEQUENCE' INTEGER NOT NULL ," + // 1: sequence
                "'FILENAME' TEXT NOT NULL ," + // 2: filename
                "'MEDIASTORE_ID' INTEGER NOT NULL ," + // 3: mediastoreId
                "'AUTOTRANSFER_ID' INTEGER NOT NULL );"); // 4: autotransferId
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_AUTO_TRANSFER_QUEUE_MEDIASTORE_ID ON AUTO_TRANSFER_QUEUE" +
                " (MEDIASTORE_ID);");
        // Both index statements reuse the IF NOT EXISTS prefix, so with ifNotExists true an
        // existing table and its indexes are left alone instead of causing a failure on the index
        // names.
        db.execSQL("CREATE INDEX " + constraint + "IDX_AUTO_TRANSFER_QUEUE_AUTOTRANSFER_ID ON AUTO_TRANSFER_QUEUE" +
                " (AUTOTRANSFER_ID);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Dropping the table in SQLite also drops its two indexes, so no separate DROP INDEX is
        // needed.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'AUTO_TRANSFER_QUEUE'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, AutoTransferQueue entity) {
        // Cleared because a reused statement would otherwise keep the previous entity's id in
        // parameter 1 when this entity's id is null.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getSequence());
        // A null filename makes bindString throw, in line with the NOT NULL column.
        stmt.bindString(3, entity.getFilename());
        // Parameters 4 and 5 are ordinals 3 and 4 plus one.
        stmt.bindLong(4, entity.getMediastoreId());
        stmt.bindLong(5, entity.getAutotransferId());
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public AutoTransferQueue readEntity(Cursor cursor, int offset) {
        // Columns are read from offset + ordinal, so with offset 0 filename comes from column 2
        // and autotransferId from column 4.
        AutoTransferQueue entity = new AutoTransferQueue(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getInt(offset + 1), // sequence
            cursor.getString(offset + 2), // filename
            cursor.getLong(offset + 3), // mediastoreId
            cursor.getLong(offset + 4) // autotransferId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, AutoTransferQueue entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setSequence(cursor.getInt(offset + 1));
        entity.setFilename(cursor.getString(offset + 2));
        entity.setMediastoreId(cursor.getLong(offset + 3));
        entity.setAutotransferId(cursor.getLong(offset + 4));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(AutoTransferQueue entity, long rowId) {
        // The insert's row id equals _id because _id is declared INTEGER PRIMARY KEY.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(AutoTransferQueue entity) {
        // A null entity yields a null key rather than an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
