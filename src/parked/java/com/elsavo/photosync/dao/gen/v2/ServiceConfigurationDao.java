/*
 * Maps ServiceConfiguration objects to the SERVICE_CONFIGURATION SQLite table for the base DAO
 * class it extends. It creates and drops the table, binds an entity's fields to statement
 * parameters and reads rows back by column offset. One fixed column order, id first and serviceId
 * twelfth, is shared by the Properties ordinals, the CREATE TABLE text, bindValues and both
 * readEntity methods. Beyond plain access it lists a service's configurations and offers deep
 * loads that join PHOTO_SYNC_SERVICE, so each entity arrives with its owner already resolved.
 * These relation and deep paths need the session given to the two-argument constructor.
 */
package com.elsavo.photosync.dao.gen.v2;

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
 * DAO for table SERVICE_CONFIGURATION.
 */
public class ServiceConfigurationDao extends AbstractDao<ServiceConfiguration, Long> {

    public static final String TABLENAME = "SERVICE_CONFIGURATION";

    /**
     * Properties of entity ServiceConfiguration.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Arguments are ordinal, Java type, property name, primary-key flag and column name; the
         * ordinal is the column's position in cursors and statements, and only Id is the key,
         * mapped to _id.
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
    }

    /**
     * Null when built with the one-argument constructor; attachEntity, getSelectDeep and
     * loadCurrentDeep read it.
     */
    private DaoSession daoSession;

    /**
     * Built once on first use, then reused with a new parameter on each call.
     */
    private Query<ServiceConfiguration> photoSyncService_ConfigurationsQuery;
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
        // With ifNotExists, repeating the statement on an existing table does not fail.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Booleans are stored as INTEGER 0 or 1, and every column but _id is NOT NULL, so
        // filenameType and identifier must be non-null before writing.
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
        // The statement is reused, so without clearing, a previous entity's id would stay bound at
        // index 1 when this entity's id is null.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves parameter 1 as SQL NULL, so SQLite assigns the next row id to the
        // INTEGER PRIMARY KEY column.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getTransferSize());
        // Parameters are 1-based, so each index is the Properties ordinal plus one, e.g.
        // transferVideo, ordinal 2, binds at 3 as 1 or 0.
        stmt.bindLong(3, entity.getTransferVideo() ? 1L: 0L);
        stmt.bindLong(4, entity.getResizeVideo() ? 1L: 0L);
        stmt.bindLong(5, entity.getSubDirCreate() ? 1L: 0L);
        stmt.bindLong(6, entity.getSelectFolder() ? 1L: 0L);
        stmt.bindLong(7, entity.getIsConfigured() ? 1L: 0L);
        stmt.bindLong(8, entity.getRotate() ? 1L: 0L);
        stmt.bindString(9, entity.getFilenameType());
        stmt.bindLong(10, entity.getViewMode());
        stmt.bindString(11, entity.getIdentifier());
        stmt.bindLong(12, entity.getServiceId());
    }

    @Override
    protected void attachEntity(ServiceConfiguration entity) {
        super.attachEntity(entity);
        // Gives the entity the session its owner lookup and its delete, update and refresh need.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the row: 0 for a plain query, later when
        // they follow other columns in a join.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public ServiceConfiguration readEntity(Cursor cursor, int offset) {
        // Any non-zero stored value reads as true, e.g. 1 gives true; only id is checked for NULL
        // because the other columns are NOT NULL.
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
        // Overwrites an object already in memory, as refresh does, in the same column order as the
        // constructor.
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
        // Gives an entity inserted with a null id the key SQLite chose for its row.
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
        return true;
    }
    
    /** Internal query to resolve the "configurations" to-many relationship of PhotoSyncService. */
    public List<ServiceConfiguration> _queryPhotoSyncService_Configurations(long serviceId) {
        // Synchronized so two threads cannot both build the shared query.
        synchronized (this) {
            if (photoSyncService_ConfigurationsQuery == null) {
                QueryBuilder<ServiceConfiguration> queryBuilder = queryBuilder();
                // eq(null) only reserves parameter slot 0; the real service id is set on each
                // call.
                queryBuilder.where(Properties.ServiceId.eq(null));
                queryBuilder.orderRaw("IDENTIFIER ASC");
                photoSyncService_ConfigurationsQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives this thread its own query instance, so setting parameter 0 cannot
        // disturb a run on another thread.
        Query<ServiceConfiguration> query = photoSyncService_ConfigurationsQuery.forCurrentThread();
        query.setParameter(0, serviceId);
        return query.list();
    }

    /**
     * Runs a raw query with the given where clause, loading the related PhotoSyncService of each row as well.
     */
    public List<ServiceConfiguration> queryDeep(String where, String... selectionArg) {
        // where is appended verbatim after the prefix, so it must begin with its own keyword, e.g.
        // WHERE, and refer to columns through aliases T and T0; the cursor is closed after
        // reading.
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }
 
    protected String getSelectDeep() {
        if (selectDeep == null) {
            StringBuilder builder = new StringBuilder("SELECT ");
            // This table's columns come first under alias T, so the service's columns start right
            // after them, the offset loadCurrentDeep uses.
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getPhotoSyncServiceDao().getAllColumns());
            builder.append(" FROM SERVICE_CONFIGURATION T");
            // A LEFT JOIN keeps configurations whose SERVICE_ID matches no service; their T0
            // columns are then NULL.
            builder.append(" LEFT JOIN PHOTO_SYNC_SERVICE T0 ON T.'SERVICE_ID'=T0.'_id'");
            // Trailing space lets callers append a WHERE clause directly.
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    protected ServiceConfiguration loadCurrentDeep(Cursor cursor, boolean lock) {
        // lock true takes the identity scope lock for this single row; the batch loader passes
        // false because it already holds it.
        ServiceConfiguration entity = loadCurrent(cursor, 0, lock);
        // With twelve entity columns, the service's columns start at offset 12.
        int offset = getAllColumns().length;

        PhotoSyncService photoSyncService = loadCurrentOther(daoSession.getPhotoSyncServiceDao(), cursor, offset);
         // Null means the join found no service, so the relation stays unresolved;
         // setPhotoSyncService would throw on null.
         if(photoSyncService != null) {
            entity.setPhotoSyncService(photoSyncService);
        }

        return entity;    
    }

    public ServiceConfiguration loadDeep(Long key) {
        // Key lookup here needs a single-column primary key, which _id is.
        assertSinglePk();
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        // Adds an equality placeholder on T's key column, bound from keyArray as text.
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
            return loadCurrentDeep(cursor, true);
        } finally {
            // Closes the cursor on every path, including the null return and the exception.
            cursor.close();
        }
    }
    
    /** Reads all available rows from the given cursor and returns a list of new ServiceConfiguration objects. */
    public List<ServiceConfiguration> loadAllDeepFromCursor(Cursor cursor) {
        int count = cursor.getCount();
        List<ServiceConfiguration> list = new ArrayList<ServiceConfiguration>(count);
        
        if (cursor.moveToFirst()) {
            // The identity scope is locked once for the whole batch and sized for count rows,
            // hence lock false below.
            if (identityScope != null) {
                identityScope.lock();
                identityScope.reserveRoom(count);
            }
            try {
                do {
                    list.add(loadCurrentDeep(cursor, false));
                } while (cursor.moveToNext());
            } finally {
                // Unlocks even when a row fails to load, so the scope is never left locked.
                if (identityScope != null) {
                    identityScope.unlock();
                }
            }
        }
        return list;
    }
    
    protected List<ServiceConfiguration> loadDeepAllAndCloseCursor(Cursor cursor) {
        try {
            return loadAllDeepFromCursor(cursor);
        } finally {
            // Closes the cursor even when reading throws; loadAllDeepFromCursor itself leaves it
            // open.
            cursor.close();
        }
    }

}
