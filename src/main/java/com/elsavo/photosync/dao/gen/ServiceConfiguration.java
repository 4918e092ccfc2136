/*
 * Holds one row of the SERVICE_CONFIGURATION table as a greenDAO entity: many plain settings
 * values plus a to-one link, through serviceId, to a PhotoSyncService. Sent rows point here
 * through their configurationId, and SentDao's deep queries fill instances from joined columns.
 * The DAO supplies the session through __setDaoSession; without it getPhotoSyncService, delete,
 * update and refresh throw DaoException. The linked service is cached along with the serviceId it
 * was loaded for, so setServiceId makes the next getter call load again, while setPhotoSyncService
 * updates the object, the id and the cache key together.
 */
package com.elsavo.photosync.dao.gen;

import de.greenrobot.dao.DaoException;

/**
 * Entity mapped to table SERVICE_CONFIGURATION.
 */
public class ServiceConfiguration {

    /**
     * Boxed so a configuration not yet inserted has a null id; Sent.setServiceConfiguration
     * unboxes it, so it must be set before that call.
     */
    private Long id;
    /**
     * Primitive fields such as this one cannot hold null and start at 0 or false when the
     * no-argument constructor is used.
     */
    private int transferSize;
    private boolean transferVideo;
    private boolean loadThumbnails;
    /**
     * The cellular values are separate fields from their counterparts above; nothing in this class
     * keeps the two in step.
     */
    private int transferSizeCellular;
    private boolean transferVideoCellular;
    private boolean loadThumbnailsCellular;
    private boolean resizeVideo;
    private boolean subDirCreate;
    /**
     * String fields may be null, and this class neither parses nor checks their contents.
     */
    private String subdirectories;
    private String customPrefs;
    private boolean selectFolder;
    private boolean isConfigured;
    private boolean rotate;
    private String filenameType;
    /**
     * viewMode and filter are plain ints, stored with no range check.
     */
    private int viewMode;
    private int filter;
    private String server;
    /**
     * Any int is kept; no port range is enforced here.
     */
    private int port;
    private String username;
    /**
     * Held exactly as passed in; the class applies no transformation.
     */
    private String password;
    private String directory;
    /**
     * Stored as a boolean with no link to port or protocol inside this class.
     */
    private boolean usessl;
    private String sortFiles;
    private String targetFolder;
    private String pathHistory;
    private String remotePathHistory;
    private String remoteViewMode;
    /**
     * Opaque text to this class; it is stored and returned unchanged.
     */
    private String connectionData;
    private String identifier;
    /**
     * Foreign key read by getPhotoSyncService; being a primitive it cannot express no service,
     * matching the null check in setPhotoSyncService.
     */
    private long serviceId;
    /**
     * Plain int with no ordering enforced by this class.
     */
    private int sequence;
    private String protocol;
    private int connectionMode;
    private String systemRoot;
    private String keyFile;
    private String mode;
    /**
     * Last column value; the full constructor takes the arguments in the order the fields are
     * declared.
     */
    private String charset;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient ServiceConfigurationDao myDao;

    /**
     * Cached relation target plus the serviceId it was loaded for; a null or different key marks
     * the cache as stale.
     */
    private PhotoSyncService photoSyncService;
    private Long photoSyncService__resolvedKey;

    /**
     * Leaves id null and every primitive at its zero value; the session stays unset until the DAO
     * attaches it.
     */
    public ServiceConfiguration() {
    }

    /**
     * Sets only the id, so the other fields keep their zero or null defaults.
     */
    public ServiceConfiguration(Long id) {
        this.id = id;
    }

    /**
     * Arguments follow field declaration order; many share a type, so a swapped pair such as two
     * booleans still compiles and stores each value in the other field.
     */
    public ServiceConfiguration(Long id, int transferSize, boolean transferVideo, boolean loadThumbnails, int transferSizeCellular, boolean transferVideoCellular, boolean loadThumbnailsCellular, boolean resizeVideo, boolean subDirCreate, String subdirectories, String customPrefs, boolean selectFolder, boolean isConfigured, boolean rotate, String filenameType, int viewMode, int filter, String server, int port, String username, String password, String directory, boolean usessl, String sortFiles, String targetFolder, String pathHistory, String remotePathHistory, String remoteViewMode, String connectionData, String identifier, long serviceId, int sequence, String protocol, int connectionMode, String systemRoot, String keyFile, String mode, String charset) {
        this.id = id;
        this.transferSize = transferSize;
        this.transferVideo = transferVideo;
        this.loadThumbnails = loadThumbnails;
        this.transferSizeCellular = transferSizeCellular;
        this.transferVideoCellular = transferVideoCellular;
        this.loadThumbnailsCellular = loadThumbnailsCellular;
        this.resizeVideo = resizeVideo;
        this.subDirCreate = subDirCreate;
        this.subdirectories = subdirectories;
        this.customPrefs = customPrefs;
        this.selectFolder = selectFolder;
        this.isConfigured = isConfigured;
        this.rotate = rotate;
        this.filenameType = filenameType;
        this.viewMode = viewMode;
        this.filter = filter;
        this.server = server;
        this.port = port;
        this.username = username;
        this.password = password;
        this.directory = directory;
        this.usessl = usessl;
        this.sortFiles = sortFiles;
        this.targetFolder = targetFolder;
        this.pathHistory = pathHistory;
        this.remotePathHistory = remotePathHistory;
        this.remoteViewMode = remoteViewMode;
        this.connectionData = connectionData;
        this.identifier = identifier;
        this.serviceId = serviceId;
        this.sequence = sequence;
        this.protocol = protocol;
        this.connectionMode = connectionMode;
        this.systemRoot = systemRoot;
        this.keyFile = keyFile;
        this.mode = mode;
        this.charset = charset;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // myDao follows daoSession, so passing null detaches the entity from delete, update and
        // refresh as well.
        myDao = daoSession != null ? daoSession.getServiceConfigurationDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getTransferSize() {
        return transferSize;
    }

    public void setTransferSize(int transferSize) {
        this.transferSize = transferSize;
    }

    public boolean getTransferVideo() {
        return transferVideo;
    }

    public void setTransferVideo(boolean transferVideo) {
        this.transferVideo = transferVideo;
    }

    public boolean getLoadThumbnails() {
        return loadThumbnails;
    }

    public void setLoadThumbnails(boolean loadThumbnails) {
        this.loadThumbnails = loadThumbnails;
    }

    public int getTransferSizeCellular() {
        return transferSizeCellular;
    }

    public void setTransferSizeCellular(int transferSizeCellular) {
        this.transferSizeCellular = transferSizeCellular;
    }

    public boolean getTransferVideoCellular() {
        return transferVideoCellular;
    }

    public void setTransferVideoCellular(boolean transferVideoCellular) {
        this.transferVideoCellular = transferVideoCellular;
    }

    public boolean getLoadThumbnailsCellular() {
        return loadThumbnailsCellular;
    }

    public void setLoadThumbnailsCellular(boolean loadThumbnailsCellular) {
        this.loadThumbnailsCellular = loadThumbnailsCellular;
    }

    public boolean getResizeVideo() {
        return resizeVideo;
    }

    public void setResizeVideo(boolean resizeVideo) {
        this.resizeVideo = resizeVideo;
    }

    public boolean getSubDirCreate() {
        return subDirCreate;
    }

    public void setSubDirCreate(boolean subDirCreate) {
        this.subDirCreate = subDirCreate;
    }

    public String getSubdirectories() {
        return subdirectories;
    }

    public void setSubdirectories(String subdirectories) {
        this.subdirectories = subdirectories;
    }

    public String getCustomPrefs() {
        return customPrefs;
    }

    public void setCustomPrefs(String customPrefs) {
        this.customPrefs = customPrefs;
    }

    public boolean getSelectFolder() {
        return selectFolder;
    }

    public void setSelectFolder(boolean selectFolder) {
        this.selectFolder = selectFolder;
    }

    /**
     * Boolean accessors use the get prefix, which gives getIsConfigured for the isConfigured
     * field.
     */
    public boolean getIsConfigured() {
        return isConfigured;
    }

    public void setIsConfigured(boolean isConfigured) {
        this.isConfigured = isConfigured;
    }

    public boolean getRotate() {
        return rotate;
    }

    public void setRotate(boolean rotate) {
        this.rotate = rotate;
    }

    public String getFilenameType() {
        return filenameType;
    }

    public void setFilenameType(String filenameType) {
        this.filenameType = filenameType;
    }

    public int getViewMode() {
        return viewMode;
    }

    public void setViewMode(int viewMode) {
        this.viewMode = viewMode;
    }

    public int getFilter() {
        return filter;
    }

    public void setFilter(int filter) {
        this.filter = filter;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDirectory() {
        return directory;
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    public boolean getUsessl() {
        return usessl;
    }

    public void setUsessl(boolean usessl) {
        this.usessl = usessl;
    }

    public String getSortFiles() {
        return sortFiles;
    }

    public void setSortFiles(String sortFiles) {
        this.sortFiles = sortFiles;
    }

    public String getTargetFolder() {
        return targetFolder;
    }

    public void setTargetFolder(String targetFolder) {
        this.targetFolder = targetFolder;
    }

    public String getPathHistory() {
        return pathHistory;
    }

    public void setPathHistory(String pathHistory) {
        this.pathHistory = pathHistory;
    }

    public String getRemotePathHistory() {
        return remotePathHistory;
    }

    public void setRemotePathHistory(String remotePathHistory) {
        this.remotePathHistory = remotePathHistory;
    }

    public String getRemoteViewMode() {
        return remoteViewMode;
    }

    public void setRemoteViewMode(String remoteViewMode) {
        this.remoteViewMode = remoteViewMode;
    }

    public String getConnectionData() {
        return connectionData;
    }

    public void setConnectionData(String connectionData) {
        this.connectionData = connectionData;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public long getServiceId() {
        return serviceId;
    }

    public void setServiceId(long serviceId) {
        this.serviceId = serviceId;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public int getConnectionMode() {
        return connectionMode;
    }

    public void setConnectionMode(int connectionMode) {
        this.connectionMode = connectionMode;
    }

    public String getSystemRoot() {
        return systemRoot;
    }

    public void setSystemRoot(String systemRoot) {
        this.systemRoot = systemRoot;
    }

    public String getKeyFile() {
        return keyFile;
    }

    public void setKeyFile(String keyFile) {
        this.keyFile = keyFile;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    /** To-one relationship, resolved on first access. */
    public PhotoSyncService getPhotoSyncService() {
        // For example, with serviceId 3 and a cached key of 3 the cached object returns with no
        // query, even if it is null because row 3 was missing; after setServiceId(5) the keys
        // differ and load(5) runs.
        long __key = this.serviceId;
        if (photoSyncService__resolvedKey == null || !photoSyncService__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            PhotoSyncServiceDao targetDao = daoSession.getPhotoSyncServiceDao();
            PhotoSyncService photoSyncServiceNew = targetDao.load(__key);
            // Object and key are assigned together under the same lock that setPhotoSyncService
            // uses.
            synchronized (this) {
                photoSyncService = photoSyncServiceNew;
            	photoSyncService__resolvedKey = __key;
            }
        }
        return photoSyncService;
    }

    public void setPhotoSyncService(PhotoSyncService photoSyncService) {
        // Null is rejected because serviceId is a primitive long with a not-null constraint.
        if (photoSyncService == null) {
            throw new DaoException("To-one property 'serviceId' has not-null constraint; cannot set to-one to null");
        }    
        synchronized (this) {
            this.photoSyncService = photoSyncService;
            // getId is unboxed here, so the service must already have an id.
            serviceId = photoSyncService.getId();
            photoSyncService__resolvedKey = serviceId;
        }
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        // Deletes the row with this id through the attached DAO; a detached entity throws before
        // any database work.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }    
        myDao.delete(this);
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        // Writes every field of this object back to the row with its id.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }    
        myDao.update(this);
    }

    /** Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        // Reloads every field from the row with this id, overwriting changes that were not saved.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }    
        myDao.refresh(this);
    }

}
