/*
 * Maps Received entities to the RECEIVED table through greenDAO's AbstractDao. The Properties
 * ordinals, the createTable columns, the bindValues parameter indexes (ordinal + 1) and the
 * readEntity cursor offsets must all agree. The transferred Date goes to and from an INTEGER
 * column of epoch milliseconds. createTable also builds an index on SERVICE_INFO.
 */
package com.elsavo.photosync.dao.gen.v21;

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
        public final static Property Transferred = new Property(3, java.util.Date.class, "transferred", false, "TRANSFERRED");
        public final static Property Filesize = new Property(4, Long.class, "filesize", false, "FILESIZE");
    };


    public ReceivedDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * The session goes only to the base class. This DAO keeps no reference to it and does not
     * override attachEntity.
     */
    public ReceivedDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The table and the SERVICE_INFO index are created by two statements in that order, and
        // both get the same IF NOT EXISTS prefix. With ifNotExists false and the table already
        // present, the first execSQL throws, and the index statement never runs.
        db.execSQL("CREATE TABLE " + constraint + "'RECEIVED' (" +
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'FILENAME' TEXT NOT NULL ," + // 1: filename
                "'SERVICE_INFO' TEXT NOT NULL ," + // 2: serviceInfo
                "'TRANSFERRED' INTEGER," + // 3: transferred
                "'FILESIZE' INTEGER);"); // 4: filesize
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_RECEIVED_SERVICE_INFO ON RECEIVED" +
                " (SERVICE_INFO);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // In SQLite, dropping the table also drops IDX_RECEIVED_SERVICE_INFO, so no separate index
        // drop is needed.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'RECEIVED'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Received entity) {
        // Resets every parameter to NULL, because the statement is reused. Otherwise a null
        // transferred or filesize would carry over the previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // filename and serviceInfo fill NOT NULL columns, and bindString throws if either is null.
        stmt.bindString(2, entity.getFilename());
        stmt.bindString(3, entity.getServiceInfo());
 
        java.util.Date transferred = entity.getTransferred();
        if (transferred != null) {
            // Stored as milliseconds since the epoch from getTime(). readEntity rebuilds the same
            // instant with new Date(millis).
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
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Received readEntity(Cursor cursor, int offset) {
        // When this entity's columns begin at cursor index 5, for example, filename comes from
        // column 6 and filesize comes from column 9.
        Received entity = new Received(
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
        // Refills an existing entity in place with the same column mapping as the constructor form
        // above. A NULL transferred or filesize becomes null.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setFilename(cursor.getString(offset + 1));
        entity.setServiceInfo(cursor.getString(offset + 2));
        entity.setTransferred(cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)));
        entity.setFilesize(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Received entity, long rowId) {
        // Copies SQLite's new rowid into the entity. Since _id is INTEGER PRIMARY KEY, the rowid
        // is the key itself.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Received entity) {
        // A null entity gives a null key instead of throwing.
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
