/*
 * Maps ManualDevice objects to rows of the MANUAL_DEVICE SQLite table through greenDAO's
 * AbstractDao, which calls these hooks. Three places must agree on column positions: the
 * Properties ordinals, the CREATE TABLE column order, and the offsets used when binding and
 * reading. bindValues turns an entity into statement arguments. The two readEntity methods turn a
 * cursor row back into an entity, and updateKeyAfterInsert copies the new row id into the entity.
 */
package com.elsavo.photosync.dao.gen;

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

    /**
     * The CREATE and DROP statements below spell the table name out instead of using this
     * constant, so renaming the table means changing all three.
     */
    public static final String TABLENAME = "MANUAL_DEVICE";

    /**
     * Properties of entity ManualDevice.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each ordinal equals the column's position in the table and in the cursor reads here; Id
         * is the primary key and maps to the "_id" column.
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
        // For example, ifNotExists true gives "CREATE TABLE IF NOT EXISTS 'MANUAL_DEVICE' (...",
        // so running it a second time does nothing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Only PORT may hold NULL; _id declared INTEGER PRIMARY KEY is SQLite's row id, so an
        // insert without an id gets one assigned.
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
        // Bind slots are 1-based; clearing first means a skipped id or port is sent as NULL rather
        // than a value left over from an earlier entity bound to the same statement.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // The four text columns are bound without a null check, matching their NOT NULL
        // constraint; Android's bindString rejects a null argument, so all four must be set on
        // every entity.
        stmt.bindString(2, entity.getDevicename());
        stmt.bindString(3, entity.getSystem());
        stmt.bindString(4, entity.getDevicetype());
        stmt.bindString(5, entity.getAddress());
 
        Integer port = entity.getPort();
        if (port != null) {
            stmt.bindLong(6, port);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's first column starts within a possibly wider row; the key
        // sits at offset + 0, and a NULL reads as null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public ManualDevice readEntity(Cursor cursor, int offset) {
        // For example, with offset 6 the id comes from column 6 and the port from column 11; only
        // those two columns can be NULL, so the text columns are read without a check.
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
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setDevicename(cursor.getString(offset + 1));
        entity.setSystem(cursor.getString(offset + 2));
        entity.setDevicetype(cursor.getString(offset + 3));
        entity.setAddress(cursor.getString(offset + 4));
        entity.setPort(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
     }
    
    @Override
    protected Long updateKeyAfterInsert(ManualDevice entity, long rowId) {
        // Because _id is the SQLite row id, the rowId returned by the insert is the new key.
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
        return true;
    }
    
}
