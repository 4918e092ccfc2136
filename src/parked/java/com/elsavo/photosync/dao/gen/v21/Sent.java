/*
 * Holds one row of the SENT table as a plain object that SentDao fills from a cursor and writes
 * back through bound statements. The link to a ServiceConfiguration is kept twice: as the
 * configurationId column value, and as a cached object together with the key it was loaded for.
 * The getter reloads only when those two keys differ. Relation loading, delete, update and refresh
 * need __setDaoSession to have been given a non-null session first, which SentDao does on attach;
 * until then they throw DaoException.
 */
package com.elsavo.photosync.dao.gen.v21;

import de.greenrobot.dao.DaoException;

/**
 * Entity mapped to table "SENT".
 */
public class Sent {

    private Long id;
    private long mediastoreId;
    /**
     * Foreign key read by getServiceConfiguration. Changing it through the setter leaves the
     * cached object in place, but the next getter call sees the key mismatch and reloads.
     */
    private long configurationId;
    /**
     * Stored in a NOT NULL column, so it must be set before insert or update.
     */
    private String fullpath;
    private Long filesize;
    /**
     * Persisted as epoch milliseconds; null becomes SQL NULL.
     */
    private java.util.Date transferred;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient SentDao myDao;

    private ServiceConfiguration serviceConfiguration;
    /**
     * Key for which serviceConfiguration was last loaded or set; null means not yet resolved.
     */
    private Long serviceConfiguration__resolvedKey;


    public Sent() {
    }

    public Sent(Long id) {
        this.id = id;
    }

    /**
     * Parameter order matches column order 0 to 5; SentDao.readEntity calls it with cursor values
     * in that order.
     */
    public Sent(Long id, long mediastoreId, long configurationId, String fullpath, Long filesize, java.util.Date transferred) {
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
        // A null session also clears myDao, so the entity is detached again.
        myDao = daoSession != null ? daoSession.getSentDao() : null;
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
        // Example: if the entity was resolved for key 3 and configurationId is then set to 5, the
        // keys 3 and 5 differ, so row 5 is loaded and cached.
        long __key = this.configurationId;
        if (serviceConfiguration__resolvedKey == null || !serviceConfiguration__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ServiceConfigurationDao targetDao = daoSession.getServiceConfigurationDao();
            // If no row has this key, the null result is cached with the key recorded, so later
            // calls return null without querying until the key changes.
            ServiceConfiguration serviceConfigurationNew = targetDao.load(__key);
            // The read happens outside the lock; only the two cache fields are written together
            // under the entity's monitor.
            synchronized (this) {
                serviceConfiguration = serviceConfigurationNew;
            	serviceConfiguration__resolvedKey = __key;
            }
        }
        return serviceConfiguration;
    }

    public void setServiceConfiguration(ServiceConfiguration serviceConfiguration) {
        // configurationId is a primitive NOT NULL column, so the link cannot be cleared.
        if (serviceConfiguration == null) {
            throw new DaoException("To-one property 'configurationId' has not-null constraint; cannot set to-one to null");
        }
        synchronized (this) {
            this.serviceConfiguration = serviceConfiguration;
            // The configuration must already have an id; a null Long throws NullPointerException
            // when unboxed here.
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
