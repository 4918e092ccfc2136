/*
 * Describes the PhotoSyncService entity to ObjectBox: its names, entity id 1, each property with
 * its ordinal, property id and type, the id getter, the cursor factory and the to-many relation to
 * ServiceConfiguration. PhotoSyncServiceCursor reads its property ids and id getter from here, and
 * queries refer to fields through the Property constants. The getters of the EntityInfo interface
 * return these same static values, with the name and entity id repeated as literals.
 */
package com.elsavo.photosync.data;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.converter.NullToEmptyStringConverter;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;
import io.objectbox.internal.ToManyGetter;
import io.objectbox.internal.ToOneGetter;
import io.objectbox.relation.RelationInfo;
import io.objectbox.relation.ToOne;

import java.util.List;

/**
 * Properties for entity "PhotoSyncService". Can be used for QueryBuilder and for referencing DB names.
 */
public final class PhotoSyncService_ implements EntityInfo<PhotoSyncService> {

    /**
     * Same text as __ENTITY_NAME and the getEntityName and getDbName literals; changing one means
     * changing all four.
     */
    public static final String __DB_NAME = "PhotoSyncService";

    /**
     * Repeated as the literal 1 in getEntityId, so both must agree.
     */
    public static final int __ENTITY_ID = 1;

    public static final String __ENTITY_NAME = "PhotoSyncService";

    public static final Class<PhotoSyncService> __ENTITY_CLASS = PhotoSyncService.class;

    /**
     * Handed out by getCursorFactory; each created cursor is a PhotoSyncServiceCursor.
     */
    public static final CursorFactory<PhotoSyncService> __CURSOR_FACTORY = new PhotoSyncServiceCursor.Factory();

    /**
     * Package-private so PhotoSyncServiceCursor can share this one instance.
     */
    static final PhotoSyncServiceIdGetter __ID_GETTER = new PhotoSyncServiceIdGetter();

    /**
     * Must be declared before the Property fields, since Java runs static initializers in order
     * and each property passes __INSTANCE; moved below them, the properties would receive null.
     */
    public final static PhotoSyncService_ __INSTANCE = new PhotoSyncService_();

    /**
     * Arguments are ordinal 0, property id 1, type, name, true for the id property, and the
     * database name.
     */
    public final static Property<PhotoSyncService> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");
    public final static Property<PhotoSyncService> isWebService = new Property<>(__INSTANCE, 1, 2, boolean.class, "isWebService");
    public final static Property<PhotoSyncService> isEnabled = new Property<>(__INSTANCE, 2, 3, boolean.class, "isEnabled");
    public final static Property<PhotoSyncService> canSend = new Property<>(__INSTANCE, 3, 4, boolean.class, "canSend");
    public final static Property<PhotoSyncService> canReceive = new Property<>(__INSTANCE, 4, 5, boolean.class, "canReceive");
    public final static Property<PhotoSyncService> supportsRAW = new Property<>(__INSTANCE, 5, 6, boolean.class, "supportsRAW");
    public final static Property<PhotoSyncService> supportsVideo = new Property<>(__INSTANCE, 6, 7, boolean.class, "supportsVideo");
    public final static Property<PhotoSyncService> title = new Property<>(__INSTANCE, 7, 8, String.class, "title");
    public final static Property<PhotoSyncService> icon = new Property<>(__INSTANCE, 8, 9, String.class, "icon");
    public final static Property<PhotoSyncService> settingsFragement = new Property<>(__INSTANCE, 9, 10, String.class, "settingsFragement");
    public final static Property<PhotoSyncService> deviceScannerFragement = new Property<>(__INSTANCE, 10, 11, String.class, "deviceScannerFragement");
    public final static Property<PhotoSyncService> sendProvider = new Property<>(__INSTANCE, 11, 12, String.class, "sendProvider");
    public final static Property<PhotoSyncService> configurationDetailsFragment = new Property<>(__INSTANCE, 12, 13, String.class, "configurationDetailsFragment");
    public final static Property<PhotoSyncService> remoteFolderBrowserFragment = new Property<>(__INSTANCE, 13, 14, String.class, "remoteFolderBrowserFragment");
    public final static Property<PhotoSyncService> captionChangeFragement = new Property<>(__INSTANCE, 14, 15, String.class, "captionChangeFragement");
    public final static Property<PhotoSyncService> transferSizeLarge = new Property<>(__INSTANCE, 15, 16, int.class, "transferSizeLarge");
    public final static Property<PhotoSyncService> transferSizeMedium = new Property<>(__INSTANCE, 16, 17, int.class, "transferSizeMedium");
    public final static Property<PhotoSyncService> transferSizeSmall = new Property<>(__INSTANCE, 17, 18, int.class, "transferSizeSmall");
    public final static Property<PhotoSyncService> cellularTransferSizeLarge = new Property<>(__INSTANCE, 18, 19, int.class, "cellularTransferSizeLarge");
    public final static Property<PhotoSyncService> cellularTransferSizeMedium = new Property<>(__INSTANCE, 19, 20, int.class, "cellularTransferSizeMedium");
    public final static Property<PhotoSyncService> cellularTransferSizeSmall = new Property<>(__INSTANCE, 20, 21, int.class, "cellularTransferSizeSmall");
    public final static Property<PhotoSyncService> supportsMultipleConfigurations = new Property<>(__INSTANCE, 21, 22, boolean.class, "supportsMultipleConfigurations");
    public final static Property<PhotoSyncService> sequence = new Property<>(__INSTANCE, 22, 23, int.class, "sequence");
    /**
     * Ordinal and property id need not match: customsequence sits at ordinal 23 but has id 27,
     * while isFolderBased has 24 for both.
     */
    public final static Property<PhotoSyncService> customsequence = new Property<>(__INSTANCE, 23, 27, int.class, "customsequence");
    public final static Property<PhotoSyncService> isFolderBased = new Property<>(__INSTANCE, 24, 24, boolean.class, "isFolderBased");
    public final static Property<PhotoSyncService> remotePathLoader = new Property<>(__INSTANCE, 25, 25, String.class, "remotePathLoader");
    public final static Property<PhotoSyncService> transferClient = new Property<>(__INSTANCE, 26, 26, String.class, "transferClient");
    /**
     * Declares NullToEmptyStringConverter with a String database type, matching the converter that
     * PhotoSyncServiceCursor applies on put.
     */
    public final static Property<PhotoSyncService> invalidCharacters = new Property<>(__INSTANCE, 27, 28, String.class, "invalidCharacters", false, "invalidCharacters", NullToEmptyStringConverter.class, String.class);

    /**
     * Lists all 28 properties in ordinal order, 0 through 27; getAllProperties returns this same
     * array.
     */
    @SuppressWarnings("unchecked")
    public final static Property<PhotoSyncService>[] __ALL_PROPERTIES = new Property[]{
            id,
            isWebService,
            isEnabled,
            canSend,
            canReceive,
            supportsRAW,
            supportsVideo,
            title,
            icon,
            settingsFragement,
            deviceScannerFragement,
            sendProvider,
            configurationDetailsFragment,
            remoteFolderBrowserFragment,
            captionChangeFragement,
            transferSizeLarge,
            transferSizeMedium,
            transferSizeSmall,
            cellularTransferSizeLarge,
            cellularTransferSizeMedium,
            cellularTransferSizeSmall,
            supportsMultipleConfigurations,
            sequence,
            customsequence,
            isFolderBased,
            remotePathLoader,
            transferClient,
            invalidCharacters
    };

    /**
     * Returned by getIdProperty; the id property is the one built with the true flag.
     */
    public final static Property<PhotoSyncService> __ID_PROPERTY = id;

    /**
     * A to-many from PhotoSyncService to ServiceConfiguration, backed on this side by the entity's
     * configurations list and linked from the other side through ServiceConfiguration_.serviceId
     * and each configuration's service ToOne; PhotoSyncServiceCursor.put applies this list after
     * storing the service.
     */
    public final static RelationInfo<PhotoSyncService, ServiceConfiguration>
            configurations = new RelationInfo<>(__INSTANCE, ServiceConfiguration_.__INSTANCE,
            new ToManyGetter<PhotoSyncService, ServiceConfiguration>() {
                @Override
                public List<ServiceConfiguration> getToMany(PhotoSyncService entity) {
                    return entity.configurations;
                }
            }
            , ServiceConfiguration_.serviceId, new ToOneGetter<ServiceConfiguration, PhotoSyncService>() {
        @Override
        public ToOne<PhotoSyncService> getToOne(ServiceConfiguration entity) {
            return entity.service;
        }
    });

    /**
     * Reads the id straight from the entity; shared by getIdGetter and the cursor.
     */
    static final class PhotoSyncServiceIdGetter implements IdGetter<PhotoSyncService> {
        @Override
        public long getId(PhotoSyncService object) {
            return object.getId();
        }
    }

    @Override
    public String getEntityName() {
        return "PhotoSyncService";
    }

    @Override
    public String getDbName() {
        return "PhotoSyncService";
    }

    @Override
    public Class<PhotoSyncService> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public int getEntityId() {
        // Literal copy of __ENTITY_ID.
        return 1;
    }

    @Override
    public CursorFactory<PhotoSyncService> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public IdGetter<PhotoSyncService> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public Property<PhotoSyncService> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public Property<PhotoSyncService>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

}
