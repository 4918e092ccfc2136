/*
 * Maps Sent objects to and from the SENT table for greenDAO's AbstractDao, with column positions
 * fixed by Properties: id at 0, then mediastoreId, configurationId, fullpath, filesize and
 * transferred. bindValues writes an entity into a prepared statement and the readEntity methods
 * read a cursor row back, both by those positions, while attachEntity hands each managed entity
 * the DaoSession. The deep methods build one SELECT with a LEFT JOIN to SERVICE_CONFIGURATION, so
 * a Sent and its ServiceConfiguration come from a single row. The deep methods read daoSession, so
 * they need the two-argument constructor.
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
         * Each ordinal here is the cursor offset used by readKey and readEntity; Id is the only
         * property flagged as primary key.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property MediastoreId = new Property(1, long.class, "mediastoreId", false, "MEDIASTORE_ID");
        public final static Property ConfigurationId = new Property(2, long.class, "configurationId", false, "CONFIGURATION_ID");
        public final static Property Fullpath = new Property(3, String.class, "fullpath", false, "FULLPATH");
        public final static Property Filesize = new Property(4, Long.class, "filesize", false, "FILESIZE");
        public final static Property Transferred = new Property(5, java.util.Date.class, "transferred", false, "TRANSFERRED");
    };

    /**
     * Set only by the two-argument constructor; with the one-argument constructor it stays null,
     * attachEntity passes null to entities, and the deep methods dereference it.
     */
    private DaoSession daoSession;

    /**
     * Deep SELECT text, built once on the first getSelectDeep call and reused.
     */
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
        // The same prefix guards the index too, so both statements can run on a database that
        // already has them.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id is INTEGER PRIMARY KEY, so SQLite assigns it when no value is bound; FILESIZE and
        // TRANSFERRED are the only columns without NOT NULL.
        db.execSQL("CREATE TABLE " + constraint + "'SENT' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'MEDIASTORE_ID' INTEGER NOT NULL ," + // 1: mediastoreId
                "'CONFIGURATION_ID' INTEGER NOT NULL ," + // 2: configurationId
                "'FULLPATH' TEXT NOT NULL ," + // 3: fullpath
                "'FILESIZE' INTEGER," + // 4: filesize
                "'TRANSFERRED' INTEGER);"); // 5: transferred
        // Index on MEDIASTORE_ID so lookups by media store id need not scan the table.
        db.execSQL("CREATE INDEX " + constraint + "IDX_SENT_MEDIASTORE_ID ON SENT" +
                " (MEDIASTORE_ID);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // SQLite removes IDX_SENT_MEDIASTORE_ID along with the table.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'SENT'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Sent entity) {
        // Clears earlier bindings so any parameter skipped below is NULL rather than a value left
        // over from a previous entity.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves parameter 1 as NULL, letting SQLite choose the row id on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getMediastoreId());
        stmt.bindLong(3, entity.getConfigurationId());
        // fullpath has no null check because the column is NOT NULL; Android's bindString throws
        // IllegalArgumentException for null.
        stmt.bindString(4, entity.getFullpath());
 
        Long filesize = entity.getFilesize();
        if (filesize != null) {
            stmt.bindLong(5, filesize);
        }
 
        java.util.Date transferred = entity.getTransferred();
        if (transferred != null) {
            // Stored as epoch milliseconds; readEntity turns it back with new Date(long).
            stmt.bindLong(6, transferred.getTime());
        }
    }

    /** @inheritdoc */
    @Override
    protected void attachEntity(Sent entity) {
        super.attachEntity(entity);
        // After the base class registers the entity, it gets the session, which enables its
        // relation getter and delete, update and refresh.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the row; it is 0 for plain queries and
        // greater for joined ones.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    public Sent readEntity(Cursor cursor, int offset) {
        // Columns are read at ordinal plus offset; the nullable columns check isNull first so NULL
        // becomes null instead of a number.
        Sent entity = new Sent( //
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
    public void readEntity(Cursor cursor, Sent entity, int offset) {
        // Same mapping as the method above, but fills an existing instance in place instead of
        // creating one.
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
        // Because _id is INTEGER PRIMARY KEY, SQLite's row id is the primary key, so it is copied
        // straight into the entity.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Sent entity) {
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
    
    protected String getSelectDeep() {
        // The result lists SENT columns under alias T, then SERVICE_CONFIGURATION columns under
        // T0, and ends with a space so a clause can be appended directly.
        if (selectDeep == null) {
            StringBuilder builder = new StringBuilder("SELECT ");
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getServiceConfigurationDao().getAllColumns());
            builder.append(" FROM SENT T");
            // LEFT JOIN keeps a Sent row even when no configuration matches; the T0 columns are
            // then NULL.
            builder.append(" LEFT JOIN SERVICE_CONFIGURATION T0 ON T.'CONFIGURATION_ID'=T0.'_id'");
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    protected Sent loadCurrentDeep(Cursor cursor, boolean lock) {
        // Sent columns start at 0 and the joined columns start right after them, at the SENT
        // column count, which is six here.
        Sent entity = loadCurrent(cursor, 0, lock);
        int offset = getAllColumns().length;

        ServiceConfiguration serviceConfiguration = loadCurrentOther(daoSession.getServiceConfigurationDao(), cursor, offset);
         // With no join match the relation stays unset, so a later getServiceConfiguration loads
         // it by configurationId.
         if(serviceConfiguration != null) {
            entity.setServiceConfiguration(serviceConfiguration);
        }

        return entity;    
    }
    
    public Sent loadDeep(Long key) {
        assertSinglePk();
        // A null key returns null without querying.
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        // Adds an equality test with a placeholder for the primary key column, which is filled
        // from keyArray.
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
            // lock true lets loadCurrent lock the identity scope for this single read.
            return loadCurrentDeep(cursor, true);
        } finally {
            cursor.close();
        }
    }
    
    /** Reads all available rows from the given cursor and returns a list of new Sent objects. */
    public List<Sent> loadAllDeepFromCursor(Cursor cursor) {
        int count = cursor.getCount();
        // Sized to the row count; an empty cursor returns an empty list without touching the
        // identity scope.
        List<Sent> list = new ArrayList<Sent>(count);
        
        if (cursor.moveToFirst()) {
            // The scope is locked once for the whole loop, with room reserved for count entries,
            // which is why loadCurrentDeep gets lock false.
            if (identityScope != null) {
                identityScope.lock();
                identityScope.reserveRoom(count);
            }
            try {
                do {
                    list.add(loadCurrentDeep(cursor, false));
                } while (cursor.moveToNext());
            } finally {
                // Unlocked in finally so an exception while reading does not leave the scope
                // locked.
                if (identityScope != null) {
                    identityScope.unlock();
                }
            }
        }
        return list;
    }
    
    protected List<Sent> loadDeepAllAndCloseCursor(Cursor cursor) {
        try {
            // The cursor is closed even if reading throws.
            return loadAllDeepFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<Sent> queryDeep(String where, String... selectionArg) {
        // where is appended as given after the deep SELECT and may use the T and T0 aliases, for
        // example queryDeep("WHERE T.MEDIASTORE_ID=?", "42"); arguments are bound, not
        // concatenated.
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }
 
}
