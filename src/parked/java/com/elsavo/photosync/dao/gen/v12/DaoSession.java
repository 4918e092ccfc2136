/*
 * Holds one DAO per entity for a single unit of work, each DAO with its own identity scope. The
 * constructor clones each shared config from the master's map, gives the clone a scope of the
 * requested type, builds the DAO on it and registers the DAO under its entity class so the base
 * session can route generic calls. clear empties all six scopes, and the getters hand out the
 * DAOs, which keep a reference back to this session for resolving relations.
 */
package com.elsavo.photosync.dao.gen.v12;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

public class DaoSession extends AbstractDaoSession {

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

        // Cloning keeps the scope set up below private to this session. A missing entry in the map
        // would throw NullPointerException here, so the map must come from a master that
        // registered all six DAO classes.
        photoSyncServiceDaoConfig = daoConfigMap.get(PhotoSyncServiceDao.class).clone();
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

        // Configs must be scoped before the DAOs are built on them; passing this session lets the
        // DAOs attach the entities they load to it.
        photoSyncServiceDao = new PhotoSyncServiceDao(photoSyncServiceDaoConfig, this);
        serviceConfigurationDao = new ServiceConfigurationDao(serviceConfigurationDaoConfig, this);
        sentDao = new SentDao(sentDaoConfig, this);
        manualDeviceDao = new ManualDeviceDao(manualDeviceDaoConfig, this);
        receivedDao = new ReceivedDao(receivedDaoConfig, this);
        logDao = new LogDao(logDaoConfig, this);

        // Keyed by entity class, so the base session's generic insert, load and delete calls find
        // the right DAO from the object's type.
        registerDao(PhotoSyncService.class, photoSyncServiceDao);
        registerDao(ServiceConfiguration.class, serviceConfigurationDao);
        registerDao(Sent.class, sentDao);
        registerDao(ManualDevice.class, manualDeviceDao);
        registerDao(Received.class, receivedDao);
        registerDao(Log.class, logDao);
    }
    
    /**
     * Drops only the cached objects; database rows are untouched, and later loads build fresh
     * objects.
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
