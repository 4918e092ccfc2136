/*
 * Maps Received beans to and from the RECEIVED SQLite table using the same pattern: create and
 * drop the schema, bind fields for writes, read fields back from a cursor, and write the assigned
 * rowid into the entity after an insert. The transferred Date is stored as INTEGER milliseconds.
 * No session is stored and entities get no session hook, since Received has none.
 */
package com.elsavo.photosync.dao.gen.v5;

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
        /**
         * Ordinals 0 to 3 match the createTable column order and the readEntity cursor offsets,
         * and the bind index is ordinal plus one.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Filename = new Property(1, String.class, "filename", false, "FILENAME");
        public final static Property ErviceId = new Property(2, Long.class, "erviceId", false, "ERVICE_ID");
        /**
         * Stored as the epoch milliseconds from Date.getTime, in an INTEGER column.
         */
        public final static Property Transferred = new Property(3, java.util.Date.class, "transferred", false, "TRANSFERRED");
    };


    public ReceivedDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * The session goes only to the superclass; this DAO keeps no reference to it.
     */
    public ReceivedDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column order must stay aligned with Properties; '_id' is the rowid alias, so NULL ids
        // are assigned by SQLite.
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
        // Clears values left from the previous entity, so null fields skipped below end up NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // No null check: bindString rejects null, and FILENAME is NOT NULL.
        stmt.bindString(2, entity.getFilename());
 
        Long erviceId = entity.getErviceId();
        if (erviceId != null) {
            stmt.bindLong(3, erviceId);
        }
 
        java.util.Date transferred = entity.getTransferred();
        if (transferred != null) {
            // A Date holding 1000 ms binds 1000, and readEntity turns it back into new Date(1000);
            // null stays NULL.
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
        // Column n is read at offset + n; filename has no isNull check because its column is NOT
        // NULL.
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
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setFilename(cursor.getString(offset + 1));
        entity.setErviceId(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        // Overwrites every field of the given instance, so NULL columns reset the matching fields
        // to null.
        entity.setTransferred(cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Received entity, long rowId) {
        // Puts the SQLite rowid into the entity so that it now carries its key.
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
