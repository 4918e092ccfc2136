/*
 * Holds one DAO per table for a single unit of work. For each table, the constructor clones the
 * DaoConfig from the master's map and gives the clone an identity scope of the requested type. It
 * then builds the DAO on that config with this session and registers the DAO by entity class, so
 * AbstractDaoSession's generic entity methods can find it. Because each session has its own
 * configs, its entity cache is separate from other sessions made by the same DaoMaster, and clear
 * empties those caches.
 */
package com.elsavo.photosync.dao.gen.v17;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * {@inheritDoc}
 * 
 * @see de.greenrobot.dao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * Session-owned config objects; each holds the identity scope that its DAO caches entities in.
     */
    private final DaoConfig photoSyncServiceDaoConfig;
    private final DaoConfig serviceConfigurationDaoConfig;
    private final DaoConfig sentDaoConfig;
    private final DaoConfig manualDeviceDaoConfig;
    private final DaoConfig receivedDaoConfig;
    private final DaoConfig logDaoConfig;
    private final DaoConfig photoSyncRemoteCacheDaoConfig;
    private final DaoConfig autoTransferDaoConfig;
    private final DaoConfig locationDaoConfig;
    private final DaoConfig autoTransferQueueDaoConfig;

    /**
     * Created once in the constructor and returned by the matching getter for the whole life of
     * the session.
     */
    private final PhotoSyncServiceDao photoSyncServiceDao;
    private final ServiceConfigurationDao serviceConfigurationDao;
    private final SentDao sentDao;
    private final ManualDeviceDao manualDeviceDao;
    private final ReceivedDao receivedDao;
    private final LogDao logDao;
    private final PhotoSyncRemoteCacheDao photoSyncRemoteCacheDao;
    private final AutoTransferDao autoTransferDao;
    private final LocationDao locationDao;
    private final AutoTransferQueueDao autoTransferQueueDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // get returns null for a class the DaoMaster did not register, and the call then throws
        // here; clone gives this session its own config, so initIdentityScope does not act on the
        // master's shared one.
        photoSyncServiceDaoConfig = daoConfigMap.get(PhotoSyncServiceDao.class).clone();
        // With IdentityScopeType.Session, loads of the same key return the same instance; with
        // None, no cache is kept and each load builds a fresh entity.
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

        photoSyncRemoteCacheDaoConfig = daoConfigMap.get(PhotoSyncRemoteCacheDao.class).clone();
        photoSyncRemoteCacheDaoConfig.initIdentityScope(type);

        autoTransferDaoConfig = daoConfigMap.get(AutoTransferDao.class).clone();
        autoTransferDaoConfig.initIdentityScope(type);

        locationDaoConfig = daoConfigMap.get(LocationDao.class).clone();
        locationDaoConfig.initIdentityScope(type);

        autoTransferQueueDaoConfig = daoConfigMap.get(AutoTransferQueueDao.class).clone();
        autoTransferQueueDaoConfig.initIdentityScope(type);

        // DAOs are built only after every config has its identity scope, because each DAO is
        // constructed from its config.
        photoSyncServiceDao = new PhotoSyncServiceDao(photoSyncServiceDaoConfig, this);
        serviceConfigurationDao = new ServiceConfigurationDao(serviceConfigurationDaoConfig, this);
        sentDao = new SentDao(sentDaoConfig, this);
        manualDeviceDao = new ManualDeviceDao(manualDeviceDaoConfig, this);
        receivedDao = new ReceivedDao(receivedDaoConfig, this);
        logDao = new LogDao(logDaoConfig, this);
        photoSyncRemoteCacheDao = new PhotoSyncRemoteCacheDao(photoSyncRemoteCacheDaoConfig, this);
        autoTransferDao = new AutoTransferDao(autoTransferDaoConfig, this);
        locationDao = new LocationDao(locationDaoConfig, this);
        autoTransferQueueDao = new AutoTransferQueueDao(autoTransferQueueDaoConfig, this);

        // Maps entity classes to DAOs so session-level calls such as insert(entity) dispatch on
        // the entity's class; Log here is this package's entity, not android.util.Log.
        registerDao(PhotoSyncService.class, photoSyncServiceDao);
        registerDao(ServiceConfiguration.class, serviceConfigurationDao);
        registerDao(Sent.class, sentDao);
        registerDao(ManualDevice.class, manualDeviceDao);
        registerDao(Received.class, receivedDao);
        registerDao(Log.class, logDao);
        registerDao(PhotoSyncRemoteCache.class, photoSyncRemoteCacheDao);
        registerDao(AutoTransfer.class, autoTransferDao);
        registerDao(Location.class, locationDao);
        registerDao(AutoTransferQueue.class, autoTransferQueueDao);
    }
    
    /**
     * Empties every identity scope, so later loads read rows from the database again instead of
     * returning cached instances; the DAOs and configs stay usable afterwards.
     */
    public void clear() {
        photoSyncServiceDaoConfig.getIdentityScope().clear();
        serviceConfigurationDaoConfig.getIdentityScope().clear();
        sentDaoConfig.getIdentityScope().clear();
        manualDeviceDaoConfig.getIdentityScope().clear();
        receivedDaoConfig.getIdentityScope().clear();
        logDaoConfig.getIdentityScope().clear();
        photoSyncRemoteCacheDaoConfig.getIdentityScope().clear();
        autoTransferDaoConfig.getIdentityScope().clear();
        locationDaoConfig.getIdentityScope().clear();
        autoTransferQueueDaoConfig.getIdentityScope().clear();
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

    public PhotoSyncRemoteCacheDao getPhotoSyncRemoteCacheDao() {
        return photoSyncRemoteCacheDao;
    }

    /**
     * Returns the same AutoTransferDao on every call; its entity cache belongs to this session.
     */
    public AutoTransferDao getAutoTransferDao() {
        return autoTransferDao;
    }

    public LocationDao getLocationDao() {
        return locationDao;
    }

    public AutoTransferQueueDao getAutoTransferQueueDao() {
        return autoTransferQueueDao;
    }

}
