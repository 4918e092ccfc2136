/*
 * Builds one database session that owns fourteen DAOs and hands them out through getters. The
 * constructor copies each shared config from the map keyed by DAO class and gives each copy an
 * identity scope of the requested type. It then builds each DAO on its copy with this session and
 * registers the DAO under its entity class. Entities and DAOs reach sibling DAOs through this
 * session, as ErrorDao does for its join with the service configuration table. clear() empties
 * every identity scope at once, so later loads build fresh objects instead of returning instances
 * cached earlier.
 */
package com.elsavo.photosync.dao.gen;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * Master of DAO: knows all DAOs.
*/
public class DaoSession extends AbstractDaoSession {

    /**
     * Each config field is this session's own copy and holds the identity scope that clear()
     * empties; the matching DAO below is built on it, so configs and DAOs stay paired one to one.
     */
    private final DaoConfig photoSyncServiceDaoConfig;
    private final DaoConfig serviceConfigurationDaoConfig;
    private final DaoConfig sentDaoConfig;
    private final DaoConfig errorDaoConfig;
    private final DaoConfig transferDaoConfig;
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
     * DAOs are created once per session and are final, so every getter returns the same instance
     * for the session's lifetime.
     */
    private final PhotoSyncServiceDao photoSyncServiceDao;
    private final ServiceConfigurationDao serviceConfigurationDao;
    private final SentDao sentDao;
    private final ErrorDao errorDao;
    private final TransferDao transferDao;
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
     * daoConfigMap must hold an entry for each of the fourteen DAO classes, or the
     * get(...).clone() chain throws NullPointerException before any DAO exists; type is applied to
     * every copy alike, so all tables get the same kind of identity scope.
     */
    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning leaves the map's config untouched, so sessions made from the same map each get
        // their own identity scope instead of sharing cached entities.
        photoSyncServiceDaoConfig = daoConfigMap.get(PhotoSyncServiceDao.class).clone();
        photoSyncServiceDaoConfig.initIdentityScope(type);

        serviceConfigurationDaoConfig = daoConfigMap.get(ServiceConfigurationDao.class).clone();
        serviceConfigurationDaoConfig.initIdentityScope(type);

        sentDaoConfig = daoConfigMap.get(SentDao.class).clone();
        sentDaoConfig.initIdentityScope(type);

        errorDaoConfig = daoConfigMap.get(ErrorDao.class).clone();
        errorDaoConfig.initIdentityScope(type);

        transferDaoConfig = daoConfigMap.get(TransferDao.class).clone();
        transferDaoConfig.initIdentityScope(type);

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

        // DAOs are built only after every config has its scope, since each DAO takes its config
        // here; passing this lets each DAO reach its siblings later, as ErrorDao does when it
        // builds its join query.
        photoSyncServiceDao = new PhotoSyncServiceDao(photoSyncServiceDaoConfig, this);
        serviceConfigurationDao = new ServiceConfigurationDao(serviceConfigurationDaoConfig, this);
        sentDao = new SentDao(sentDaoConfig, this);
        errorDao = new ErrorDao(errorDaoConfig, this);
        transferDao = new TransferDao(transferDaoConfig, this);
        manualDeviceDao = new ManualDeviceDao(manualDeviceDaoConfig, this);
        customSubfolderDao = new CustomSubfolderDao(customSubfolderDaoConfig, this);
        customFilenamesDao = new CustomFilenamesDao(customFilenamesDaoConfig, this);
        receivedDao = new ReceivedDao(receivedDaoConfig, this);
        logDao = new LogDao(logDaoConfig, this);
        photoSyncRemoteCacheDao = new PhotoSyncRemoteCacheDao(photoSyncRemoteCacheDaoConfig, this);
        autoTransferDao = new AutoTransferDao(autoTransferDaoConfig, this);
        locationDao = new LocationDao(locationDaoConfig, this);
        autoTransferQueueDao = new AutoTransferQueueDao(autoTransferQueueDaoConfig, this);

        // Registration maps each entity class to its DAO so the base session's generic entity
        // methods can find the right DAO from an object's class.
        registerDao(PhotoSyncService.class, photoSyncServiceDao);
        registerDao(ServiceConfiguration.class, serviceConfigurationDao);
        registerDao(Sent.class, sentDao);
        // Error resolves to this package's entity class, not java.lang.Error, because a type in
        // the same package takes precedence over java.lang's implicit import; Log likewise refers
        // to this package's class.
        registerDao(Error.class, errorDao);
        registerDao(Transfer.class, transferDao);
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
     * Empties the identity scope of every table, so later loads read rows afresh and build new
     * objects rather than returning previously cached ones; nothing in the database changes.
     */
    public void clear() {
        photoSyncServiceDaoConfig.getIdentityScope().clear();
        serviceConfigurationDaoConfig.getIdentityScope().clear();
        sentDaoConfig.getIdentityScope().clear();
        errorDaoConfig.getIdentityScope().clear();
        transferDaoConfig.getIdentityScope().clear();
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
     * Returns the DAO built in the constructor; the same holds for each getter below.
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

    public TransferDao getTransferDao() {
        return transferDao;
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
