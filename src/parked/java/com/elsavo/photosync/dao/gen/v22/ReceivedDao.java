/*
 * Maps Received entities to and from the RECEIVED table for the greenDAO AbstractDao base class,
 * following the same layout rule as the service DAO: ordinal n is bound at index n+1 and read at
 * offset+n. The transferred date is stored as an INTEGER count of milliseconds, and nullable
 * fields become SQL NULL. createTable also builds an index on SERVICE_INFO. No session is kept
 * here, so entities are not given one when attached.
 */
package com.elsavo.photosync.dao.gen.v22;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Date;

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
        public final static Property ServiceInfo = new Property(2, String.class, "serviceInfo", false, "SERVICE_INFO");
        public final static Property Transferred = new Property(3, Date.class, "transferred", false, "TRANSFERRED");
        public final static Property Filesize = new Property(4, Long.class, "filesize", false, "FILESIZE");
    };


    public ReceivedDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * The session goes only to the base class; this DAO keeps no field for it and does not
     * override attachEntity.
     */
    public ReceivedDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Only filename and serviceInfo are NOT NULL; transferred and filesize accept NULL and are
        // bound or read only when present.
        db.execSQL("CREATE TABLE " + constraint + "'RECEIVED' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'FILENAME' TEXT NOT NULL ," + // 1: filename
                "'SERVICE_INFO' TEXT NOT NULL ," + // 2: serviceInfo
                "'TRANSFERRED' INTEGER," + // 3: transferred
                "'FILESIZE' INTEGER);"); // 4: filesize
        // The same constraint string is applied to the index, so an ifNotExists call tolerates an
        // existing index as well as an existing table; queries filtering on SERVICE_INFO can use
        // this index.
        db.execSQL("CREATE INDEX " + constraint + "IDX_RECEIVED_SERVICE_INFO ON RECEIVED" +
                " (SERVICE_INFO);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Dropping a table in SQLite also removes its indexes, so IDX_RECEIVED_SERVICE_INFO goes
        // with it and needs no separate DROP INDEX.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'RECEIVED'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Received entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // bindString throws IllegalArgumentException on null, so filename and serviceInfo must be
        // set before the entity is saved.
        stmt.bindString(2, entity.getFilename());
        stmt.bindString(3, entity.getServiceInfo());
 
        Date transferred = entity.getTransferred();
        if (transferred != null) {
            // Dates are stored as epoch milliseconds from getTime; a Date 1500 ms after the epoch
            // is stored as 1500 and readEntity rebuilds it with new Date(1500).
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
        // A NULL transferred or filesize column comes back as null rather than 0 or a Date at the
        // epoch, because each is checked with isNull before reading.
        Received entity = new Received( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // filename
            cursor.getString(offset + 2), // serviceInfo
            cursor.isNull(offset + 3) ? null : new Date(cursor.getLong(offset + 3)), // transferred
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4) // filesize
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Received entity, int offset) {
        // Refreshes an existing instance in place through its setters, using the same column
        // mapping as the constructor form above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setFilename(cursor.getString(offset + 1));
        entity.setServiceInfo(cursor.getString(offset + 2));
        entity.setTransferred(cursor.isNull(offset + 3) ? null : new Date(cursor.getLong(offset + 3)));
        entity.setFilesize(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Received entity, long rowId) {
        // The rowid SQLite assigned on insert becomes the entity id and is returned as its key.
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
