package com.elsavo.photosync.dao.gen.v9;

import de.greenrobot.dao.DaoException;

import java.util.Date;

/**
 * Active entity: once attached, it resolves serviceConfiguration from configurationId and offers
 * delete, refresh and update via its own DAO.
 */
public class Sent {


    /** Used for active entity operations. */
    private transient SentDao myDao;

    private Long id;

    /** Not-null value. */
    private long mediastoreId;

    /** Not-null value. */
    private long configurationId;
    private Date transferred;

    private ServiceConfiguration serviceConfiguration;
    /**
     * Holds the configurationId that serviceConfiguration was loaded for. Null means nothing is
     * cached yet.
     */
    private Long serviceConfiguration__resolvedKey;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    public Sent() {
    }

    public Sent(Long id) {
        this.id = id;
    }

    public Sent(Long id, long mediastoreId, long configurationId, Date transferred) {
        this.id = id;
        this.mediastoreId = mediastoreId;
        this.configurationId = configurationId;
        this.transferred = transferred;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session also clears myDao, so delete, refresh and update throw until the entity
        // is attached again.
        myDao = daoSession != null ? daoSession.getSentDao() : null;
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /** Not-null value. */
    public long getMediastoreId() {
        return this.mediastoreId;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setMediastoreId(long mediastoreId) {
        this.mediastoreId = mediastoreId;
    }

    /** Not-null value. */
    public long getConfigurationId() {
        return this.configurationId;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setConfigurationId(long configurationId) {
        this.configurationId = configurationId;
    }

    public Date getTransferred() {
        return this.transferred;
    }

    public void setTransferred(Date transferred) {
        this.transferred = transferred;
    }

    /** To-one relationship, resolved on first access. */
    public ServiceConfiguration getServiceConfiguration() {
        // Reloads whenever configurationId no longer matches the cached key. For example, after
        // loading for 5, setConfigurationId(7) makes the next call load 7. A missing row caches
        // null until the key changes.
        long __key = this.configurationId;
        if (serviceConfiguration__resolvedKey == null || !serviceConfiguration__resolvedKey.equals(__key)) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ServiceConfigurationDao targetDao = daoSession.getServiceConfigurationDao();
            // The load runs outside the lock. The lock only makes the object and its key change
            // together.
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
            // configurationId is a primitive long and cannot represent "no configuration", so null
            // is refused.
            throw new DaoException("To-one property 'configurationId' has not-null constraint; cannot set to-one to null");
        }
        synchronized (this) {
            this.serviceConfiguration = serviceConfiguration;
            // Keeps configurationId and the resolved key in step with the object, so the next get
            // returns it without a load.
            configurationId = serviceConfiguration.getId();
            serviceConfiguration__resolvedKey = configurationId;
        }
    }

    /**
     * Convenient call for {@link AbstractDao#delete(Object)}.
     * Entity must attached to an entity context.
     */
    public void delete() {
        // Requires an attached entity; otherwise myDao is null.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /**
     * Convenient call for {@link AbstractDao#refresh(Object)}.
     * Entity must attached to an entity context.
     */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    /**
     * Convenient call for {@link AbstractDao#update(Object)}.
     * Entity must attached to an entity context.
     */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

}
