/*
 * Maps ServiceConfiguration entities to the SERVICE_CONFIGURATION SQLite table through greenDAO's
 * AbstractDao. createTable defines the columns, bindValues writes an entity into a statement and
 * readEntity rebuilds one from a cursor, all in the column order set by Properties. Entities
 * loaded here are attached to the DaoSession so their relation getter and update, delete and
 * refresh work. Besides plain loads, it lists the configurations of one service id, and its deep
 * loads join PHOTO_SYNC_SERVICE so each configuration comes back with its service already set.
 */
package com.elsavo.photosync.dao.gen.v4;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.internal.SqlUtils;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * DAO for table "SERVICE_CONFIGURATION".
*/
public class ServiceConfigurationDao extends AbstractDao<ServiceConfiguration, Long> {

    public static final String TABLENAME = "SERVICE_CONFIGURATION";

    /**
     * Properties of entity ServiceConfiguration.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first Property argument is the column's position in every cursor read here, so these
         * ordinals must match the createTable order and the readEntity offsets; the primary key
         * uses the column name "_id".
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property TransferSize = new Property(1, int.class, "transferSize", false, "TRANSFER_SIZE");
        public final static Property TransferVideo = new Property(2, boolean.class, "transferVideo", false, "TRANSFER_VIDEO");
        public final static Property ResizeVideo = new Property(3, boolean.class, "resizeVideo", false, "RESIZE_VIDEO");
        public final static Property SubDirCreate = new Property(4, boolean.class, "subDirCreate", false, "SUB_DIR_CREATE");
        public final static Property SelectFolder = new Property(5, boolean.class, "selectFolder", false, "SELECT_FOLDER");
        public final static Property IsConfigured = new Property(6, boolean.class, "isConfigured", false, "IS_CONFIGURED");
        public final static Property Rotate = new Property(7, boolean.class, "rotate", false, "ROTATE");
        public final static Property FilenameType = new Property(8, String.class, "filenameType", false, "FILENAME_TYPE");
        public final static Property ViewMode = new Property(9, int.class, "viewMode", false, "VIEW_MODE");
        public final static Property Identifier = new Property(10, String.class, "identifier", false, "IDENTIFIER");
        public final static Property ServiceId = new Property(11, long.class, "serviceId", false, "SERVICE_ID");
    };

    /**
     * Stays null when the one-argument constructor is used; attachEntity then hands entities a
     * null session, so their relation getter and update, delete and refresh throw DaoException.
     */
    private DaoSession daoSession;

    /**
     * Built lazily on the first relation lookup and reused for later calls.
     */
    private Query<ServiceConfiguration> photoSyncService_ConfigurationsQuery;

    /**
     * Cached SELECT ... JOIN prefix, built once by getSelectDeep.
     */
    private String selectDeep;

    public ServiceConfigurationDao(DaoConfig config) {
        super(config);
    }
    
    public ServiceConfigurationDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, the statement does nothing when the table is already there
        // instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Booleans are stored as INTEGER, and every column but _id is NOT NULL, matching the
        // primitive fields and the non-null strings of the entity.
        db.execSQL("CREATE TABLE " + constraint + "'SERVICE_CONFIGURATION' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'TRANSFER_SIZE' INTEGER NOT NULL ," + // 1: transferSize
                "'TRANSFER_VIDEO' INTEGER NOT NULL ," + // 2: transferVideo
                "'RESIZE_VIDEO' INTEGER NOT NULL ," + // 3: resizeVideo
                "'SUB_DIR_CREATE' INTEGER NOT NULL ," + // 4: subDirCreate
                "'SELECT_FOLDER' INTEGER NOT NULL ," + // 5: selectFolder
                "'IS_CONFIGURED' INTEGER NOT NULL ," + // 6: isConfigured
                "'ROTATE' INTEGER NOT NULL ," + // 7: rotate
                "'FILENAME_TYPE' TEXT NOT NULL ," + // 8: filenameType
                "'VIEW_MODE' INTEGER NOT NULL ," + // 9: viewMode
                "'IDENTIFIER' TEXT NOT NULL ," + // 10: identifier
                "'SERVICE_ID' INTEGER NOT NULL );"); // 11: serviceId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'SERVICE_CONFIGURATION'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, ServiceConfiguration entity) {
        // Clears values left from the previous entity, so a null id leaves parameter 1 unbound and
        // SQLite assigns a new row id on insert.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Statement parameters are 1-based, so each index is the Property ordinal plus one.
        stmt.bindLong(2, entity.getTransferSize());
        // Booleans are written as 1 or 0; readEntity treats any non-zero value as true.
        stmt.bindLong(3, entity.getTransferVideo() ? 1L: 0L);
        stmt.bindLong(4, entity.getResizeVideo() ? 1L: 0L);
        stmt.bindLong(5, entity.getSubDirCreate() ? 1L: 0L);
        stmt.bindLong(6, entity.getSelectFolder() ? 1L: 0L);
        stmt.bindLong(7, entity.getIsConfigured() ? 1L: 0L);
        stmt.bindLong(8, entity.getRotate() ? 1L: 0L);
        // Android's bindString rejects null, so filenameType and identifier must be set before
        // insert or update.
        stmt.bindString(9, entity.getFilenameType());
        stmt.bindLong(10, entity.getViewMode());
        stmt.bindString(11, entity.getIdentifier());
        stmt.bindLong(12, entity.getServiceId());
    }

    /** @inheritdoc */
    @Override
    protected void attachEntity(ServiceConfiguration entity) {
        super.attachEntity(entity);
        // Gives the entity the session and its DAO, which it needs for getPhotoSyncService and its
        // active update, delete and refresh.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first of this entity's columns, starting at offset; a NULL column gives a
        // null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public ServiceConfiguration readEntity(Cursor cursor, int offset) {
        // Columns are read starting at offset so the same code works when this table's columns
        // follow another table's in a joined row.
        ServiceConfiguration entity = new ServiceConfiguration( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getInt(offset + 1), // transferSize
            cursor.getShort(offset + 2) != 0, // transferVideo
            cursor.getShort(offset + 3) != 0, // resizeVideo
            cursor.getShort(offset + 4) != 0, // subDirCreate
            cursor.getShort(offset + 5) != 0, // selectFolder
            cursor.getShort(offset + 6) != 0, // isConfigured
            cursor.getShort(offset + 7) != 0, // rotate
            cursor.getString(offset + 8), // filenameType
            cursor.getInt(offset + 9), // viewMode
            cursor.getString(offset + 10), // identifier
            cursor.getLong(offset + 11) // serviceId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ServiceConfiguration entity, int offset) {
        // Overwrites an existing instance in place, reading the same columns in the same order as
        // the constructor-based readEntity.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTransferSize(cursor.getInt(offset + 1));
        entity.setTransferVideo(cursor.getShort(offset + 2) != 0);
        entity.setResizeVideo(cursor.getShort(offset + 3) != 0);
        entity.setSubDirCreate(cursor.getShort(offset + 4) != 0);
        entity.setSelectFolder(cursor.getShort(offset + 5) != 0);
        entity.setIsConfigured(cursor.getShort(offset + 6) != 0);
        entity.setRotate(cursor.getShort(offset + 7) != 0);
        entity.setFilenameType(cursor.getString(offset + 8));
        entity.setViewMode(cursor.getInt(offset + 9));
        entity.setIdentifier(cursor.getString(offset + 10));
        entity.setServiceId(cursor.getLong(offset + 11));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(ServiceConfiguration entity, long rowId) {
        // The _id column is INTEGER PRIMARY KEY, so the row id returned by the insert becomes the
        // entity's id.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(ServiceConfiguration entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true lets greenDAO update existing rows of this entity.
        return true;
    }
    
    
    /** Internal query to resolve the "photoSyncService_Configurations" to-many relationship of PhotoSyncService. */
    public List<ServiceConfiguration> _queryPhotoSyncService_Configurations(long serviceId) {
        // Locking the DAO ensures concurrent first callers build the shared query only once.
        synchronized (this) {
            if (photoSyncService_ConfigurationsQuery == null) {
                QueryBuilder<ServiceConfiguration> queryBuilder = queryBuilder();
                // The null is only a placeholder parameter; each call fills it with the requested
                // service id below.
                queryBuilder.where(Properties.ServiceId.eq(null));
                queryBuilder.orderRaw("IDENTIFIER ASC");
                photoSyncService_ConfigurationsQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives this thread its own query instance, so setting the parameter does
        // not affect other threads using the same query.
        Query<ServiceConfiguration> query = photoSyncService_ConfigurationsQuery.forCurrentThread();
        query.setParameter(0, serviceId);
        return query.list();
    }

    /**
     * The result ends with a space, so callers append a WHERE clause directly after it.
     */
    protected String getSelectDeep() {
        if (selectDeep == null) {
            StringBuilder builder = new StringBuilder("SELECT ");
            // This table's columns come first under alias T, then the PhotoSyncService columns
            // under T0, the order loadCurrentDeep reads them in.
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getPhotoSyncServiceDao().getAllColumns());
            builder.append(" FROM SERVICE_CONFIGURATION T");
            // The LEFT JOIN still returns a configuration whose service id matches no
            // PHOTO_SYNC_SERVICE row.
            builder.append(" LEFT JOIN PHOTO_SYNC_SERVICE T0 ON T.'SERVICE_ID'=T0.'_id'");
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }

    protected ServiceConfiguration loadCurrentDeep(Cursor cursor, boolean lock) {
        ServiceConfiguration entity = loadCurrent(cursor, 0, lock);
        // The service columns start right after this entity's 12 columns, so with 12 columns the
        // joined service is read from cursor index 12 on.
        int offset = getAllColumns().length;

        PhotoSyncService photoSyncService = loadCurrentOther(daoSession.getPhotoSyncServiceDao(), cursor, offset);
         if(photoSyncService != null) {
            // Setting the service also stores its id as serviceId and marks it resolved; when
            // nothing was loaded, getPhotoSyncService loads it later on first access.
            entity.setPhotoSyncService(photoSyncService);
        }

        return entity;
    }    

    public ServiceConfiguration loadDeep(Long key) {
        // Deep loading by key needs exactly one primary-key column; a null key returns null
        // without querying.
        assertSinglePk();
        if (key == null) {
            return null;
        }
    
        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        // The key is passed as a bound string argument to the WHERE placeholder rather than
        // concatenated into the SQL.
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            // No matching row returns null; more than one row throws, since a primary-key lookup
            // must be unique.
            boolean available = cursor.moveToFirst();
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            // Passes lock true because this single load does not already hold the identity scope
            // lock.
            return loadCurrentDeep(cursor, true);
        } finally {
            cursor.close();
        }
    }    
    

    /** Reads all available rows from the given cursor and returns a list of new ServiceConfiguration objects. */
    public List<ServiceConfiguration> loadAllDeepFromCursor(Cursor cursor) {
        int count = cursor.getCount();
        List<ServiceConfiguration> list = new ArrayList<ServiceConfiguration>(count);
        
        if (cursor.moveToFirst()) {
            // The identity scope is locked once for the whole batch and made room for all rows, so
            // each row below is loaded with lock false.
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
                    // Unlocking in finally frees the scope even if reading a row throws.
                    identityScope.unlock();
                }
            }
        }
        return list;
    }
    
    /**
     * Closes the cursor whether or not reading succeeds.
     */
    protected List<ServiceConfiguration> loadDeepAllAndCloseCursor(Cursor cursor) {
        try {
            return loadAllDeepFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<ServiceConfiguration> queryDeep(String where, String... selectionArg) {
        // where is appended right after the join, so it must begin with its own keyword, for
        // example "WHERE T.IDENTIFIER = ?", with selectionArg filling the placeholders in order.
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }

}
