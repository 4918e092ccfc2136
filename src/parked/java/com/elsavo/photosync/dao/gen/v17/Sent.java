/*
 * Holds a row made of an id, a media store id, a configuration id and a transfer date, and lazily
 * links it to the ServiceConfiguration whose id is configurationId. The relation getter and the
 * delete, update and refresh methods depend on the DaoSession supplied by __setDaoSession, and
 * they throw DaoException until one is set.
 */
package com.elsavo.photosync.dao.gen.v17;

import de.greenrobot.dao.DaoException;

public class Sent {

    private Long id;
    private long mediastoreId;
    private long configurationId;
    private java.util.Date transferred;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient SentDao myDao;

    private ServiceConfiguration serviceConfiguration;
    /**
     * The key the cached serviceConfiguration was loaded for; null means nothing has been cached
     * yet.
     */
    private Long serviceConfiguration__resolvedKey;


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
        // Caches the Sent DAO from the session so delete, update and refresh need not look it up
        // again; a null session clears it, which makes those calls throw.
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

    public java.util.Date getTransferred() {
        return transferred;
    }

    public void setTransferred(java.util.Date transferred) {
        this.transferred = transferred;
    }

    /** To-one relationship, resolved on first access. */
    public ServiceConfiguration getServiceConfiguration() {
        long __key = this.configurationId;
        // Reloads only when nothing is cached or configurationId has changed since the last load;
        // for example, after setConfigurationId(7) on an entity cached for id 3, the next call
        // loads id 7.
        if (serviceConfiguration__resolvedKey == null || !serviceConfiguration__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ServiceConfigurationDao targetDao = daoSession.getServiceConfigurationDao();
            // load returns null when no row has that id, and that null is cached under the key
            // like any other result.
            ServiceConfiguration serviceConfigurationNew = targetDao.load(__key);
            // The object and its key are set together under the entity's lock, the same lock
            // setServiceConfiguration uses.
            synchronized (this) {
                serviceConfiguration = serviceConfigurationNew;
            	serviceConfiguration__resolvedKey = __key;
            }
        }
        return serviceConfiguration;
    }

    public void setServiceConfiguration(ServiceConfiguration serviceConfiguration) {
        // configurationId is a primitive long that cannot represent a missing link, so null is
        // refused.
        if (serviceConfiguration == null) {
            throw new DaoException("To-one property 'configurationId' has not-null constraint; cannot set to-one to null");
        }
        synchronized (this) {
            this.serviceConfiguration = serviceConfiguration;
            // The configuration must already have an id: getId's value is unboxed into the long
            // field and also becomes the cache key, so the getter will not reload it.
            configurationId = serviceConfiguration.getId();
            serviceConfiguration__resolvedKey = configurationId;
        }
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        // myDao is set only through __setDaoSession, so an entity that was never given a session
        // cannot delete, update or refresh itself.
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
