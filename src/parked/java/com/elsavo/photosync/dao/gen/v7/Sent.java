/*
 * Holds one row that records a media item by mediastoreId, along with a configurationId and a
 * transfer time, and lazily resolves configurationId into a ServiceConfiguration through the
 * DaoSession. __setDaoSession must be called before getServiceConfiguration, delete, update or
 * refresh is used, because each of these throws DaoException without it. The cached
 * serviceConfiguration stays valid only while serviceConfiguration__resolvedKey equals
 * configurationId.
 */
package com.elsavo.photosync.dao.gen.v7;

import de.greenrobot.dao.DaoException;

/** 
 * Entity recording a sent media item and the service configuration it was sent with.
 */
public class Sent {

    private Long id;
    /**
     * Primitive long, so it is never null and defaults to 0 until it is set.
     */
    private long mediastoreId;
    private long configurationId;
    private java.util.Date transferred;

    /**
     * Holds the key the cached serviceConfiguration was loaded for; null means nothing has been
     * loaded yet.
     */
    private Long serviceConfiguration__resolvedKey;

    /**
     * Transient, so the session and the DAO are left out of Java serialization and must be set
     * again afterwards.
     */
    private transient DaoSession daoSession;
    private transient SentDao myDao;

    private ServiceConfiguration serviceConfiguration;

    public Sent() {
    }

    public Sent(Long id) {
        this.id = id;
    }

    public Sent(Long id, long mediastoreId, long configurationId, java.util.Date transferred) {
        this.id = id;
        this.mediastoreId = mediastoreId;
        this.configurationId = configurationId;
        this.transferred = transferred;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session also clears myDao, which makes delete, update and refresh throw.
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
        // Changing the id here leaves the cached object alone; the next getServiceConfiguration
        // call sees that the key no longer matches and reloads.
        this.configurationId = configurationId;
    }

    public java.util.Date getTransferred() {
        return transferred;
    }

    public void setTransferred(java.util.Date transferred) {
        this.transferred = transferred;
    }

    /** To-one relationship, loaded again whenever configurationId has changed since the last access. */
    public ServiceConfiguration getServiceConfiguration() {
        long __key = this.configurationId;
        // Reloads when nothing has been resolved yet or when the key has changed, e.g. the cache
        // holds key 3 while configurationId is now 4.
        if (serviceConfiguration__resolvedKey == null || !serviceConfiguration__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ServiceConfigurationDao targetDao = daoSession.getServiceConfigurationDao();
            ServiceConfiguration serviceConfigurationNew = targetDao.load(__key);
            // The load happens outside the lock, and only the two cache fields are updated
            // together under it.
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
            // Keeps configurationId and the resolved key in step, so the getter returns this
            // object without loading from the database.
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
