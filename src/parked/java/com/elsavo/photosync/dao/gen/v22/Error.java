/*
 * Holds one row of the ERROR table: a media-store id, the id of the ServiceConfiguration row it
 * belongs to, a full path, an optional file size and an optional transfer time. ErrorDao creates
 * instances from cursor rows and, on attach, hands over its DaoSession. That session lets
 * getServiceConfiguration() load the related row lazily and lets delete(), update() and refresh()
 * forward to the ErrorDao. Without a session those three throw DaoException, as does
 * getServiceConfiguration() when it must query.
 */
package com.elsavo.photosync.dao.gen.v22;

import de.greenrobot.dao.DaoException;

/**
 * Entity mapped to table "ERROR".
 */
public class Error {

    /**
     * Null until the row is inserted; ErrorDao then sets it to the new row id.
     */
    private Long id;
    private long mediastoreId;
    /**
     * Holds the _id of the related SERVICE_CONFIGURATION row; changing it makes the next
     * getServiceConfiguration() reload.
     */
    private long configurationId;
    private String fullpath;
    private Long filesize;
    /**
     * Stored as milliseconds since the epoch in the TRANSFERRED column; null stays NULL.
     */
    private java.util.Date transferred;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient ErrorDao myDao;

    /**
     * Cache for the to-one relation; serviceConfiguration__resolvedKey records the configurationId
     * it was loaded for, and null there means nothing has been loaded yet.
     */
    private ServiceConfiguration serviceConfiguration;
    private Long serviceConfiguration__resolvedKey;

    public Error() {
    }

    public Error(Long id) {
        this.id = id;
    }

    /**
     * Used by ErrorDao.readEntity with the arguments in table column order.
     */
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
        // Passing null detaches the entity: myDao becomes null and the active-entity methods
        // throw.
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
        long __key = this.configurationId;
        // Reloads only when nothing is cached or configurationId has changed since the last load.
        // Example: loaded for key 3, then setConfigurationId(5), so the next call loads row 5 and
        // records 5.
        if (serviceConfiguration__resolvedKey == null || !serviceConfiguration__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ServiceConfigurationDao targetDao = daoSession.getServiceConfigurationDao();
            // The query runs outside the lock. A missing row gives null, which is cached with the
            // key, so further calls return null without querying until the key changes.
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
        // Sets the object, configurationId and the resolved key together, so a later
        // getServiceConfiguration() returns this object without a query, even when detached.
        synchronized (this) {
            this.serviceConfiguration = serviceConfiguration;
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
