/*
 * Builds one DAO per table for a single unit of work, and gives each DAO its own copy of the
 * master's configuration so identity caches are not shared between sessions. The constructor
 * clones and scopes each config, creates the DAO with a reference back to this session, then
 * registers it by entity class so the base session's generic methods can find it. clear empties
 * each per-DAO cache. The getters return the same DAO instances for the whole life of the session.
 */
package com.elsavo.photosync.dao.gen.v11;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * Session holding one DAO per entity of this schema.
 * 
 * @see de.greenrobot.dao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * Each config is a clone owned by this session. Its identity scope lives here, and clear()
     * empties it.
     */
    private final DaoConfig photoSyncServiceDaoConfig;
    private final DaoConfig serviceConfigurationDaoConfig;
    private final DaoConfig sentDaoConfig;
    private final DaoConfig manualDeviceDaoConfig;
    private final DaoConfig receivedDaoConfig;
    private final DaoConfig logDaoConfig;

    private final PhotoSyncServiceDao photoSyncServiceDao;
    private final ServiceConfigurationDao serviceConfigurationDao;
    private final SentDao sentDao;
    private final ManualDeviceDao manualDeviceDao;
    private final ReceivedDao receivedDao;
    private final LogDao logDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning keeps initIdentityScope from installing a cache on the master's shared config,
        // which other sessions also copy from.
        photoSyncServiceDaoConfig = daoConfigMap.get(PhotoSyncServiceDao.class).clone();
        // The type passed to the session chooses what kind of identity scope this clone gets.
        photoSyncServiceDaoConfig.initIdentityScope(type);

        serviceConfigurationDaoConfig = daoConfigMap.get(ServiceConfigurationDao.class).clone();
        serviceConfigurationDaoConfig.initIdentityScope(type);

        sentDaoConfig = daoConfigMap.get(SentDao.class).clone();
        sentDaoConfig.initIdentityScope(type);

        manualDeviceDaoConfig = daoConfigMap.get(ManualDeviceDao.class).clone();
        manualDeviceDaoConfig.initIdentityScope(type);

        receivedDaoConfig = daoConfigMap.get(ReceivedDao.class).clone();
        receivedDaoConfig.initIdentityScope(type);

        logDaoConfig = daoConfigMap.get(LogDao.class).clone();
        logDaoConfig.initIdentityScope(type);

        // The DAOs are built only after all configs are ready. Passing this session gives each DAO
        // access to it for the entities it loads.
        photoSyncServiceDao = new PhotoSyncServiceDao(photoSyncServiceDaoConfig, this);
        serviceConfigurationDao = new ServiceConfigurationDao(serviceConfigurationDaoConfig, this);
        sentDao = new SentDao(sentDaoConfig, this);
        manualDeviceDao = new ManualDeviceDao(manualDeviceDaoConfig, this);
        receivedDao = new ReceivedDao(receivedDaoConfig, this);
        logDao = new LogDao(logDaoConfig, this);

        // Registering by entity class lets AbstractDaoSession's generic insert, load and query
        // methods pick the right DAO from an entity's type.
        registerDao(PhotoSyncService.class, photoSyncServiceDao);
        registerDao(ServiceConfiguration.class, serviceConfigurationDao);
        registerDao(Sent.class, sentDao);
        registerDao(ManualDevice.class, manualDeviceDao);
        registerDao(Received.class, receivedDao);
        registerDao(Log.class, logDao);
    }
    
    /**
     * Empties each table's identity cache, so later loads read the rows again instead of returning
     * cached objects. Entities that callers already hold are not changed.
     */
    public void clear() {
        photoSyncServiceDaoConfig.getIdentityScope().clear();
        serviceConfigurationDaoConfig.getIdentityScope().clear();
        sentDaoConfig.getIdentityScope().clear();
        manualDeviceDaoConfig.getIdentityScope().clear();
        receivedDaoConfig.getIdentityScope().clear();
        logDaoConfig.getIdentityScope().clear();
    }

    public PhotoSyncServiceDao getPhotoSyncServiceDao() {
        return photoSyncServiceDao;
    }

    public ServiceConfigurationDao getServiceConfigurationDao() {
        return serviceConfigurationDao;
    }

    public SentDao getSentDao() {
        return sentDao;
    }

    public ManualDeviceDao getManualDeviceDao() {
        return manualDeviceDao;
    }

    public ReceivedDao getReceivedDao() {
        return receivedDao;
    }

    public LogDao getLogDao() {
        return logDao;
    }

}
