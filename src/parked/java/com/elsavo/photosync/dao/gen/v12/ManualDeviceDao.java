/*
 * Maps ManualDevice objects to rows of the MANUAL_DEVICE table and back. Properties fixes each
 * field's position and column name, and createTable and dropTable issue the DDL. bindValues fills
 * insert and update statements in that column order, while both readEntity forms and readKey read
 * a cursor row starting at a given offset. After an insert, updateKeyAfterInsert copies the new
 * row id into the entity.
 */
package com.elsavo.photosync.dao.gen.v12;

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
         * The ordinal is the column position: bindValues uses the ordinal plus one as its bind
         * index, and readEntity adds the ordinal to the cursor offset.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Devicename = new Property(1, String.class, "devicename", false, "DEVICENAME");
        public final static Property System = new Property(2, String.class, "system", false, "SYSTEM");
        public final static Property Devicetype = new Property(3, String.class, "devicetype", false, "DEVICETYPE");
        public final static Property Address = new Property(4, String.class, "address", false, "ADDRESS");
        public final static Property Port = new Property(5, Integer.class, "port", false, "PORT");
    }


    public ManualDeviceDao(DaoConfig config) {
        super(config);
    }
    
    public ManualDeviceDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // Set to true by callers that may meet an already existing table, such as
        // createAllTables(db, true).
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'MANUAL_DEVICE' (" +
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
        // The statement is reused across entities, so without clearing, a null id or port would
        // keep the value bound for the previous entity instead of binding NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // An unbound id stays NULL, and SQLite then assigns a new row id for the INTEGER
            // PRIMARY KEY column.
            stmt.bindLong(1, id);
        }
        // These four columns are NOT NULL, and Android's bindString rejects null with
        // IllegalArgumentException, so a ManualDevice needs all four strings set before an insert
        // or update.
        stmt.bindString(2, entity.getDevicename());
        stmt.bindString(3, entity.getSystem());
        stmt.bindString(4, entity.getDevicetype());
        stmt.bindString(5, entity.getAddress());
 
        Integer port = entity.getPort();
        if (port != null) {
            stmt.bindLong(6, port);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public ManualDevice readEntity(Cursor cursor, int offset) {
        // Columns are read starting at offset, so one cursor can carry several entities side by
        // side; with offset 3, id comes from column 3 and port from column 8.
        ManualDevice entity = new ManualDevice(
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
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setDevicename(cursor.getString(offset + 1));
        entity.setSystem(cursor.getString(offset + 2));
        entity.setDevicetype(cursor.getString(offset + 3));
        entity.setAddress(cursor.getString(offset + 4));
        // isNull is checked first because getInt returns 0 for NULL, which would turn a missing
        // port into port 0.
        entity.setPort(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(ManualDevice entity, long rowId) {
        // rowId is the id SQLite assigned, so the entity now matches its row, and later updates
        // and deletes find it by key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(ManualDevice entity) {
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
