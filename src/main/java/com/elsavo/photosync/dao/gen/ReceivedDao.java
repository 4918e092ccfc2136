/*
 * Maps Received objects to rows of the SQLite table RECEIVED through greenDAO's AbstractDao, keyed
 * by a Long id. createTable also builds an index on SERVICE_INFO, bindValues writes an entity's
 * fields as statement parameters, and the readEntity methods rebuild entities from a cursor.
 * Property ordinals, column order, bind indexes (ordinal + 1) and cursor offsets all follow one
 * shared order. Unlike PhotoSyncServiceDao, this DAO keeps no session field and does not pass a
 * session to its entities.
 */
package com.elsavo.photosync.dao.gen;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table RECEIVED.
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
        public final static Property ServiceInfo = new Property(2, String.class, "serviceInfo", false, "SERVICE_INFO");
        /**
         * Date is stored as a long count of milliseconds since the epoch, not as text.
         */
        public final static Property Transferred = new Property(3, java.util.Date.class, "transferred", false, "TRANSFERRED");
        public final static Property Filesize = new Property(4, Long.class, "filesize", false, "FILESIZE");
    }


    public ReceivedDao(DaoConfig config) {
        super(config);
    }
    
    public ReceivedDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The same IF NOT EXISTS prefix is applied to the index, so a repeated call skips both
        // statements. SQLite removes the index together with its table, which is why dropTable
        // drops only the table.
        db.execSQL("CREATE TABLE " + constraint + "'RECEIVED' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'FILENAME' TEXT NOT NULL ," + // 1: filename
                "'SERVICE_INFO' TEXT NOT NULL ," + // 2: serviceInfo
                "'TRANSFERRED' INTEGER," + // 3: transferred
                "'FILESIZE' INTEGER);"); // 4: filesize
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_RECEIVED_SERVICE_INFO" +
                " ON RECEIVED" +
                " (SERVICE_INFO);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a missing table raises an SQL error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'RECEIVED'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Received entity) {
        // Clears values left from an earlier entity, so a null transferred or filesize is stored
        // as NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Filename and serviceInfo fill NOT NULL columns and are bound with no null check;
        // Android's bindString rejects null.
        stmt.bindString(2, entity.getFilename());
        stmt.bindString(3, entity.getServiceInfo());
 
        java.util.Date transferred = entity.getTransferred();
        if (transferred != null) {
            // getTime gives milliseconds since the epoch; a Date at 1500 ms after it is stored as
            // 1500 and read back as new Date(1500).
            stmt.bindLong(4, transferred.getTime());
        }
 
        Long filesize = entity.getFilesize();
        if (filesize != null) {
            stmt.bindLong(5, filesize);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column of the entity's block; a NULL there gives null rather than
        // 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Received readEntity(Cursor cursor, int offset) {
        // Reads the five columns in constructor order; nullable columns are checked with isNull,
        // while filename and serviceInfo are read directly because their columns are NOT NULL.
        Received entity = new Received( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // filename
            cursor.getString(offset + 2), // serviceInfo
            cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)), // transferred
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4) // filesize
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Received entity, int offset) {
        // Fills an existing entity in place with the same offsets and null rules as the
        // constructor-based readEntity.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setFilename(cursor.getString(offset + 1));
        entity.setServiceInfo(cursor.getString(offset + 2));
        entity.setTransferred(cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)));
        entity.setFilesize(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Received entity, long rowId) {
        // Writes the rowid SQLite assigned back into the entity, so an entity inserted with a null
        // id gets its key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Received entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returns true; Received has the setters that updateKeyAfterInsert and the in-place
        // readEntity use.
        return true;
    }
    
}
