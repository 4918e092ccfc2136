/*
 * Maps ManualDevice objects to rows of the MANUAL_DEVICE table. createTable and dropTable run the
 * DDL, bindValues writes an entity into a prepared insert or update statement, and the readKey and
 * readEntity overloads rebuild objects from cursor columns. The ordinals in Properties, the
 * columns in CREATE TABLE, the binding indexes and the cursor offsets must all agree. Property
 * ordinal n is read at cursor column offset+n and bound at index n+1. The key is the _id row id,
 * which is written back into the entity after an insert.
 */
package com.elsavo.photosync.dao.gen.v10;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "MANUAL_DEVICE".
*/
public class ManualDeviceDao extends AbstractDao<ManualDevice, Long> {

    public static final String TABLENAME = "MANUAL_DEVICE";

    /**
     * Properties of entity ManualDevice.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinal 0 is the primary key, stored in the column named _id.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Devicename = new Property(1, String.class, "devicename", false, "DEVICENAME");
        public final static Property System = new Property(2, String.class, "system", false, "SYSTEM");
        public final static Property Devicetype = new Property(3, String.class, "devicetype", false, "DEVICETYPE");
        public final static Property Address = new Property(4, String.class, "address", false, "ADDRESS");
        public final static Property Port = new Property(5, Integer.class, "port", false, "PORT");
    };


    public ManualDeviceDao(DaoConfig config) {
        super(config);
    }
    
    public ManualDeviceDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The four text columns are NOT NULL, while _id and PORT may be null.
        db.execSQL("CREATE TABLE " + constraint + "'MANUAL_DEVICE' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'DEVICENAME' TEXT NOT NULL ," + // 1: devicename
                "'SYSTEM' TEXT NOT NULL ," + // 2: system
                "'DEVICETYPE' TEXT NOT NULL ," + // 3: devicetype
                "'ADDRESS' TEXT NOT NULL ," + // 4: address
                "'PORT' INTEGER);"); // 5: port
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'MANUAL_DEVICE'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, ManualDevice entity) {
        // The statement is reused across entities. Without clearing it, a null id or port would
        // keep the previous entity's value instead of binding NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // Binding indexes are 1-based. A null id stays unbound and so NULL, and SQLite then
            // assigns a new row id to the INTEGER PRIMARY KEY.
            stmt.bindLong(1, id);
        }
        // Android's bindString rejects null with IllegalArgumentException, so each of these four
        // getters must return a value.
        stmt.bindString(2, entity.getDevicename());
        stmt.bindString(3, entity.getSystem());
        stmt.bindString(4, entity.getDevicetype());
        stmt.bindString(5, entity.getAddress());
 
        Integer port = entity.getPort();
        if (port != null) {
            // The Integer is widened to long. A null port stays unbound and is stored as NULL.
            stmt.bindLong(6, port);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset lets this table's columns start later in a joined row. For example, with offset 6
        // the _id is read from column 6.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public ManualDevice readEntity(Cursor cursor, int offset) {
        // The nullable id and port are checked with isNull first, so NULL comes back as null
        // rather than as a number.
        ManualDevice entity = new ManualDevice( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // devicename
            cursor.getString(offset + 2), // system
            cursor.getString(offset + 3), // devicetype
            cursor.getString(offset + 4), // address
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5) // port
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, ManualDevice entity, int offset) {
        // Overwrites every field of an existing object in place instead of allocating a new one.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setDevicename(cursor.getString(offset + 1));
        entity.setSystem(cursor.getString(offset + 2));
        entity.setDevicetype(cursor.getString(offset + 3));
        entity.setAddress(cursor.getString(offset + 4));
        entity.setPort(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
     }
    
    @Override
    protected Long updateKeyAfterInsert(ManualDevice entity, long rowId) {
        // For example, a row id of 42 sets the entity id to 42 and returns 42 as its key.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(ManualDevice entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override    
    protected boolean isEntityUpdateable() {
        // true means existing rows may be rewritten by key through update.
        return true;
    }
    
}
