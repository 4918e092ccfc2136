/*
 * Maps Sent objects to and from SENT rows for greenDAO's AbstractDao, which calls bindValues to
 * write, readKey and readEntity to read, and updateKeyAfterInsert to copy the new row id back.
 * Column positions are fixed by the Properties ordinals, 0 for id through 5 for transferred.
 * bindValues uses ordinal plus one as the parameter index, and cursor reads use offset plus
 * ordinal. The deep methods build one LEFT JOIN with SERVICE_CONFIGURATION so that a Sent and its
 * configuration come from a single cursor row. They rely on the DaoSession passed to the
 * two-argument constructor.
 */
package com.elsavo.photosync.dao.gen.v21;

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
         * The true flag marks _id as the primary key. It is typed Long so an entity can carry null
         * before insert.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property MediastoreId = new Property(1, long.class, "mediastoreId", false, "MEDIASTORE_ID");
        public final static Property ConfigurationId = new Property(2, long.class, "configurationId", false, "CONFIGURATION_ID");
        public final static Property Fullpath = new Property(3, String.class, "fullpath", false, "FULLPATH");
        public final static Property Filesize = new Property(4, Long.class, "filesize", false, "FILESIZE");
        public final static Property Transferred = new Property(5, java.util.Date.class, "transferred", false, "TRANSFERRED");
    }

    private DaoSession daoSession;

    /**
     * SQL for the joined select, built on first use by getSelectDeep and reused afterwards.
     */
    private String selectDeep;

    /**
     * Without a session, daoSession stays null. attachEntity then hands null to each entity, and
     * getSelectDeep and loadCurrentDeep dereference it and throw NullPointerException.
     */
    public SentDao(DaoConfig config) {
        super(config);
    }
    
    public SentDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The same prefix guards both the table and the index creation.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // In SQLite an INTEGER PRIMARY KEY column aliases the rowid, so leaving _id unbound on
        // insert lets SQLite assign it.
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
        // With ifExists false, dropping a missing table makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'SENT'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Sent entity) {
        // The statement is reused across entities and null fields below are skipped rather than
        // bound. Clearing first makes those parameters NULL instead of keeping the previous
        // entity's values.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // An unbound id inserts NULL, so SQLite picks the row id, which updateKeyAfterInsert then
        // stores in the entity.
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
            // Dates are stored as milliseconds since the epoch; readEntity rebuilds them with new
            // Date(long).
            stmt.bindLong(6, transferred.getTime());
        }
    }

    @Override
    protected void attachEntity(Sent entity) {
        super.attachEntity(entity);
        // Gives each loaded or inserted entity the session, so its lazy relation and its delete,
        // update and refresh work.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset lets the key be read from a row where Sent's columns do not start at position 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Sent readEntity(Cursor cursor, int offset) {
        // Nullable columns are checked with isNull first, because getLong would return 0 for NULL
        // and the id, filesize or date would then be wrong.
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
        // Fills an existing instance instead of creating one, using the same column positions as
        // the constructor path.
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
        // rowId is the id SQLite assigned on insert; writing it back keeps the entity in step with
        // its row.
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
        // Builds, for example, "SELECT T.'_id',...,T0.'_id',... FROM SENT T LEFT JOIN
        // SERVICE_CONFIGURATION T0 ON T.'CONFIGURATION_ID'=T0.'_id' ".
        if (selectDeep == null) {
            StringBuilder builder = new StringBuilder("SELECT ");
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getServiceConfigurationDao().getAllColumns());
            builder.append(" FROM SENT T");
            builder.append(" LEFT JOIN SERVICE_CONFIGURATION T0 ON T.'CONFIGURATION_ID'=T0.'_id'");
            // The trailing space lets loadDeep and queryDeep append their WHERE text directly.
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    /**
     * Sent's own columns come first in the joined row, so they are read at offset 0.
     */
    protected Sent loadCurrentDeep(Cursor cursor, boolean lock) {
        Sent entity = loadCurrent(cursor, 0, lock);
        // Sent has 6 columns, so the configuration's columns start at offset 6.
        int offset = getAllColumns().length;

        ServiceConfiguration serviceConfiguration = loadCurrentOther(daoSession.getServiceConfigurationDao(), cursor, offset);
         // With the LEFT JOIN, a missing configuration row gives null here.
         // setServiceConfiguration refuses null, so the relation is left unresolved and is queried
         // on first access instead.
         if(serviceConfiguration != null) {
            entity.setServiceConfiguration(serviceConfiguration);
        }

        return entity;    
    }

    public Sent loadDeep(Long key) {
        // Fails unless the entity has exactly one primary-key column.
        assertSinglePk();
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        // Appends an equality test on the aliased primary key with a placeholder; keyArray
        // supplies its value as text.
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            // Zero rows give null, and more than one row throws, so the result is always either a
            // single entity or null.
            boolean available = cursor.moveToFirst();
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            // true asks loadCurrent to take the identity-scope lock for this single row.
            return loadCurrentDeep(cursor, true);
        } finally {
            cursor.close();
        }
    }
    
    /** Reads all available rows from the given cursor and returns a list of new Sent objects. */
    public List<Sent> loadAllDeepFromCursor(Cursor cursor) {
        // The list is sized from the row count up front; an empty cursor returns an empty list.
        int count = cursor.getCount();
        List<Sent> list = new ArrayList<Sent>(count);
        
        if (cursor.moveToFirst()) {
            // The identity scope is locked once for the whole loop and sized for count entries.
            // Each row is then loaded with lock false to avoid locking per row.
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
     * Closes the cursor whether loading succeeds or throws.
     */
    protected List<Sent> loadDeepAllAndCloseCursor(Cursor cursor) {
        try {
            return loadAllDeepFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<Sent> queryDeep(String where, String... selectionArg) {
        // where is appended straight after the join, so it must contain its own WHERE keyword.
        // Columns present in both tables, such as _id, need the T or T0 prefix.
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }
 
}
