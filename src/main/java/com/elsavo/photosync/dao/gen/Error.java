/*
 * Holds one row of the ERROR table as a mutable object and lazily resolves its link to a
 * ServiceConfiguration row through configurationId. ErrorDao fills and reads the plain fields and
 * calls __setDaoSession when it attaches the object. The session gives access to the DAOs that the
 * relation getter and delete, update and refresh need, and these throw DaoException while the
 * object is detached.
 */
package com.elsavo.photosync.dao.gen;

import de.greenrobot.dao.DaoException;

public class Error {

    /**
     * id stays null until the row is inserted, when ErrorDao writes the SQLite row id back into
     * it; mediastoreId and configurationId are primitives because their columns are NOT NULL.
     */
    private Long id;
    private long mediastoreId;
    private long configurationId;
    private String fullpath;
    private Long filesize;
    private java.util.Date transferred;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient ErrorDao myDao;

    /**
     * serviceConfiguration caches the loaded relation and serviceConfiguration__resolvedKey
     * records which configurationId it was loaded for; null there means the relation has never
     * been resolved.
     */
    private ServiceConfiguration serviceConfiguration;
    private Long serviceConfiguration__resolvedKey;


    public Error() {
    }

    public Error(Long id) {
        this.id = id;
    }

    public Error(Long id, long mediastoreId, long configurationId, String fullpath, Long filesize, java.util.Date transferred) {
        this.id = id;
        this.mediastoreId = mediastoreId;
        this.configurationId = configurationId;
        this.fullpath = fullpath;
        this.filesize = filesize;
        this.transferred = transferred;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session also clears myDao, so the entity counts as detached from then on.
        myDao = daoSession != null ? daoSession.getErrorDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getMediastoreId() {
        return mediastoreId;
    }

    public void setMediastoreId(long mediastoreId) {
        this.mediastoreId = mediastoreId;
    }

    public long getConfigurationId() {
        return configurationId;
    }

    public void setConfigurationId(long configurationId) {
        this.configurationId = configurationId;
    }

    public String getFullpath() {
        return fullpath;
    }

    public void setFullpath(String fullpath) {
        this.fullpath = fullpath;
    }

    public Long getFilesize() {
        return filesize;
    }

    public void setFilesize(Long filesize) {
        this.filesize = filesize;
    }

    public java.util.Date getTransferred() {
        return transferred;
    }

    public void setTransferred(java.util.Date transferred) {
        this.transferred = transferred;
    }

    /** To-one relationship, resolved on first access. */
    public ServiceConfiguration getServiceConfiguration() {
        // Example: after resolving key 3, setConfigurationId(5) makes the cached key differ, so
        // the next call loads row 5; if load finds no row, null is cached under that key and not
        // queried again until configurationId changes. The load runs outside the lock, and only
        // the two fields are set together inside it.
        long __key = this.configurationId;
        if (serviceConfiguration__resolvedKey == null || !serviceConfiguration__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ServiceConfigurationDao targetDao = daoSession.getServiceConfigurationDao();
            ServiceConfiguration serviceConfigurationNew = targetDao.load(__key);
            synchronized (this) {
                serviceConfiguration = serviceConfigurationNew;
            	serviceConfiguration__resolvedKey = __key;
            }
        }
        return serviceConfiguration;
    }

    public void setServiceConfiguration(ServiceConfiguration serviceConfiguration) {
        if (serviceConfiguration == null) {
            throw new DaoException("To-one property 'configurationId' has not-null constraint; cannot set to-one to null");
        }
        synchronized (this) {
            this.serviceConfiguration = serviceConfiguration;
            // Setting the object also rewrites configurationId and marks it resolved, so the
            // getter returns this instance without a query.
            configurationId = serviceConfiguration.getId();
            serviceConfiguration__resolvedKey = configurationId;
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
