/*
 * Maps Error objects to rows of the ERROR table and back for the DAO base class, which drives
 * inserts, updates, loads and the identity cache through the overrides here. Column positions are
 * fixed by Properties: bindValues writes them as 1-based statement parameters, and readKey and
 * readEntity read them at cursor offset plus ordinal. The deep-load methods add a LEFT JOIN on
 * SERVICE_CONFIGURATION so each Error comes back with its ServiceConfiguration already set,
 * avoiding one extra query per row. They rely on the DaoSession given to the two-argument
 * constructor.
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
 * DAO for table "ERROR".
*/
public class ErrorDao extends AbstractDao<Error, Long> {

    public static final String TABLENAME = "ERROR";

    /**
     * Properties of entity Error.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinals must match the column order in createTable, the cursor offsets in readEntity
         * and, plus one, the bind indexes in bindValues; the fourth argument marks id as the
         * primary key, stored in column _id.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property MediastoreId = new Property(1, long.class, "mediastoreId", false, "MEDIASTORE_ID");
        public final static Property ConfigurationId = new Property(2, long.class, "configurationId", false, "CONFIGURATION_ID");
        public final static Property Fullpath = new Property(3, String.class, "fullpath", false, "FULLPATH");
        public final static Property Filesize = new Property(4, Long.class, "filesize", false, "FILESIZE");
        public final static Property Transferred = new Property(5, java.util.Date.class, "transferred", false, "TRANSFERRED");
    };

    private DaoSession daoSession;

    private String selectDeep;

    /**
     * With this constructor daoSession stays null, so attachEntity leaves entities without a
     * session and the deep-load methods cannot build their query.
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
        // The same prefix guards the index too, so calling this on an existing schema with
        // ifNotExists true changes nothing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id is an INTEGER PRIMARY KEY, so SQLite fills it with the row id when it is NULL on
        // insert.
        db.execSQL("CREATE TABLE " + constraint + "'ERROR' (" +
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
        		"'MEDIASTORE_ID' INTEGER NOT NULL ," + // 1: mediastoreId
                "'CONFIGURATION_ID' INTEGER NOT NULL ," + // 2: configurationId
                "'FULLPATH' TEXT NOT NULL ," + // 3: fullpath
                "'FILESIZE' INTEGER," + // 4: filesize
                "'TRANSFERRED' INTEGER);"); // 5: transferred
        // Indexes MEDIASTORE_ID for queries that filter on that column.
        db.execSQL("CREATE INDEX " + constraint + "IDX_ERROR_MEDIASTORE_ID ON ERROR"
        		+ " (MEDIASTORE_ID);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // SQLite drops IDX_ERROR_MEDIASTORE_ID along with the table.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'ERROR'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Error entity) {
        // Statements are reused, so bindings from the previous entity are cleared first; a
        // parameter left unbound is NULL, which is how a null id, filesize or transferred reaches
        // the row.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getMediastoreId());
        stmt.bindLong(3, entity.getConfigurationId());
        // Fullpath must not be null: the platform's bindString rejects null with
        // IllegalArgumentException, and the column is NOT NULL as well.
        stmt.bindString(4, entity.getFullpath());
 
        Long filesize = entity.getFilesize();
        if (filesize != null) {
            stmt.bindLong(5, filesize);
        }
 
        java.util.Date transferred = entity.getTransferred();
        if (transferred != null) {
            stmt.bindLong(6, transferred.getTime());
        }
    }

    /** @inheritdoc */
    @Override
    protected void attachEntity(Error entity) {
        // The base call puts the entity in the identity scope; handing over the session afterward
        // enables lazy relation loading and delete, update and refresh on it.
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
    public Error readEntity(Cursor cursor, int offset) {
        Error entity = new Error(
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
        // Because _id aliases SQLite's rowid, the insert's row id is the new primary key and is
        // written back into the entity.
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
        // Lets the base class run UPDATE statements for Error entities.
        return true;
    }
    
    protected String getSelectDeep() {
    	// Built once and cached; it ends with a space so callers can append WHERE or other clauses
    	// directly. Error columns come first under alias T, then ServiceConfiguration columns
    	// under T0, the order loadCurrentDeep reads them in.
    	if (selectDeep == null) {
    		StringBuilder builder = new StringBuilder("SELECT ");
    		SqlUtils.appendColumns(builder, "T", getAllColumns());
    		builder.append(',');
    		SqlUtils.appendColumns(builder, "T0", daoSession.getServiceConfigurationDao().getAllColumns());
    		builder.append(" FROM ERROR T");
    		// The LEFT JOIN keeps Error rows whose configuration row is missing; their T0 columns
    		// come back NULL.
    		builder.append(" LEFT JOIN SERVICE_CONFIGURATION T0 ON T.'CONFIGURATION_ID'=T0.'_id'");
            builder.append(' ');
    		selectDeep = builder.toString();
    	}
    	return selectDeep;
    }  
    
    protected Error loadCurrentDeep(Cursor cursor, boolean lock) {
        // Reads the Error part starting at column 0 through the identity scope; lock says whether
        // this call must take the scope lock itself.
        Error entity = loadCurrent(cursor, 0, lock);
        // The related columns start right after the Error columns: with six Error columns,
        // ServiceConfiguration begins at cursor index 6.
        int offset = getAllColumns().length;

        ServiceConfiguration serviceConfiguration = loadCurrentOther(daoSession.getServiceConfigurationDao(), cursor, offset);
         // When no joined row is read, the relation is left unresolved, so
         // getServiceConfiguration() queries on first access instead.
         if(serviceConfiguration != null) {
            entity.setServiceConfiguration(serviceConfiguration);
        }

        return entity;    
    }
    
    public Error loadDeep(Long key) {
        // Throws unless the table has exactly one primary-key column, since the WHERE below binds
        // a single key.
        assertSinglePk();
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        // Appends an equality test on T's key column with one ? placeholder, bound below to the
        // key's decimal string, so 42L becomes "42".
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            boolean available = cursor.moveToFirst();
            // No row gives null; more than one row throws IllegalStateException rather than
            // picking one.
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            // lock is true because this single load is not inside a locked batch.
            return loadCurrentDeep(cursor, true);
        } finally {
            cursor.close();
        }
    }
    
    /** Reads all available rows from the given cursor and returns a list of new Error objects. */ 
    public List<Error> loadAllDeepFromCursor(Cursor cursor) {
        int count = cursor.getCount();
        List<Error> list = new ArrayList<Error>(count);
        
        // An empty cursor yields an empty list without touching the scope. The cursor is left open
        // for the caller.
        if (cursor.moveToFirst()) {
            // Locks the identity scope once for the whole batch and reserves room for count
            // entries, then loads each row with lock false so rows do not take the lock one by
            // one; finally always unlocks, even if a row fails.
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
    
    /**
     * Closes the cursor even when loading throws.
     */
    protected List<Error> loadDeepAllAndCloseCursor(Cursor cursor) {
        try {
            return loadAllDeepFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<Error> queryDeep(String where, String... selectionArg) {
        // where is appended verbatim after the trailing space of the deep SELECT, so it must start
        // with its own keyword and name columns through the T or T0 alias, as in queryDeep("WHERE
        // T.MEDIASTORE_ID=?", "42"); each selectionArg binds one ? in order.
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }
 
}
