/*
 * Holds a row with an optional id, mediastoreId, configurationId and transfer time, and lazily
 * resolves configurationId to a ServiceConfiguration through the attached DaoSession.
 * __setDaoSession must first be called with a non-null session, which also fetches the SentDao,
 * before the relation getter or delete, update and refresh can work; otherwise they throw
 * DaoException. The cached relation and the key it belongs to are stored together under the
 * entity's lock.
 */
package com.elsavo.photosync.dao.gen.v13;

import de.greenrobot.dao.DaoException;

public class Sent {

    private Long id;
    private long mediastoreId;
    /**
     * A primitive, so never null; it is the key used to look up the related ServiceConfiguration.
     */
    private long configurationId;
    private java.util.Date transferred;
    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient SentDao myDao;

    private ServiceConfiguration serviceConfiguration;
    /**
     * Key the cached serviceConfiguration was loaded or set for; null means the relation has not
     * been resolved yet.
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
        // Passing null detaches the entity, after which delete, update and refresh throw.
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
        // Reloads only when nothing is cached or configurationId has changed; for example with
        // resolved key 5 and configurationId set to 7, the next call loads key 7. A null load
        // result is cached too and is not retried until the id changes.
        if (serviceConfiguration__resolvedKey == null || !serviceConfiguration__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ServiceConfigurationDao targetDao = daoSession.getServiceConfigurationDao();
            ServiceConfiguration serviceConfigurationNew = targetDao.load(__key);
            // The load runs outside the lock; only storing the value and its key is synchronized.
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
        } else {
        	synchronized (this) {
	            this.serviceConfiguration = serviceConfiguration;
	            // The given configuration must already have an id, since getId() is unboxed into
	            // the primitive configurationId.
	            configurationId = serviceConfiguration.getId();
	            serviceConfiguration__resolvedKey = configurationId;
        	}
        }
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        // myDao is set only by __setDaoSession, so this and the two methods below need the entity
        // to have been attached first.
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
