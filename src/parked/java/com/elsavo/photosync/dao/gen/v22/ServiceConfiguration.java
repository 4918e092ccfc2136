/*
 * Holds the column values of one SERVICE_CONFIGURATION row: an id, thirty-six int, boolean and
 * String values, and the serviceId that links it to a PhotoSyncService. Values are stored and
 * returned as given, with no checks. Once a DaoSession is attached through __setDaoSession,
 * getPhotoSyncService lazily loads the PhotoSyncService whose id equals serviceId and caches it
 * with that key. Its delete, update and refresh forward to ServiceConfigurationDao.
 */
package com.elsavo.photosync.dao.gen.v22;

import de.greenrobot.dao.DaoException;

/**
 * Entity mapped to table "SERVICE_CONFIGURATION".
 */
public class ServiceConfiguration {

    /**
     * Sent.setServiceConfiguration copies this into Sent.configurationId, so it must be set before
     * a Sent is linked to this object.
     */
    private Long id;
    /**
     * Primitive fields default to 0 or false when the no-argument constructor is used, so an unset
     * value cannot be told apart from an explicit zero or false.
     */
    private int transferSize;
    private boolean transferVideo;
    private boolean loadThumbnails;
    /**
     * The cellular values are independent fields; nothing here ties them to transferSize or the
     * other non-cellular values.
     */
    private int transferSizeCellular;
    private boolean transferVideoCellular;
    private boolean loadThumbnailsCellular;
    private boolean resizeVideo;
    private boolean subDirCreate;
    /**
     * String fields default to null and, unlike the primitives, can hold an absent value.
     */
    private String subdirectories;
    private String customPrefs;
    private boolean selectFolder;
    private boolean isConfigured;
    private boolean rotate;
    private String filenameType;
    private int viewMode;
    private int filter;
    private String server;
    private int port;
    private String username;
    private String password;
    private String directory;
    private boolean usessl;
    private String sortFiles;
    private String targetFolder;
    private String pathHistory;
    private String remotePathHistory;
    private String remoteViewMode;
    private String connectionData;
    private String identifier;
    /**
     * Key of the to-one PhotoSyncService; being primitive it cannot be absent, which is why
     * setPhotoSyncService refuses null.
     */
    private long serviceId;
    private int sequence;
    private String protocol;
    private int connectionMode;
    private String systemRoot;
    private String keyFile;
    private String mode;
    /**
     * Held as a plain String; nothing here checks that it names a charset the platform supports.
     */
    private String charset;

    /** Used to resolve relations */
    private transient DaoSession daoSession;
    /**
     * Cached relation target and the serviceId it was loaded for; a null resolved key means no
     * load has happened yet.
     */
    private PhotoSyncService photoSyncService;
    private Long photoSyncService__resolvedKey;

    /** Used for active entity operations. */
    private transient ServiceConfigurationDao myDao;


    /**
     * Leaves every field at its default; the setters or the full constructor fill it in.
     */
    public ServiceConfiguration() {
    }

    public ServiceConfiguration(Long id) {
        this.id = id;
    }

    /**
     * Arguments follow field declaration order exactly; since many neighbouring parameters share a
     * type, swapping two booleans or Strings compiles without error and stores values in the wrong
     * fields.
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
        // A null session clears myDao, so the active methods then throw DaoException, and
        // getPhotoSyncService throws unless its cache already matches serviceId.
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
     * Boolean getters use the get prefix, so isConfigured is read with getIsConfigured.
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

    /**
     * No range check: any int, including a negative one, is stored as given.
     */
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

    /**
     * Changing serviceId does not clear the cached PhotoSyncService; getPhotoSyncService notices
     * the mismatch with its resolved key and reloads on the next call.
     */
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
        long __key = this.serviceId;
        // Example: cached with key 3, then setServiceId(5); 3 does not equal 5, so the service
        // with id 5 is loaded, while a matching key returns the cached object without a query.
        if (photoSyncService__resolvedKey == null || !photoSyncService__resolvedKey.equals(__key)) {
            // The session is checked only when a load is needed, so a detached entity still
            // returns a cached value whose key matches.
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            PhotoSyncServiceDao targetDao = daoSession.getPhotoSyncServiceDao();
            // The query runs outside the lock; a missing row yields null, which is cached under
            // the key like any other result.
            PhotoSyncService photoSyncServiceNew = targetDao.load(__key);
            // Object and key are written together under this object's monitor, so
            // setPhotoSyncService cannot slip in between the two writes.
            synchronized (this) {
                photoSyncService = photoSyncServiceNew;
            	photoSyncService__resolvedKey = __key;
            }
        }
        return photoSyncService;
    }

    public void setPhotoSyncService(PhotoSyncService photoSyncService) {
        if (photoSyncService == null) {
            // Rejected because serviceId is a primitive with no empty value to store.
            throw new DaoException("To-one property 'serviceId' has not-null constraint; cannot set to-one to null");
        }

        synchronized (this) {
            this.photoSyncService = photoSyncService;
            // getId returns a Long; a target that has no id yet fails when unboxed here.
            serviceId = photoSyncService.getId();
            // Marking the key as resolved means the next getPhotoSyncService returns this object
            // without querying.
            photoSyncService__resolvedKey = serviceId;
        }
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        // Only an attached entity has myDao; a freshly constructed one throws here until a session
        // is set.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }        
        myDao.delete(this);
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }        
        myDao.update(this);
    }

    /** Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }        
        // Reloads the fields from the database row, so setter changes not yet written with update
        // are overwritten.
        myDao.refresh(this);
    }

}
