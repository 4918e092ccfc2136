/*
 * Writes PhotoSyncService entities into ObjectBox by spreading their properties over five native
 * collect calls that together form one put. Property ids come from the PhotoSyncService_ metadata,
 * and a property id of 0 marks an empty slot, which is how null strings are left out. The first
 * call carries PUT_FLAG_FIRST, the middle calls add to the same pending put, and only the last
 * carries PUT_FLAG_COMPLETE together with the entity's id. After the store returns an id, put
 * writes it back to the entity, attaches the store and applies the configurations to-many list.
 * The nested Factory lets the metadata class create a cursor for a transaction.
 */
package com.elsavo.photosync.data;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.converter.NullToEmptyStringConverter;
import io.objectbox.internal.CursorFactory;

/**
 * Cursor class for PhotoSyncService.
 * Implementation detail to put and get entities to/from the database.
 */
public final class PhotoSyncServiceCursor extends Cursor<PhotoSyncService> {
    /**
     * Shared with PhotoSyncService_, so getId below reads ids the same way the metadata does.
     */
    private static final PhotoSyncService_.PhotoSyncServiceIdGetter ID_GETTER = PhotoSyncService_.__ID_GETTER;

    /**
     * Property ids, not ordinals, are resolved once at class load; for example __ID_customsequence
     * resolves to 27 even though customsequence is at position 23 in the property list.
     */
    private final static int __ID_isWebService = PhotoSyncService_.isWebService.id;
    private final static int __ID_isEnabled = PhotoSyncService_.isEnabled.id;
    private final static int __ID_canSend = PhotoSyncService_.canSend.id;
    private final static int __ID_canReceive = PhotoSyncService_.canReceive.id;
    private final static int __ID_supportsRAW = PhotoSyncService_.supportsRAW.id;
    private final static int __ID_supportsVideo = PhotoSyncService_.supportsVideo.id;
    private final static int __ID_title = PhotoSyncService_.title.id;
    private final static int __ID_icon = PhotoSyncService_.icon.id;
    private final static int __ID_settingsFragement = PhotoSyncService_.settingsFragement.id;
    private final static int __ID_deviceScannerFragement = PhotoSyncService_.deviceScannerFragement.id;
    private final static int __ID_sendProvider = PhotoSyncService_.sendProvider.id;
    private final static int __ID_configurationDetailsFragment = PhotoSyncService_.configurationDetailsFragment.id;
    private final static int __ID_remoteFolderBrowserFragment = PhotoSyncService_.remoteFolderBrowserFragment.id;
    private final static int __ID_captionChangeFragement = PhotoSyncService_.captionChangeFragement.id;
    private final static int __ID_transferSizeLarge = PhotoSyncService_.transferSizeLarge.id;
    private final static int __ID_transferSizeMedium = PhotoSyncService_.transferSizeMedium.id;
    private final static int __ID_transferSizeSmall = PhotoSyncService_.transferSizeSmall.id;
    private final static int __ID_cellularTransferSizeLarge = PhotoSyncService_.cellularTransferSizeLarge.id;
    private final static int __ID_cellularTransferSizeMedium = PhotoSyncService_.cellularTransferSizeMedium.id;
    private final static int __ID_cellularTransferSizeSmall = PhotoSyncService_.cellularTransferSizeSmall.id;
    private final static int __ID_supportsMultipleConfigurations = PhotoSyncService_.supportsMultipleConfigurations.id;
    private final static int __ID_sequence = PhotoSyncService_.sequence.id;
    private final static int __ID_customsequence = PhotoSyncService_.customsequence.id;
    private final static int __ID_isFolderBased = PhotoSyncService_.isFolderBased.id;
    private final static int __ID_remotePathLoader = PhotoSyncService_.remotePathLoader.id;
    private final static int __ID_transferClient = PhotoSyncService_.transferClient.id;
    private final static int __ID_invalidCharacters = PhotoSyncService_.invalidCharacters.id;

    /**
     * One converter per cursor, used only for invalidCharacters; put calls it only when that value
     * is non-null.
     */
    private final NullToEmptyStringConverter invalidCharactersConverter = new NullToEmptyStringConverter();

    /**
     * Binds the native cursor handle to this entity's metadata so the base class knows which
     * entity type it writes.
     */
    public PhotoSyncServiceCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, PhotoSyncService_.__INSTANCE, boxStore);
    }

    @Override
    public long getId(PhotoSyncService entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * Builds one put from five collect calls, so the calls must stay in order: FIRST first,
     * COMPLETE last, and nothing else may use this cursor in between.
     */
    @Override
    public long put(PhotoSyncService entity) {
        String title = entity.getTitle();
        // A null string gets id 0 so its slot is skipped; for example a null title gives __id7 = 0
        // and the call receives (0, null).
        int __id7 = title != null ? __ID_title : 0;
        String icon = entity.getIcon();
        int __id8 = icon != null ? __ID_icon : 0;
        String settingsFragement = entity.getSettingsFragement();
        int __id9 = settingsFragement != null ? __ID_settingsFragement : 0;
        String deviceScannerFragement = entity.getDeviceScannerFragement();
        int __id10 = deviceScannerFragement != null ? __ID_deviceScannerFragement : 0;
        String sendProvider = entity.getSendProvider();
        int __id12 = sendProvider != null ? __ID_sendProvider : 0;
        String configurationDetailsFragment = entity.getConfigurationDetailsFragment();
        int __id13 = configurationDetailsFragment != null ? __ID_configurationDetailsFragment : 0;
        String remoteFolderBrowserFragment = entity.getRemoteFolderBrowserFragment();
        int __id14 = remoteFolderBrowserFragment != null ? __ID_remoteFolderBrowserFragment : 0;
        String captionChangeFragement = entity.getCaptionChangeFragement();
        int __id15 = captionChangeFragement != null ? __ID_captionChangeFragement : 0;
        String remotePathLoader = entity.getRemotePathLoader();
        int __id25 = remotePathLoader != null ? __ID_remotePathLoader : 0;
        String transferClient = entity.getTransferClient();
        int __id26 = transferClient != null ? __ID_transferClient : 0;
        String invalidCharacters = entity.getInvalidCharacters();
        int __id27 = invalidCharacters != null ? __ID_invalidCharacters : 0;

        // Opens the put with PUT_FLAG_FIRST; the id argument is 0 here because the entity id is
        // only supplied in the completing call.
        collect400000(cursor, 0, PUT_FLAG_FIRST,
                __id7, title, __id8, icon, __id9, settingsFragement,
                __id10, deviceScannerFragement);
        // Flags of 0 add four more strings to the same pending put without opening or closing it.
        collect400000(cursor, 0, 0,
                __id12, sendProvider, __id13, configurationDetailsFragment, __id14, remoteFolderBrowserFragment,
                __id15, captionChangeFragement);
        // Three strings, one empty slot, then the six transfer-size ints; the trailing zero pairs
        // are unused numeric slots.
        collect313311(cursor, 0, 0,
                __id25, remotePathLoader, __id26, transferClient, __id27, __id27 != 0 ? invalidCharactersConverter.convertToDatabaseValue(invalidCharacters) : null,
                0, null, __ID_transferSizeLarge, entity.getTransferSizeLarge(), __ID_transferSizeMedium, entity.getTransferSizeMedium(), __ID_transferSizeSmall, entity.getTransferSizeSmall(),
                __ID_cellularTransferSizeLarge, entity.getCellularTransferSizeLarge(), __ID_cellularTransferSizeMedium, entity.getCellularTransferSizeMedium(), __ID_cellularTransferSizeSmall, entity.getCellularTransferSizeSmall(),
                0, 0, 0, 0);
        // No strings here, only the sequences and four booleans, which are stored as 1 for true
        // and 0 for false.
        collect313311(cursor, 0, 0,
                0, null, 0, null, 0, null,
                0, null, __ID_sequence, entity.getSequence(), __ID_customsequence, entity.getCustomsequence(), __ID_isWebService, entity.isWebService() ? 1 : 0,
                __ID_isEnabled, entity.isEnabled() ? 1 : 0, __ID_canSend, entity.getCanSend() ? 1 : 0, __ID_canReceive, entity.getCanReceive() ? 1 : 0,
                0, 0, 0, 0);
        // Closes the put with PUT_FLAG_COMPLETE and the entity's current id; an id of 0 asks the
        // store to assign a new one, which is returned.
        long __assignedId = collect004000(cursor, entity.getId(), PUT_FLAG_COMPLETE,
                __ID_supportsRAW, entity.getSupportsRAW() ? 1 : 0, __ID_supportsVideo, entity.getSupportsVideo() ? 1 : 0, __ID_supportsMultipleConfigurations, entity.getSupportsMultipleConfigurations() ? 1 : 0,
                __ID_isFolderBased, entity.isFolderBased() ? 1 : 0);
        // Writing the assigned id back makes a later put of the same object update this row
        // instead of inserting another.
        entity.setId(__assignedId);

        // Runs after the id is set, so the store reference and the configurations list are handled
        // against the stored id.
        attachEntity(entity);
        checkApplyToManyToDb(entity.configurations, ServiceConfiguration.class);
        return __assignedId;
    }

    /**
     * Gives the entity the store for its relation fields to use after this put.
     */
    private void attachEntity(PhotoSyncService entity) {
        entity.__boxStore = boxStoreForEntities;
    }

    /**
     * Returned by PhotoSyncService_.getCursorFactory so the store can make a cursor per
     * transaction.
     */
    static final class Factory implements CursorFactory<PhotoSyncService> {
        @Override
        public Cursor<PhotoSyncService> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new PhotoSyncServiceCursor(tx, cursor, boxStore);
        }
    }
}
