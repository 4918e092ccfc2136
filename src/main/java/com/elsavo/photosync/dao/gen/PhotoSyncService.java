/*
 * A greenDAO entity for one service row: plain fields with getters and setters, plus a lazily
 * loaded list of ServiceConfiguration children. The DAO attaches it through __setDaoSession, which
 * stores the session and this entity's own DAO. getConfigurations needs the session, and delete,
 * update and refresh need the DAO, so on an object built by hand or detached they throw
 * DaoException. The configurations list is cached on first read and kept until resetConfigurations
 * clears it.
 */
package com.elsavo.photosync.dao.gen;

import de.greenrobot.dao.DaoException;

import java.util.List;

public class PhotoSyncService {

    /**
     * The primary key; null marks an object that has no key yet.
     */
    private Long id;
    /**
     * Boolean wrappers, unlike the primitive int and boolean fields, can hold null, so callers
     * that unbox getIsEnabled or the other Boolean getters must allow for a missing value.
     */
    private Boolean isWebService;
    private Boolean isEnabled;
    private Boolean canSend;
    private Boolean canReceive;
    private Boolean supportsRAW;
    private Boolean supportsVideo;
    private String title;
    private String icon;
    private String settingsFragement;
    private String deviceScannerFragement;
    private String sendProvider;
    private String configurationDetailsFragment;
    private String remoteFolderBrowserFragment;
    private String captionChangeFragement;
    /**
     * The six transfer sizes form two sets of three, one set named for cellular; this class stores
     * them without checking any range.
     */
    private int transferSizeLarge;
    private int transferSizeMedium;
    private int transferSizeSmall;
    private int cellularTransferSizeLarge;
    private int cellularTransferSizeMedium;
    private int cellularTransferSizeSmall;
    private Boolean supportsMultipleConfigurations;
    private int sequence;
    private boolean isFolderBased;
    private String remotePathLoader;
    private String transferClient;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient PhotoSyncServiceDao myDao;

    /**
     * Null means not loaded yet or reset; once getConfigurations fills it, every caller gets this
     * same list instance until the next reset.
     */
    private List<ServiceConfiguration> configurations;

    /**
     * Leaves every field at its Java default: null for objects, 0 for the ints, false for
     * isFolderBased.
     */
    public PhotoSyncService() {
    }

    /**
     * Sets only the key; all other fields keep their defaults until set.
     */
    public PhotoSyncService(Long id) {
        this.id = id;
    }

    /**
     * Arguments follow the field declaration order, so a positional caller must keep it, for
     * example the three transfer sizes before the three cellular ones and sequence before
     * isFolderBased.
     */
    public PhotoSyncService(Long id, Boolean isWebService, Boolean isEnabled, Boolean canSend, Boolean canReceive, Boolean supportsRAW, Boolean supportsVideo, String title, String icon, String settingsFragement, String deviceScannerFragement, String sendProvider, String configurationDetailsFragment, String remoteFolderBrowserFragment, String captionChangeFragement, int transferSizeLarge, int transferSizeMedium, int transferSizeSmall, int cellularTransferSizeLarge, int cellularTransferSizeMedium, int cellularTransferSizeSmall, Boolean supportsMultipleConfigurations, int sequence, boolean isFolderBased, String remotePathLoader, String transferClient) {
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
        this.captionChangeFragement = captionChangeFragement;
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
        // Passing null detaches the entity: both references become null, so delete, update,
        // refresh and an uncached getConfigurations then throw.
        this.daoSession = daoSession;
        // myDao comes from the same session, so the active operations and the relation query share
        // one session.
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

    public String getCaptionChangeFragement() {
        return captionChangeFragement;
    }

    public void setCaptionChangeFragement(String captionChangeFragement) {
        this.captionChangeFragement = captionChangeFragement;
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

    /**
     * Unlike the Boolean getters, this one cannot return null.
     */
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

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted. */
    public List<ServiceConfiguration> getConfigurations() {
        // Once the list is cached this check skips both the session test and the lock, so a cached
        // list is still returned after the entity has been detached.
        if (configurations == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            // The query by this entity's id runs outside the lock, so the database read does not
            // hold the monitor that resetConfigurations also needs.
            List<ServiceConfiguration> configurationsNew = daoSession.getServiceConfigurationDao()._queryPhotoSyncService_Configurations(id);
            synchronized (this) {
                // Checked again under the lock: if two threads both ran the query, the first to
                // get here stores its list and the second drops its own, so both return the first
                // list.
                if(configurations == null) {
                    configurations = configurationsNew;
                }
            }
        }
        // The returned list is the cached object itself, so adding to or removing from it changes
        // what later calls see until the next reset.
        return configurations;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetConfigurations() {
        // Synchronized on this, the same monitor under which getConfigurations stores its list, so
        // a reset cannot interleave with that store.
        configurations = null;
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        // myDao is non-null only after __setDaoSession was called with a non-null session.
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
        // Writes the current field values, nulls included, to the row with this entity's key.
        myDao.update(this);
    }

    /** Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        // Overwrites this object's fields with the values stored for its key, discarding any
        // unsaved changes.
        myDao.refresh(this);
    }

}
