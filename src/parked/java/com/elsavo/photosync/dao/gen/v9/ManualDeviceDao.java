/*
 * Maps ManualDevice objects to rows of the MANUAL_DEVICE table and back. Each Property ordinal is
 * the column's position: bindValues writes column n to statement parameter n+1, and both
 * readEntity forms read column n at cursor index offset+n. createTable makes the id column an
 * INTEGER PRIMARY KEY, so a row inserted without an id gets a new rowid. updateKeyAfterInsert then
 * copies that rowid back into the entity.
 */
package com.elsavo.photosync.dao.gen.v9;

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
         * Ordinal 0 and the "_id" column must line up with parameter 1 in bindValues and offset+0
         * in readKey and readEntity.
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
        // '_id' INTEGER PRIMARY KEY makes the column SQLite's rowid. The four text columns reject
        // NULL, while PORT may hold NULL.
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

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, ManualDevice entity) {
        // Clearing first matters when a statement is reused: a null id or port leaves its
        // parameter NULL instead of keeping the value bound for the previous entity.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Android's bindString throws on a null value, so these four getters must return non-null
        // strings, which matches the NOT NULL columns.
        stmt.bindString(2, entity.getDevicename());
        stmt.bindString(3, entity.getSystem());
        stmt.bindString(4, entity.getDevicetype());
        stmt.bindString(5, entity.getAddress());
 
        Integer port = entity.getPort();
        if (port != null) {
            // The Integer port is widened to long for binding; a null port leaves parameter 6
            // NULL, since bindings were cleared above.
            stmt.bindLong(6, port);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The offset lets this row be read from a cursor whose entity columns do not start at 0.
        // For example, with offset 3 the id is at column 3 and the port at column 8.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public ManualDevice readEntity(Cursor cursor, int offset) {
        // The isNull checks keep NULL id and port values as null instead of turning them into
        // numbers. The string columns are read directly.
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
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ManualDevice entity, int offset) {
        // Overwrites all six fields of an existing object from the cursor row. Unlike the
        // constructor form, it reuses the object the caller already holds.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setDevicename(cursor.getString(offset + 1));
        entity.setSystem(cursor.getString(offset + 2));
        entity.setDevicetype(cursor.getString(offset + 3));
        entity.setAddress(cursor.getString(offset + 4));
        entity.setPort(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(ManualDevice entity, long rowId) {
        // Because _id is the rowid, the rowId returned by the insert is the key. Storing it on the
        // entity lets the same object be updated or deleted afterwards.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(ManualDevice entity) {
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
        // Returning true allows update calls on this table.
        return true;
    }
    
}
