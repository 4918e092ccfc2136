/*
 * Maps Received objects to rows of the RECEIVED table for the greenDAO AbstractDao base class,
 * following the same pattern as PhotoSyncServiceDao. createTable and dropTable manage the table,
 * bindValues writes an entity's fields as statement parameters, and readEntity builds or fills an
 * entity from a cursor row. Column positions follow the Property ordinals, with bind indices one
 * higher, and dates are kept as INTEGER milliseconds.
 */
package com.elsavo.photosync.dao.gen.v16;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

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
         * This Date property is stored in an INTEGER column as milliseconds since the epoch, taken
         * from Date.getTime.
         */
        public final static Property Transferred = new Property(3, java.util.Date.class, "transferred", false, "TRANSFERRED");
    };


    public ReceivedDao(DaoConfig config) {
        super(config);
    }
    
    public ReceivedDao(DaoConfig config, DaoSession daoSession) {
        // The session is only passed to the base class and is not kept, because there is no
        // attachEntity override here that would hand it to the entity.
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // FILENAME and SERVICE_INFO are NOT NULL, matching the unchecked bindString calls in
        // bindValues, while TRANSFERRED may be NULL.
        db.execSQL("CREATE TABLE " + constraint + "'RECEIVED' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'FILENAME' TEXT NOT NULL ," + // 1: filename
                "'SERVICE_INFO' TEXT NOT NULL ," + // 2: serviceInfo
                "'TRANSFERRED' INTEGER);"); // 3: transferred
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_RECEIVED_SERVICE_INFO" +
                " ON RECEIVED" +
                " (SERVICE_INFO);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'RECEIVED'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Received entity) {
        // Clearing first makes a skipped id or transferred parameter NULL instead of a value left
        // over from earlier binding.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindString(2, entity.getFilename());
        stmt.bindString(3, entity.getServiceInfo());
 
        java.util.Date transferred = entity.getTransferred();
        if (transferred != null) {
            // For example, a Date 1500 ms past the epoch is stored as 1500, and readEntity turns
            // 1500 back into an equal Date.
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
        // A NULL TRANSFERRED column gives a null Date. Filename and serviceInfo are read without a
        // null check because their columns are NOT NULL.
        Received entity = new Received( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // filename
            cursor.getString(offset + 2), // serviceInfo
            cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)) // transferred
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Received entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setFilename(cursor.getString(offset + 1));
        entity.setServiceInfo(cursor.getString(offset + 2));
        entity.setTransferred(cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Received entity, long rowId) {
        // The row id SQLite assigned on insert becomes the entity's id.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Received entity) {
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
