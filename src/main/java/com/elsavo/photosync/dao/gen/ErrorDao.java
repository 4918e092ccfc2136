/*
 * Maps Error objects to rows of the ERROR table and back, and loads them joined with their service
 * configuration row. Each Properties ordinal is also the column's cursor offset and, plus one, its
 * bind index, so bindValues, both readEntity methods and createTable must keep the same column
 * order. The base DAO calls bindValues for writes, readEntity for reads and attachEntity to hand
 * the session to entities. The deep methods run one LEFT JOIN query, read the Error columns first
 * and the configuration columns after them, and set the configuration on the entity.
 */
package com.elsavo.photosync.dao.gen;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.internal.SqlUtils;

import java.util.ArrayList;
import java.util.List;

/** 
 * DAO for table "ERROR".
*/
public class ErrorDao extends AbstractDao<Error, Long> {

    public static final String TABLENAME = "ERROR";

    /**
     * Properties of entity Error.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property MediastoreId = new Property(1, long.class, "mediastoreId", false, "MEDIASTORE_ID");
        public final static Property ConfigurationId = new Property(2, long.class, "configurationId", false, "CONFIGURATION_ID");
        public final static Property Fullpath = new Property(3, String.class, "fullpath", false, "FULLPATH");
        public final static Property Filesize = new Property(4, Long.class, "filesize", false, "FILESIZE");
        public final static Property Transferred = new Property(5, java.util.Date.class, "transferred", false, "TRANSFERRED");
    }

    private DaoSession daoSession;

    private String selectDeep;

    /**
     * With only a config, daoSession stays null: attached entities get no session, so their
     * relation getter and delete, update and refresh throw, and the deep methods, which
     * dereference daoSession, cannot be used.
     */
    public ErrorDao(DaoConfig config) {
        super(config);
    }
    
    public ErrorDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The same flag guards the index creation, so calling with true on an existing database
        // creates neither the table nor the index twice.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'ERROR' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'MEDIASTORE_ID' INTEGER NOT NULL ," + // 1: mediastoreId
                "'CONFIGURATION_ID' INTEGER NOT NULL ," + // 2: configurationId
                "'FULLPATH' TEXT NOT NULL ," + // 3: fullpath
                "'FILESIZE' INTEGER," + // 4: filesize
                "'TRANSFERRED' INTEGER);"); // 5: transferred
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_ERROR_MEDIASTORE_ID ON ERROR" +
                " (MEDIASTORE_ID);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'ERROR'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Error entity) {
        // Cleared first because a statement reused for another entity would otherwise keep that
        // entity's filesize or date where this one holds null; unbound parameters are SQL NULL,
        // which for _id lets SQLite choose the row id on insert.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getMediastoreId());
        stmt.bindLong(3, entity.getConfigurationId());
        stmt.bindString(4, entity.getFullpath());
 
        Long filesize = entity.getFilesize();
        if (filesize != null) {
            stmt.bindLong(5, filesize);
        }
 
        java.util.Date transferred = entity.getTransferred();
        if (transferred != null) {
            // Dates are stored as epoch milliseconds: a Date 1500 ms after the epoch goes in as
            // 1500 and readEntity turns it back with new Date(1500).
            stmt.bindLong(6, transferred.getTime());
        }
    }

    @Override
    protected void attachEntity(Error entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the index of this table's first column in the row: 0 for plain queries, larger
        // when these columns follow others in a joined row.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Error readEntity(Cursor cursor, int offset) {
        Error entity = new Error( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // mediastoreId
            cursor.getLong(offset + 2), // configurationId
            cursor.getString(offset + 3), // fullpath
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4), // filesize
            cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)) // transferred
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Error entity, int offset) {
        // Overwrites an existing object in place, using the same column order as the constructor
        // above and leaving its session and cached relation fields as they were.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMediastoreId(cursor.getLong(offset + 1));
        entity.setConfigurationId(cursor.getLong(offset + 2));
        entity.setFullpath(cursor.getString(offset + 3));
        entity.setFilesize(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        entity.setTransferred(cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Error entity, long rowId) {
        // _id is INTEGER PRIMARY KEY, which SQLite treats as the row id, so the insert's rowId is
        // the new primary key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Error entity) {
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
    
    protected String getSelectDeep() {
        // Built once and cached; the trailing space lets callers append a clause directly. Error
        // columns come first under alias T and configuration columns under T0, and the LEFT JOIN
        // keeps Error rows that have no matching configuration row.
        if (selectDeep == null) {
            StringBuilder builder = new StringBuilder("SELECT ");
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getServiceConfigurationDao().getAllColumns());
            builder.append(" FROM ERROR T");
            builder.append(" LEFT JOIN SERVICE_CONFIGURATION T0 ON T.'CONFIGURATION_ID'=T0.'_id'");
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    protected Error loadCurrentDeep(Cursor cursor, boolean lock) {
        Error entity = loadCurrent(cursor, 0, lock);
        // Error has six columns, so the configuration columns start at cursor index 6.
        int offset = getAllColumns().length;

        ServiceConfiguration serviceConfiguration = loadCurrentOther(daoSession.getServiceConfigurationDao(), cursor, offset);
         // When no configuration is read, the relation stays unresolved and
         // getServiceConfiguration() later queries it by configurationId.
         if(serviceConfiguration != null) {
            entity.setServiceConfiguration(serviceConfiguration);
        }

        return entity;    
    }

    public Error loadDeep(Long key) {
        assertSinglePk();
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            boolean available = cursor.moveToFirst();
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            // lock is true so this single read takes the identity scope lock itself, unlike the
            // bulk reader below.
            return loadCurrentDeep(cursor, true);
        } finally {
            cursor.close();
        }
    }
    
    /** Reads all available rows from the given cursor and returns a list of new Error objects. */
    public List<Error> loadAllDeepFromCursor(Cursor cursor) {
        int count = cursor.getCount();
        List<Error> list = new ArrayList<Error>(count);
        
        if (cursor.moveToFirst()) {
            // The scope is locked once for all rows and sized for count entries, so each row is
            // read with lock false; the finally block unlocks even if reading a row throws. An
            // empty cursor skips this and yields an empty list.
            if (identityScope != null) {
                identityScope.lock();
                identityScope.reserveRoom(count);
            }
            try {
                do {
                    list.add(loadCurrentDeep(cursor, false));
                } while (cursor.moveToNext());
            } finally {
                if (identityScope != null) {
                    identityScope.unlock();
                }
            }
        }
        return list;
    }
    
    protected List<Error> loadDeepAllAndCloseCursor(Cursor cursor) {
        // The cursor is closed whether reading succeeds or throws.
        try {
            return loadAllDeepFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<Error> queryDeep(String where, String... selectionArg) {
        // where is appended verbatim after the join, so it must begin with its own keyword and
        // name columns by the T or T0 alias, for example queryDeep("WHERE T.MEDIASTORE_ID=?",
        // "42").
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }
 
}
