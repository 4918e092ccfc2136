/*
 * Maps Received objects to the RECEIVED table for greenDAO's AbstractDao. bindValues writes the
 * four fields to statement parameters 1 to 4, and the readEntity methods read cursor columns
 * offset to offset+3; both follow the order of Properties and of the CREATE TABLE statement. Dates
 * are stored in an INTEGER column as milliseconds since the epoch. Unlike PhotoSyncServiceDao,
 * this class keeps no session and attaches none to its entities.
 */
package com.elsavo.photosync.dao.gen.v7;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "RECEIVED".
*/
public class ReceivedDao extends AbstractDao<Received, Long> {

    public static final String TABLENAME = "RECEIVED";

    /**
     * Properties of entity Received.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Filename = new Property(1, String.class, "filename", false, "FILENAME");
        /**
         * ErviceId is a plain nullable Long column, and no foreign key or relationship is declared
         * for it here.
         */
        public final static Property ErviceId = new Property(2, Long.class, "erviceId", false, "ERVICE_ID");
        public final static Property Transferred = new Property(3, java.util.Date.class, "transferred", false, "TRANSFERRED");
    };


    public ReceivedDao(DaoConfig config) {
        super(config);
    }
    
    public ReceivedDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Apart from the key, FILENAME is the only NOT NULL column; ERVICE_ID and TRANSFERRED may
        // be NULL.
        db.execSQL("CREATE TABLE " + constraint + "'RECEIVED' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'FILENAME' TEXT NOT NULL ," + // 1: filename
                "'ERVICE_ID' INTEGER," + // 2: erviceId
                "'TRANSFERRED' INTEGER);"); // 3: transferred
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'RECEIVED'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Received entity) {
        // Resets all four parameters to NULL, so a null id, erviceId or transferred is stored as
        // NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Filename is bound without a null check, matching its NOT NULL column.
        stmt.bindString(2, entity.getFilename());
 
        Long erviceId = entity.getErviceId();
        if (erviceId != null) {
            stmt.bindLong(3, erviceId);
        }
 
        java.util.Date transferred = entity.getTransferred();
        if (transferred != null) {
            // The Date is stored as epoch milliseconds, e.g. a Date one second after the epoch
            // binds 1000.
            stmt.bindLong(4, transferred.getTime());
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Received readEntity(Cursor cursor, int offset) {
        Received entity = new Received( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // filename
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // erviceId
            cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)) // transferred
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Received entity, int offset) {
        // Applies the same mapping as the constructing readEntity to an existing entity.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setFilename(cursor.getString(offset + 1));
        entity.setErviceId(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setTransferred(cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Received entity, long rowId) {
        // Copies the rowid that SQLite assigned into the entity's id after an insert.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Received entity) {
        // A null entity gives a null key.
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
