/*
 * Holds one row of the PHOTO_SYNC_SERVICE table as plain fields and, once attached to a
 * DaoSession, acts on that row itself. PhotoSyncServiceDao fills these objects through the full
 * constructor or the setters, and calls __setDaoSession when it attaches one. That call is what
 * makes getConfigurations, delete, update and refresh usable; before it, or after passing null,
 * each of them throws DaoException. The configurations list is loaded lazily from
 * ServiceConfigurationDao by this entity's id and cached until resetConfigurations clears it.
 */
package com.elsavo.photosync.dao.gen.v18;

import de.greenrobot.dao.DaoException;

import java.util.List;

/**
 * Entity mapped to table "PHOTO_SYNC_SERVICE".
 */
public class PhotoSyncService {

    /**
     * Primary key of the row; null until the DAO stores the SQLite row id after an insert, since a
     * null id is left unbound and SQLite then picks the key.
     */
    private Long id;
    /**
     * The seven Boolean flags map to nullable INTEGER columns, so null is a third state that is
     * stored as SQL NULL and read back as null.
     */
    private Boolean isWebService;
    private Boolean isEnabled;
    private Boolean canSend;
    private Boolean canReceive;
    private Boolean supportsRAW;
    private Boolean supportsVideo;
    /**
     * Title and icon must be non-null before insert or update, because the DAO binds them
     * unconditionally into NOT NULL columns.
     */
    private String title;
    private String icon;
    /**
     * These five optional strings may be null; the DAO skips binding a null one, so the column is
     * stored as NULL.
     */
    private String settingsFragement;
    private String deviceScannerFragement;
    private String sendProvider;
    private String configurationDetailsFragment;
    private String remoteFolderBrowserFragment;
    /**
     * The six size fields are primitives, so they are 0 unless set, and they are always written to
     * NOT NULL columns.
     */
    private int transferSizeLarge;
    private int transferSizeMedium;
    private int transferSizeSmall;
    private int cellularTransferSizeLarge;
    private int cellularTransferSizeMedium;
    private int cellularTransferSizeSmall;
    private Boolean supportsMultipleConfigurations;
    private int sequence;
    /**
     * Primitive unlike the other flags, so it can never be null and is always stored as 0 or 1.
     */
    private boolean isFolderBased;
    /**
     * Like title and icon, both strings must be non-null before a write.
     */
    private String remotePathLoader;
    private String transferClient;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient PhotoSyncServiceDao myDao;

    /**
     * Cache for the to-many relation; null means not yet loaded or reset, and any non-null list is
     * returned as is.
     */
    private List<ServiceConfiguration> configurations;

    /**
     * Leaves every reference field null and every int at 0, so title, icon, remotePathLoader and
     * transferClient must be set before the entity is written.
     */
    public PhotoSyncService() {
    }

    public PhotoSyncService(Long id) {
        this.id = id;
    }

    /**
     * Parameters follow the table's column order exactly, which lets
     * PhotoSyncServiceDao.readEntity pass cursor columns 0 to 24 straight through.
     */
    public PhotoSyncService(Long id, Boolean isWebService, Boolean isEnabled, Boolean canSend, Boolean canReceive, Boolean supportsRAW, Boolean supportsVideo, String title, String icon, String settingsFragement, String deviceScannerFragement, String sendProvider, String configurationDetailsFragment, String remoteFolderBrowserFragment, int transferSizeLarge, int transferSizeMedium, int transferSizeSmall, int cellularTransferSizeLarge, int cellularTransferSizeMedium, int cellularTransferSizeSmall, Boolean supportsMultipleConfigurations, int sequence, boolean isFolderBased, String remotePathLoader, String transferClient) {
        this.id = id;
        this.isWebService = isWebService;
        this.isEnabled = isEnabled;
        this.canSend = canSend;
        this.canReceive = canReceive;
        this.supportsRAW = supportsRAW;
        this.supportsVideo = supportsVideo;
        this.title = title;
        this.icon = icon;
        this.settingsFragement = settingsFragement;
        this.deviceScannerFragement = deviceScannerFragement;
        this.sendProvider = sendProvider;
        this.configurationDetailsFragment = configurationDetailsFragment;
        this.remoteFolderBrowserFragment = remoteFolderBrowserFragment;
        this.transferSizeLarge = transferSizeLarge;
        this.transferSizeMedium = transferSizeMedium;
        this.transferSizeSmall = transferSizeSmall;
        this.cellularTransferSizeLarge = cellularTransferSizeLarge;
        this.cellularTransferSizeMedium = cellularTransferSizeMedium;
        this.cellularTransferSizeSmall = cellularTransferSizeSmall;
        this.supportsMultipleConfigurations = supportsMultipleConfigurations;
        this.sequence = sequence;
        this.isFolderBased = isFolderBased;
        this.remotePathLoader = remotePathLoader;
        this.transferClient = transferClient;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        // Passing null detaches the entity: myDao becomes null as well, so the active operations
        // and lazy loading throw afterwards.
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getPhotoSyncServiceDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Boolean getIsWebService() {
        return isWebService;
    }

    public void setIsWebService(Boolean isWebService) {
        this.isWebService = isWebService;
    }

    public Boolean getIsEnabled() {
        return isEnabled;
    }

    public void setIsEnabled(Boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    public Boolean getCanSend() {
        return canSend;
    }

    public void setCanSend(Boolean canSend) {
        this.canSend = canSend;
    }

    public Boolean getCanReceive() {
        return canReceive;
    }

    public void setCanReceive(Boolean canReceive) {
        this.canReceive = canReceive;
    }

    public Boolean getSupportsRAW() {
        return supportsRAW;
    }

    public void setSupportsRAW(Boolean supportsRAW) {
        this.supportsRAW = supportsRAW;
    }

    public Boolean getSupportsVideo() {
        return supportsVideo;
    }

    public void setSupportsVideo(Boolean supportsVideo) {
        this.supportsVideo = supportsVideo;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getSettingsFragement() {
        return settingsFragement;
    }

    public void setSettingsFragement(String settingsFragement) {
        this.settingsFragement = settingsFragement;
    }

    public String getDeviceScannerFragement() {
        return deviceScannerFragement;
    }

    public void setDeviceScannerFragement(String deviceScannerFragement) {
        this.deviceScannerFragement = deviceScannerFragement;
    }

    public String getSendProvider() {
        return sendProvider;
    }

    public void setSendProvider(String sendProvider) {
        this.sendProvider = sendProvider;
    }

    public String getConfigurationDetailsFragment() {
        return configurationDetailsFragment;
    }

    public void setConfigurationDetailsFragment(String configurationDetailsFragment) {
        this.configurationDetailsFragment = configurationDetailsFragment;
    }

    public String getRemoteFolderBrowserFragment() {
        return remoteFolderBrowserFragment;
    }

    public void setRemoteFolderBrowserFragment(String remoteFolderBrowserFragment) {
        this.remoteFolderBrowserFragment = remoteFolderBrowserFragment;
    }

    public int getTransferSizeLarge() {
        return transferSizeLarge;
    }

    public void setTransferSizeLarge(int transferSizeLarge) {
        this.transferSizeLarge = transferSizeLarge;
    }

    public int getTransferSizeMedium() {
        return transferSizeMedium;
    }

    public void setTransferSizeMedium(int transferSizeMedium) {
        this.transferSizeMedium = transferSizeMedium;
    }

    public int getTransferSizeSmall() {
        return transferSizeSmall;
    }

    public void setTransferSizeSmall(int transferSizeSmall) {
        this.transferSizeSmall = transferSizeSmall;
    }

    public int getCellularTransferSizeLarge() {
        return cellularTransferSizeLarge;
    }

    public void setCellularTransferSizeLarge(int cellularTransferSizeLarge) {
        this.cellularTransferSizeLarge = cellularTransferSizeLarge;
    }

    public int getCellularTransferSizeMedium() {
        return cellularTransferSizeMedium;
    }

    public void setCellularTransferSizeMedium(int cellularTransferSizeMedium) {
        this.cellularTransferSizeMedium = cellularTransferSizeMedium;
    }

    public int getCellularTransferSizeSmall() {
        return cellularTransferSizeSmall;
    }

    public void setCellularTransferSizeSmall(int cellularTransferSizeSmall) {
        this.cellularTransferSizeSmall = cellularTransferSizeSmall;
    }

    public Boolean getSupportsMultipleConfigurations() {
        return supportsMultipleConfigurations;
    }

    public void setSupportsMultipleConfigurations(Boolean supportsMultipleConfigurations) {
        this.supportsMultipleConfigurations = supportsMultipleConfigurations;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public boolean getIsFolderBased() {
        return isFolderBased;
    }

    public void setIsFolderBased(boolean isFolderBased) {
        this.isFolderBased = isFolderBased;
    }

    public String getRemotePathLoader() {
        return remotePathLoader;
    }

    public void setRemotePathLoader(String remotePathLoader) {
        this.remotePathLoader = remotePathLoader;
    }

    public String getTransferClient() {
        return transferClient;
    }

    public void setTransferClient(String transferClient) {
        this.transferClient = transferClient;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<ServiceConfiguration> getConfigurations() {
        // Only the first call, or the first call after resetConfigurations, queries; later calls
        // return the cached list.
        if (configurations == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ServiceConfigurationDao targetDao = daoSession.getServiceConfigurationDao();
            // The query runs outside the lock, so two threads can both query; the synchronized
            // check below keeps only the first list stored.
            List<ServiceConfiguration> configurationsNew = targetDao._queryPhotoSyncService_Configurations(id);
            synchronized (this) {
                if (configurations == null) {
                    configurations = configurationsNew;
                }
            }
        }
        // Returns the shared cached list; adding to or removing from it changes nothing in the
        // database.
        return configurations;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetConfigurations() {
        // Synchronized on the same monitor as the store in getConfigurations, so a reset cannot
        // interleave with that check-and-set.
        configurations = null;
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        // Each active operation requires an attached entity and delegates to this entity's DAO.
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
        // Reloads the row for this id and overwrites every column field in place with the stored
        // values.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

}
