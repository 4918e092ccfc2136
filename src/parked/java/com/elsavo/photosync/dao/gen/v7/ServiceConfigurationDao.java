/*
 * Maps ServiceConfiguration entities to rows of the SERVICE_CONFIGURATION table through greenDAO's
 * AbstractDao, with a Long key held in the "_id" column. bindValues writes each field into a
 * prepared statement in column order, and both readEntity methods read the fields back by cursor
 * offset, with booleans stored as 0/1 integers. The session given to the constructor is attached
 * to each loaded entity and supplies the PhotoSyncService DAO for "deep" queries. Those queries
 * left-join PHOTO_SYNC_SERVICE on SERVICE_ID and fill the linked service from the same cursor row.
 * A lazily built, cached query lists the configurations of one serviceId, ordered by IDENTIFIER.
 */
package com.elsavo.photosync.dao.gen.v7;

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

    /**
     * createTable, dropTable and getSelectDeep spell this table name out as literals rather than
     * using this constant, so a rename must touch all of them.
     */
    public static final String TABLENAME = "SERVICE_CONFIGURATION";

    /**
     * Properties of entity ServiceConfiguration.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each ordinal (0..17) is the column's offset in readEntity and, plus one, its bind index
         * in bindValues; the last argument is the SQL column name, and only Id is marked as the
         * primary key.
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
        public final static Property Server = new Property(10, String.class, "server", false, "SERVER");
        public final static Property Port = new Property(11, int.class, "port", false, "PORT");
        public final static Property Username = new Property(12, String.class, "username", false, "USERNAME");
        public final static Property Password = new Property(13, String.class, "password", false, "PASSWORD");
        public final static Property Directory = new Property(14, String.class, "directory", false, "DIRECTORY");
        public final static Property Usessl = new Property(15, boolean.class, "usessl", false, "USESSL");
        public final static Property Identifier = new Property(16, String.class, "identifier", false, "IDENTIFIER");
        /**
         * Joined to PHOTO_SYNC_SERVICE._id in getSelectDeep and used as the filter column in
         * _queryPhotoSyncService_Configurations.
         */
        public final static Property ServiceId = new Property(17, long.class, "serviceId", false, "SERVICE_ID");
    };

    /**
     * Only the two-argument constructor sets this; attachEntity, getSelectDeep and loadCurrentDeep
     * all read it, so deep loading needs that constructor.
     */
    private DaoSession daoSession;

    /**
     * Built on first use and then shared by all threads; building is guarded by
     * synchronized(this), and each call binds its own parameter through forCurrentThread.
     */
    private Query<ServiceConfiguration> photoSyncService_ConfigurationsQuery;

    public ServiceConfigurationDao(DaoConfig config) {
        super(config);
    }
    
    public ServiceConfigurationDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement begins "CREATE TABLE IF NOT EXISTS
        // 'SERVICE_CONFIGURATION' (".
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // "_id INTEGER PRIMARY KEY" aliases the SQLite rowid, so a row inserted with no bound id
        // gets a new one; every other column is NOT NULL, and the string fields are bound with
        // bindString, which rejects null, so they must be set before insert.
        db.execSQL("CREATE TABLE " + constraint + "'SERVICE_CONFIGURATION' (" +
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
                "'SERVER' TEXT NOT NULL ," + // 10: server
                "'PORT' INTEGER NOT NULL ," + // 11: port
                "'USERNAME' TEXT NOT NULL ," + // 12: username
                "'PASSWORD' TEXT NOT NULL ," + // 13: password
                "'DIRECTORY' TEXT NOT NULL ," + // 14: directory
                "'USESSL' INTEGER NOT NULL ," + // 15: usessl
                "'IDENTIFIER' TEXT NOT NULL ," + // 16: identifier
                "'SERVICE_ID' INTEGER NOT NULL );"); // 17: serviceId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'SERVICE_CONFIGURATION'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, ServiceConfiguration entity) {
        // The statement is reused between entities; clearing it first means a null id leaves slot
        // 1 as NULL instead of carrying over the previous entity's id.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getTransferSize());
        // Booleans are stored as 1 or 0; readEntity turns them back with getShort != 0, so any
        // nonzero stored value reads as true.
        stmt.bindLong(3, entity.getTransferVideo() ? 1l: 0l);
        stmt.bindLong(4, entity.getResizeVideo() ? 1l: 0l);
        stmt.bindLong(5, entity.getSubDirCreate() ? 1l: 0l);
        stmt.bindLong(6, entity.getSelectFolder() ? 1l: 0l);
        stmt.bindLong(7, entity.getIsConfigured() ? 1l: 0l);
        stmt.bindLong(8, entity.getRotate() ? 1l: 0l);
        stmt.bindString(9, entity.getFilenameType());
        stmt.bindLong(10, entity.getViewMode());
        stmt.bindString(11, entity.getServer());
        stmt.bindLong(12, entity.getPort());
        stmt.bindString(13, entity.getUsername());
        stmt.bindString(14, entity.getPassword());
        stmt.bindString(15, entity.getDirectory());
        stmt.bindLong(16, entity.getUsessl() ? 1l: 0l);
        stmt.bindString(17, entity.getIdentifier());
        stmt.bindLong(18, entity.getServiceId());
    }

    @Override
    protected void attachEntity(ServiceConfiguration entity) {
        super.attachEntity(entity);
        // Hands the entity this DAO's session; it is null if the one-argument constructor was
        // used.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The offset lets the key be read from a cursor in which this table's columns do not start
        // at column 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public ServiceConfiguration readEntity(Cursor cursor, int offset) {
        // Argument order must match the column ordinals; with offset 0, column 1 is transferSize
        // and column 17 is serviceId, and in a deep row the service columns start at 18.
        ServiceConfiguration entity = new ServiceConfiguration(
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
            cursor.getString(offset + 10), // server
            cursor.getInt(offset + 11), // port
            cursor.getString(offset + 12), // username
            cursor.getString(offset + 13), // password
            cursor.getString(offset + 14), // directory
            cursor.getShort(offset + 15) != 0, // usessl
            cursor.getString(offset + 16), // identifier
            cursor.getLong(offset + 17) // serviceId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ServiceConfiguration entity, int offset) {
        // Refreshes an existing instance in place, using the same column-to-field mapping as the
        // constructor-based overload above.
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
        entity.setServer(cursor.getString(offset + 10));
        entity.setPort(cursor.getInt(offset + 11));
        entity.setUsername(cursor.getString(offset + 12));
        entity.setPassword(cursor.getString(offset + 13));
        entity.setDirectory(cursor.getString(offset + 14));
        entity.setUsessl(cursor.getShort(offset + 15) != 0);
        entity.setIdentifier(cursor.getString(offset + 16));
        entity.setServiceId(cursor.getLong(offset + 17));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(ServiceConfiguration entity, long rowId) {
        // Because _id aliases the rowid, the rowid returned by the insert becomes the id; for
        // example, inserting with a null id that yields rowId 5 sets id 5.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(ServiceConfiguration entity) {
        // A null entity, or one never inserted, has a null key.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Returning true allows existing rows to be updated by key.
        return true;
    }
    
    /** Internal query to resolve the configurations of a PhotoSyncService. */
    public List<ServiceConfiguration> _queryPhotoSyncService_Configurations(long serviceId) {
        // The lock ensures the shared query is built only once, even when several threads make the
        // first call together.
        synchronized (this) {
            if (photoSyncService_ConfigurationsQuery == null) {
                QueryBuilder<ServiceConfiguration> queryBuilder = queryBuilder();
                // eq(null) reserves parameter slot 0; each call fills it with setParameter(0,
                // serviceId).
                queryBuilder.where(Properties.ServiceId.eq(null));
                // Results come back sorted by IDENTIFIER, ascending.
                queryBuilder.orderRaw("IDENTIFIER ASC");
                photoSyncService_ConfigurationsQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives this thread its own instance, so setting the parameter does not
        // disturb a query running on another thread.
        Query<ServiceConfiguration> query = photoSyncService_ConfigurationsQuery.forCurrentThread();
        query.setParameter(0, serviceId);
        return query.list();
    }

    /**
     * This SELECT prefix is built once and reused; concurrent first calls may each build it, but
     * they produce the same text.
     */
    private String selectDeep;

    protected String getSelectDeep() {
        if (selectDeep == null) {
            StringBuilder builder = new StringBuilder("SELECT ");
            // This table's columns come first under alias T and the service's under T0, so the
            // first getAllColumns().length columns belong to this entity, which is the offset
            // loadCurrentDeep relies on.
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getPhotoSyncServiceDao().getAllColumns());
            builder.append(" FROM SERVICE_CONFIGURATION T");
            // The LEFT JOIN keeps configurations that have no matching service, whose T0 columns
            // are then NULL; the trailing space lets callers append "WHERE ..." directly.
            builder.append(" LEFT JOIN PHOTO_SYNC_SERVICE T0 ON T.'SERVICE_ID'=T0.'_id'");
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    protected ServiceConfiguration loadCurrentDeep(Cursor cursor, boolean lock) {
        // lock is true for a single load and false from loadAllDeepFromCursor, which already holds
        // the identity scope lock for the whole loop.
        ServiceConfiguration entity = loadCurrent(cursor, 0, lock);
        // With 18 columns here, offset is 18, the index of the first T0 column.
        int offset = getAllColumns().length;

        PhotoSyncService photoSyncService = loadCurrentOther(daoSession.getPhotoSyncServiceDao(), cursor, offset);
         // When the join found no service, the setter is skipped and the entity's existing link is
         // left as it is.
         if(photoSyncService != null) {
            entity.setPhotoSyncService(photoSyncService);
        }

        return entity;    
    }

    public ServiceConfiguration loadDeep(Long key) {
        // Deep loading by key requires exactly one primary-key column; a null key returns null
        // without running a query.
        assertSinglePk();
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        // Appends an equality test on T's key column with a placeholder, which is bound to the
        // key's string form; for example, key 7 binds "7".
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            // No row gives null and more than one row throws; for example, two matches report
            // "count was 2".
            boolean available = cursor.moveToFirst();
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            // Passes lock true because, unlike the list loader, this path does not already hold
            // the identity scope lock.
            return loadCurrentDeep(cursor, true);
        } finally {
            cursor.close();
        }
    }
    
    /** Reads all available rows from the given cursor and returns a list of new ServiceConfiguration objects. */
    public List<ServiceConfiguration> loadAllDeepFromCursor(Cursor cursor) {
        // The list is presized to the row count; an empty cursor skips the locking and returns an
        // empty list.
        int count = cursor.getCount();
        List<ServiceConfiguration> list = new ArrayList<ServiceConfiguration>(count);
        
        if (cursor.moveToFirst()) {
            if (identityScope != null) {
                // The scope is locked once for all rows and given room for count entries; the
                // finally block releases it even if reading a row throws.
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
     * The cursor is closed whether loading succeeds or throws.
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
        // The where text is appended straight after the join, so it must start with "WHERE" (or
        // another clause), refer to columns through the aliases T and T0, and have one
        // selectionArg for each "?".
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }
 
}
