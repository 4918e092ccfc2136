/*
 * Maps Sent objects to the SENT table through greenDAO's AbstractDao: it creates and drops the
 * table and its MEDIASTORE_ID index, binds an entity's fields into insert and update statements,
 * and builds entities back from cursor rows. Properties, createTable, bindValues (1-based
 * parameters) and readEntity (0-based offsets) share one column order, so a column must move in
 * all four together. The deep methods read a Sent and its ServiceConfiguration from one LEFT JOIN
 * query, with Sent columns first and the joined columns after them. They need the DaoSession
 * passed to the two-argument constructor.
 */
package com.elsavo.photosync.dao.gen.v22;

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
 * DAO for table "SENT".
*/
public class SentDao extends AbstractDao<Sent, Long> {

    public static final String TABLENAME = "SENT";

    /**
     * Properties of entity Sent.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the column position used by readEntity offsets and, plus one, by
         * bindValues parameters; Id maps to the _id column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property MediastoreId = new Property(1, long.class, "mediastoreId", false, "MEDIASTORE_ID");
        public final static Property ConfigurationId = new Property(2, long.class, "configurationId", false, "CONFIGURATION_ID");
        public final static Property Fullpath = new Property(3, String.class, "fullpath", false, "FULLPATH");
        public final static Property Filesize = new Property(4, Long.class, "filesize", false, "FILESIZE");
        public final static Property Transferred = new Property(5, java.util.Date.class, "transferred", false, "TRANSFERRED");
    };

    /**
     * Null when built with the one-argument constructor; attachEntity then hands entities a null
     * session, and the deep methods cannot reach ServiceConfigurationDao.
     */
    private DaoSession daoSession;

    private String selectDeep;

    public SentDao(DaoConfig config) {
        super(config);
    }
    
    public SentDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // An INTEGER PRIMARY KEY column aliases SQLite's rowid, so an insert with no bound id gets
        // a new key assigned.
        db.execSQL("CREATE TABLE " + constraint + "'SENT' (" +
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'MEDIASTORE_ID' INTEGER NOT NULL ," + // 1: mediastoreId
                "'CONFIGURATION_ID' INTEGER NOT NULL ," + // 2: configurationId
                "'FULLPATH' TEXT NOT NULL ," + // 3: fullpath
                "'FILESIZE' INTEGER," + // 4: filesize
                "'TRANSFERRED' INTEGER);"); // 5: transferred
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_SENT_MEDIASTORE_ID ON SENT" +
                " (MEDIASTORE_ID);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'SENT'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Sent entity) {
        // Clears the previous entity's values, so a null id, filesize or date below stays unbound,
        // which SQLite reads as NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getMediastoreId());
        stmt.bindLong(3, entity.getConfigurationId());
        // Parameter 4 is FULLPATH; Android's bindString rejects null, so the entity must have a
        // path set before it is written.
        stmt.bindString(4, entity.getFullpath());
 
        Long filesize = entity.getFilesize();
        if (filesize != null) {
            stmt.bindLong(5, filesize);
        }
 
        java.util.Date transferred = entity.getTransferred();
        if (transferred != null) {
            // Example: a Date 1500 ms after the epoch is stored as 1500, and readEntity turns 1500
            // back into an equal Date.
            stmt.bindLong(6, transferred.getTime());
        }
    }

    @Override
    protected void attachEntity(Sent entity) {
        // Giving the entity this DAO's session is what lets its lazy relation and its delete,
        // update and refresh work.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Sent readEntity(Cursor cursor, int offset) {
        // Nullable columns are checked with isNull first so that SQL NULL becomes null rather than
        // a number.
        Sent entity = new Sent(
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
    public void readEntity(Cursor cursor, Sent entity, int offset) {
        // Overwrites every column field of an existing object in place; the cached
        // ServiceConfiguration stays, but it reloads on next access if configurationId changed.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMediastoreId(cursor.getLong(offset + 1));
        entity.setConfigurationId(cursor.getLong(offset + 2));
        entity.setFullpath(cursor.getString(offset + 3));
        entity.setFilesize(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        entity.setTransferred(cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Sent entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Sent entity) {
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
        if (selectDeep == null) {
            // Table alias T holds Sent's columns and T0 holds ServiceConfiguration's, in that
            // order, which loadCurrentDeep relies on when splitting the row.
            StringBuilder builder = new StringBuilder("SELECT ");
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getServiceConfigurationDao().getAllColumns());
            builder.append(" FROM SENT T");
            // LEFT JOIN keeps SENT rows whose CONFIGURATION_ID matches no configuration, with
            // their T0 columns NULL; the trailing space lets callers append WHERE directly.
            builder.append(" LEFT JOIN SERVICE_CONFIGURATION T0 ON T.'CONFIGURATION_ID'=T0.'_id'");
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    protected Sent loadCurrentDeep(Cursor cursor, boolean lock) {
        Sent entity = loadCurrent(cursor, 0, lock);
        // Sent has six columns, so the joined ServiceConfiguration columns start at index 6.
        int offset = getAllColumns().length;

        ServiceConfiguration serviceConfiguration = loadCurrentOther(daoSession.getServiceConfigurationDao(), cursor, offset);
         // When no configuration was read, the relation stays unresolved and
         // getServiceConfiguration queries on first use.
         if(serviceConfiguration != null) {
            entity.setServiceConfiguration(serviceConfiguration);
        }

        return entity;    
    }

    public Sent loadDeep(Long key) {
        assertSinglePk();
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        // The key is bound as text to the WHERE placeholder; for key 42 the argument is "42".
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            boolean available = cursor.moveToFirst();
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            // Locking is requested here because, unlike loadAllDeepFromCursor, no identity-scope
            // lock is held around this single read.
            return loadCurrentDeep(cursor, true);
        } finally {
            cursor.close();
        }
    }
    
    /** Reads all available rows from the given cursor and returns a list of new Sent objects. */
    public List<Sent> loadAllDeepFromCursor(Cursor cursor) {
        int count = cursor.getCount();
        List<Sent> list = new ArrayList<Sent>(count);
        
        // An empty cursor skips the loop and returns the empty list without touching the identity
        // scope.
        if (cursor.moveToFirst()) {
            // The identity scope is locked once for the whole batch, with room reserved for every
            // row, so each loadCurrentDeep call passes false and does not lock again; the finally
            // releases the lock even if a read throws.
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
    
    protected List<Sent> loadDeepAllAndCloseCursor(Cursor cursor) {
        try {
            return loadAllDeepFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<Sent> queryDeep(String where, String... selectionArg) {
        // The where text is appended verbatim after the deep prefix, so it must supply its own
        // WHERE keyword and name columns through the T and T0 aliases, for example
        // queryDeep("WHERE T.MEDIASTORE_ID = ?", "5").
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }
 
}
