/*
 * Builds one database session over an SQLiteDatabase that owns one DAO for each of thirteen
 * tables. The constructor clones each table's shared DaoConfig from the passed map and gives each
 * clone its own identity scope of the requested type. It then builds each DAO on its clone, with
 * this session as owner, and registers the DAO under its entity class so the base session's
 * generic entity methods can find it. Callers fetch DAOs through the getters. clear() empties
 * every cached identity scope without touching the database.
 */
package com.elsavo.photosync.dao.gen.v22;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * ErrorDao keeps this session so the Error rows it loads can reach sibling DAOs, as Error does
 * when it resolves its ServiceConfiguration through getServiceConfigurationDao().
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * Per-session clones of the shared configs; each carries the identity scope its DAO caches
     * entities in, which clear() empties.
     */
    private final DaoConfig photoSyncServiceDaoConfig;
    private final DaoConfig serviceConfigurationDaoConfig;
    private final DaoConfig sentDaoConfig;
    private final DaoConfig errorDaoConfig;
    private final DaoConfig manualDeviceDaoConfig;
    private final DaoConfig customSubfolderDaoConfig;
    private final DaoConfig customFilenamesDaoConfig;
    private final DaoConfig receivedDaoConfig;
    private final DaoConfig logDaoConfig;
    private final DaoConfig photoSyncRemoteCacheDaoConfig;
    private final DaoConfig autoTransferDaoConfig;
    private final DaoConfig locationDaoConfig;
    private final DaoConfig autoTransferQueueDaoConfig;

    /**
     * One DAO per table, created once in the constructor and handed out by the getters, so every
     * caller of this session shares the same instance and cache.
     */
    private final PhotoSyncServiceDao photoSyncServiceDao;
    private final ServiceConfigurationDao serviceConfigurationDao;
    private final SentDao sentDao;
    private final ErrorDao errorDao;
    private final ManualDeviceDao manualDeviceDao;
    private final CustomSubfolderDao customSubfolderDao;
    private final CustomFilenamesDao customFilenamesDao;
    private final ReceivedDao receivedDao;
    private final LogDao logDao;
    private final PhotoSyncRemoteCacheDao photoSyncRemoteCacheDao;
    private final AutoTransferDao autoTransferDao;
    private final LocationDao locationDao;
    private final AutoTransferQueueDao autoTransferQueueDao;

    /**
     * The map must hold an entry for each of the thirteen DAO classes used below, or get() returns
     * null and the clone() call throws NullPointerException. The type chooses how each DAO caches
     * the entities it loads.
     */
    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning leaves the map's config shared and untouched, so two sessions built from the
        // same map do not share an identity scope; the scope is created on the clone only.
        photoSyncServiceDaoConfig = daoConfigMap.get(PhotoSyncServiceDao.class).clone();
        photoSyncServiceDaoConfig.initIdentityScope(type);

        serviceConfigurationDaoConfig = daoConfigMap.get(ServiceConfigurationDao.class).clone();
        serviceConfigurationDaoConfig.initIdentityScope(type);

        sentDaoConfig = daoConfigMap.get(SentDao.class).clone();
        sentDaoConfig.initIdentityScope(type);

        errorDaoConfig = daoConfigMap.get(ErrorDao.class).clone();
        errorDaoConfig.initIdentityScope(type);

        manualDeviceDaoConfig = daoConfigMap.get(ManualDeviceDao.class).clone();
        manualDeviceDaoConfig.initIdentityScope(type);

        customSubfolderDaoConfig = daoConfigMap.get(CustomSubfolderDao.class).clone();
        customSubfolderDaoConfig.initIdentityScope(type);

        customFilenamesDaoConfig = daoConfigMap.get(CustomFilenamesDao.class).clone();
        customFilenamesDaoConfig.initIdentityScope(type);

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

        // DAOs are built only after every config has its identity scope, since each DAO is created
        // from its config; passing this lets ErrorDao attach the session to the entities it loads.
        photoSyncServiceDao = new PhotoSyncServiceDao(photoSyncServiceDaoConfig, this);
        serviceConfigurationDao = new ServiceConfigurationDao(serviceConfigurationDaoConfig, this);
        sentDao = new SentDao(sentDaoConfig, this);
        errorDao = new ErrorDao(errorDaoConfig, this);
        manualDeviceDao = new ManualDeviceDao(manualDeviceDaoConfig, this);
        customSubfolderDao = new CustomSubfolderDao(customSubfolderDaoConfig, this);
        customFilenamesDao = new CustomFilenamesDao(customFilenamesDaoConfig, this);
        receivedDao = new ReceivedDao(receivedDaoConfig, this);
        logDao = new LogDao(logDaoConfig, this);
        photoSyncRemoteCacheDao = new PhotoSyncRemoteCacheDao(photoSyncRemoteCacheDaoConfig, this);
        autoTransferDao = new AutoTransferDao(autoTransferDaoConfig, this);
        locationDao = new LocationDao(locationDaoConfig, this);
        autoTransferQueueDao = new AutoTransferQueueDao(autoTransferQueueDaoConfig, this);

        // Registration keys each DAO by entity class, so the base session's generic calls such as
        // insert(entity) route an Error to errorDao and every other entity to its own DAO; an
        // entity class not registered here has no DAO to reach.
        registerDao(PhotoSyncService.class, photoSyncServiceDao);
        registerDao(ServiceConfiguration.class, serviceConfigurationDao);
        registerDao(Sent.class, sentDao);
        registerDao(Error.class, errorDao);
        registerDao(ManualDevice.class, manualDeviceDao);
        registerDao(CustomSubfolder.class, customSubfolderDao);
        registerDao(CustomFilenames.class, customFilenamesDao);
        registerDao(Received.class, receivedDao);
        registerDao(Log.class, logDao);
        registerDao(PhotoSyncRemoteCache.class, photoSyncRemoteCacheDao);
        registerDao(AutoTransfer.class, autoTransferDao);
        registerDao(Location.class, locationDao);
        registerDao(AutoTransferQueue.class, autoTransferQueueDao);
    }

    /**
     * Drops every cached entity in all thirteen identity scopes, so later loads build fresh
     * objects from the database rows; Error objects already held by callers keep their values and
     * their session reference.
     */
    public void clear() {
        photoSyncServiceDaoConfig.getIdentityScope().clear();
        serviceConfigurationDaoConfig.getIdentityScope().clear();
        sentDaoConfig.getIdentityScope().clear();
        errorDaoConfig.getIdentityScope().clear();
        manualDeviceDaoConfig.getIdentityScope().clear();
        customSubfolderDaoConfig.getIdentityScope().clear();
        customFilenamesDaoConfig.getIdentityScope().clear();
        receivedDaoConfig.getIdentityScope().clear();
        logDaoConfig.getIdentityScope().clear();
        photoSyncRemoteCacheDaoConfig.getIdentityScope().clear();
        autoTransferDaoConfig.getIdentityScope().clear();
        locationDaoConfig.getIdentityScope().clear();
        autoTransferQueueDaoConfig.getIdentityScope().clear();
    }

    /**
     * Each getter returns the instance built in the constructor and never creates a new one.
     */
    public PhotoSyncServiceDao getPhotoSyncServiceDao() {
        return photoSyncServiceDao;
    }

    public ServiceConfigurationDao getServiceConfigurationDao() {
        return serviceConfigurationDao;
    }

    public SentDao getSentDao() {
        return sentDao;
    }

    public ErrorDao getErrorDao() {
        return errorDao;
    }

    public ManualDeviceDao getManualDeviceDao() {
        return manualDeviceDao;
    }

    public CustomSubfolderDao getCustomSubfolderDao() {
        return customSubfolderDao;
    }

    public CustomFilenamesDao getCustomFilenamesDao() {
        return customFilenamesDao;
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
