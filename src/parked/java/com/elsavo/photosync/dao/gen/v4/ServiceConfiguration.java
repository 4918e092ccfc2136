package com.elsavo.photosync.dao.gen.v4;

import de.greenrobot.dao.DaoException;

/**
 * Service specific configuration options
 * 
 */
/**
 * Entity mapped to table "SERVICE_CONFIGURATION".
 */
public class ServiceConfiguration {

    private Long id;
    /** Not-null value. */
    private int transferSize;
    private boolean transferVideo;
    private boolean resizeVideo;
    private boolean subDirCreate;
    private boolean selectFolder;
    private boolean isConfigured;
    private boolean rotate;
    /** Not-null value. */
    private String filenameType;
    private int viewMode;
    /** Not-null value. */
    private String identifier;
    private long serviceId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient ServiceConfigurationDao myDao;

    private PhotoSyncService photoSyncService;
    private Long photoSyncService__resolvedKey;

    /**
     * Leaves filenameType and identifier null, so both must be set before an insert or update:
     * their columns are NOT NULL and binding a null string throws.
     */
    public ServiceConfiguration() {
    }

    public ServiceConfiguration(Long id) {
        this.id = id;
    }

    /**
     * Arguments follow the column order 0 to 11 that the DAO reads from the cursor.
     */
    public ServiceConfiguration(Long id, int transferSize, boolean transferVideo, boolean resizeVideo, boolean subDirCreate, boolean selectFolder, boolean isConfigured, boolean rotate, String filenameType, int viewMode, String identifier, long serviceId) {
        this.id = id;
        this.transferSize = transferSize;
        this.transferVideo = transferVideo;
        this.resizeVideo = resizeVideo;
        this.subDirCreate = subDirCreate;
        this.selectFolder = selectFolder;
        this.isConfigured = isConfigured;
        this.rotate = rotate;
        this.filenameType = filenameType;
        this.viewMode = viewMode;
        this.identifier = identifier;
        this.serviceId = serviceId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        // Passing null detaches the entity, after which delete, update and refresh throw and an
        // unresolved relation cannot load.
        this.daoSession = daoSession;
        // The DAO is looked up once here, so the active-entity methods don't go back to the
        // session on each call.
        myDao = daoSession != null ? daoSession.getServiceConfigurationDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /** Not-null value. */
    public int getTransferSize() {
        return transferSize;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setTransferSize(int transferSize) {
        this.transferSize = transferSize;
    }

    public boolean getTransferVideo() {
        return transferVideo;
    }

    public void setTransferVideo(boolean transferVideo) {
        this.transferVideo = transferVideo;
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

    public boolean getSelectFolder() {
        return selectFolder;
    }

    public void setSelectFolder(boolean selectFolder) {
        this.selectFolder = selectFolder;
    }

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

    /** Not-null value. */
    public String getFilenameType() {
        return filenameType;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setFilenameType(String filenameType) {
        this.filenameType = filenameType;
    }

    public int getViewMode() {
        return viewMode;
    }

    public void setViewMode(int viewMode) {
        this.viewMode = viewMode;
    }

    /** Not-null value. */
    public String getIdentifier() {
        return identifier;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public long getServiceId() {
        return serviceId;
    }

    public void setServiceId(long serviceId) {
        this.serviceId = serviceId;
    }

    /** To-one relationship, resolved on first access. */
    public PhotoSyncService getPhotoSyncService() {
        // The cache is keyed on serviceId, so changing serviceId directly forces a reload on the
        // next call.
        long __key = this.serviceId;
        // A miss from load is cached too: the reference stays null with the key recorded, and
        // later calls return null without querying again.
        if (photoSyncService__resolvedKey == null || !photoSyncService__resolvedKey.equals(__key)) {
            // Only a cache miss needs the session; a detached entity still returns an already
            // resolved service.
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            PhotoSyncServiceDao targetDao = daoSession.getPhotoSyncServiceDao();
            // The load runs outside the lock; only the paired write of the reference and its key
            // is synchronized.
            PhotoSyncService photoSyncServiceNew = targetDao.load(__key);
            synchronized (this) {
                photoSyncService = photoSyncServiceNew;
            	photoSyncService__resolvedKey = __key;
            }
        }
        return photoSyncService;
    }

    public void setPhotoSyncService(PhotoSyncService photoSyncService) {
        // serviceId is a primitive backing a NOT NULL column, so there is no key to represent "no
        // service".
        if (photoSyncService == null) {
            throw new DaoException("To-one property 'serviceId' has not-null constraint; cannot set to-one to null");
        }
        synchronized (this) {
            this.photoSyncService = photoSyncService;
            // The foreign key and the resolved key are set together so the next get returns this
            // instance without a load.
            serviceId = photoSyncService.getId();
            photoSyncService__resolvedKey = serviceId;
        }
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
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
        myDao.refresh(this);
    }

}
