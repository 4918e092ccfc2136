/*
 * Describes the ServiceConfiguration entity to ObjectBox: its names, entity id 2, every stored
 * property with its ordinal and model id, the id property, and the to-one relation to
 * PhotoSyncService. It also supplies the id getter and cursor factory the store uses to read ids
 * and create ServiceConfigurationCursor instances. Every field is static and built once during
 * class initialization, and the getters only hand those fields back. ServiceConfigurationCursor
 * reads its property ids from here, so these ids decide which stored field each written value
 * lands in.
 */
package com.elsavo.photosync.data;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;
import io.objectbox.internal.ToOneGetter;
import io.objectbox.relation.RelationInfo;
import io.objectbox.relation.ToOne;

/**
 * EntityInfo for ServiceConfiguration class
 */
public final class ServiceConfiguration_ implements EntityInfo<ServiceConfiguration> {

    /**
     * The entity name and the database name are the same string here.
     */
    public static final String __ENTITY_NAME = "ServiceConfiguration";

    public static final String __DB_NAME = "ServiceConfiguration";

    /**
     * Identifies this entity type within the model; Shortcut_ uses 4.
     */
    public static final int __ENTITY_ID = 2;

    public static final Class<ServiceConfiguration> __ENTITY_CLASS = ServiceConfiguration.class;

    /**
     * Static fields initialize in textual order, and every Property and the RelationInfo below
     * receive __INSTANCE. It must therefore be created before them, or they would be given null.
     */
    public final static ServiceConfiguration_ __INSTANCE = new ServiceConfiguration_();

    /**
     * Property arguments are the owning info, the ordinal (position in __ALL_PROPERTIES), the
     * model id, the Java type and the name. The extra true and "id" mark this as the id property
     * and give its database name.
     */
    public static final Property<ServiceConfiguration> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

    public static final Property<ServiceConfiguration> transferSize = new Property<>(__INSTANCE, 1, 2, int.class, "transferSize");

    public static final Property<ServiceConfiguration> transferVideo = new Property<>(__INSTANCE, 2, 3, boolean.class, "transferVideo");

    public static final Property<ServiceConfiguration> loadThumbnails = new Property<>(__INSTANCE, 3, 4, boolean.class, "loadThumbnails");

    public static final Property<ServiceConfiguration> transferSizeCellular = new Property<>(__INSTANCE, 4, 5, int.class, "transferSizeCellular");

    public static final Property<ServiceConfiguration> transferVideoCellular = new Property<>(__INSTANCE, 5, 6, boolean.class, "transferVideoCellular");

    public static final Property<ServiceConfiguration> loadThumbnailsCellular = new Property<>(__INSTANCE, 6, 7, boolean.class, "loadThumbnailsCellular");

    public static final Property<ServiceConfiguration> resizeVideo = new Property<>(__INSTANCE, 7, 8, boolean.class, "resizeVideo");

    public static final Property<ServiceConfiguration> subDirCreate = new Property<>(__INSTANCE, 8, 9, boolean.class, "subDirCreate");

    public static final Property<ServiceConfiguration> subdirectories = new Property<>(__INSTANCE, 9, 10, String.class, "subdirectories");

    public static final Property<ServiceConfiguration> customPrefs = new Property<>(__INSTANCE, 10, 11, String.class, "customPrefs");

    public static final Property<ServiceConfiguration> selectFolder = new Property<>(__INSTANCE, 11, 12, boolean.class, "selectFolder");

    public static final Property<ServiceConfiguration> isConfigured = new Property<>(__INSTANCE, 12, 13, boolean.class, "isConfigured");

    public static final Property<ServiceConfiguration> rotate = new Property<>(__INSTANCE, 13, 14, boolean.class, "rotate");

    public static final Property<ServiceConfiguration> filenameType = new Property<>(__INSTANCE, 14, 15, String.class, "filenameType");

    public static final Property<ServiceConfiguration> viewMode = new Property<>(__INSTANCE, 15, 16, int.class, "viewMode");

    public static final Property<ServiceConfiguration> filter = new Property<>(__INSTANCE, 16, 17, int.class, "filter");

    public static final Property<ServiceConfiguration> server = new Property<>(__INSTANCE, 17, 18, String.class, "server");

    public static final Property<ServiceConfiguration> port = new Property<>(__INSTANCE, 18, 19, int.class, "port");

    public static final Property<ServiceConfiguration> username = new Property<>(__INSTANCE, 19, 20, String.class, "username");

    public static final Property<ServiceConfiguration> password = new Property<>(__INSTANCE, 20, 21, String.class, "password");

    public static final Property<ServiceConfiguration> directory = new Property<>(__INSTANCE, 21, 22, String.class, "directory");

    public static final Property<ServiceConfiguration> usessl = new Property<>(__INSTANCE, 22, 23, boolean.class, "usessl");

    public static final Property<ServiceConfiguration> sortFiles = new Property<>(__INSTANCE, 23, 24, String.class, "sortFiles");

    public static final Property<ServiceConfiguration> targetFolder = new Property<>(__INSTANCE, 24, 25, String.class, "targetFolder");

    public static final Property<ServiceConfiguration> pathHistory = new Property<>(__INSTANCE, 25, 26, String.class, "pathHistory");

    public static final Property<ServiceConfiguration> remotePathHistory = new Property<>(__INSTANCE, 26, 27, String.class, "remotePathHistory");

    public static final Property<ServiceConfiguration> remoteViewMode = new Property<>(__INSTANCE, 27, 28, String.class, "remoteViewMode");

    public static final Property<ServiceConfiguration> connectionData = new Property<>(__INSTANCE, 28, 29, String.class, "connectionData");

    /**
     * Here the ordinal (29) and model id (39) differ, unlike most neighbours, so code that locates
     * stored data must use id rather than ordinal.
     */
    public static final Property<ServiceConfiguration> configurationIdentifier = new Property<>(__INSTANCE, 29, 39, String.class, "configurationIdentifier");

    public static final Property<ServiceConfiguration> sequence = new Property<>(__INSTANCE, 30, 31, int.class, "sequence");

    public static final Property<ServiceConfiguration> protocol = new Property<>(__INSTANCE, 31, 32, String.class, "protocol");

    public static final Property<ServiceConfiguration> connectionMode = new Property<>(__INSTANCE, 32, 33, int.class, "connectionMode");

    public static final Property<ServiceConfiguration> systemRoot = new Property<>(__INSTANCE, 33, 34, String.class, "systemRoot");

    public static final Property<ServiceConfiguration> keyFile = new Property<>(__INSTANCE, 34, 35, String.class, "keyFile");

    public static final Property<ServiceConfiguration> mode = new Property<>(__INSTANCE, 35, 36, String.class, "mode");

    public static final Property<ServiceConfiguration> charset = new Property<>(__INSTANCE, 36, 37, String.class, "charset");

    /**
     * isDisabled likewise has model id 42 at ordinal 37.
     */
    public static final Property<ServiceConfiguration> isDisabled = new Property<>(__INSTANCE, 37, 42, boolean.class, "isDisabled");

    /**
     * This holds the target id of the service relation. RelationInfo below names it as the
     * relation's id property, and the cursor writes entity.service.getTargetId() under this
     * property's id.
     */
    public static final Property<ServiceConfiguration> serviceId = new Property<>(__INSTANCE, 38, 38, long.class, "serviceId", true);

    /**
     * The 39 entries appear in ordinal order, so each property sits at the index equal to its
     * ordinal, from id at 0 to serviceId at 38. Adding a property means giving it the next ordinal
     * and appending it here.
     */
    @SuppressWarnings("unchecked")
    public static final Property<ServiceConfiguration>[] __ALL_PROPERTIES = new Property[]{
            id,
            transferSize,
            transferVideo,
            loadThumbnails,
            transferSizeCellular,
            transferVideoCellular,
            loadThumbnailsCellular,
            resizeVideo,
            subDirCreate,
            subdirectories,
            customPrefs,
            selectFolder,
            isConfigured,
            rotate,
            filenameType,
            viewMode,
            filter,
            server,
            port,
            username,
            password,
            directory,
            usessl,
            sortFiles,
            targetFolder,
            pathHistory,
            remotePathHistory,
            remoteViewMode,
            connectionData,
            configurationIdentifier,
            sequence,
            protocol,
            connectionMode,
            systemRoot,
            keyFile,
            mode,
            charset,
            isDisabled,
            serviceId
    };

    /**
     * Used by getIdProperty.
     */
    public static final Property<ServiceConfiguration> __ID_PROPERTY = id;

    /**
     * Links ServiceConfiguration to PhotoSyncService through the serviceId property. The anonymous
     * getter returns the entity's own ToOne field, the same object the cursor checks before
     * writing.
     */
    public static final RelationInfo<ServiceConfiguration, PhotoSyncService> service = new RelationInfo<>(__INSTANCE, PhotoSyncService_.__INSTANCE, serviceId,
            new ToOneGetter<ServiceConfiguration, PhotoSyncService>() {
                @Override
                public ToOne<PhotoSyncService> getToOne(ServiceConfiguration entity) {
                    return entity.service;
                }
            });

    @SuppressWarnings("unchecked")
    @Override
    public Property<ServiceConfiguration>[] getAllProperties() {
        // Returns the shared static array itself on every call.
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<ServiceConfiguration> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public Class<ServiceConfiguration> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    @Override
    public IdGetter<ServiceConfiguration> getIdGetter() {
        // __ID_GETTER and __CURSOR_FACTORY are declared at the end of the class, so they are set
        // once class initialization finishes.
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<ServiceConfiguration> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    /**
     * Reads the id straight from the entity's getId. ServiceConfigurationCursor reuses the same
     * instance through its ID_GETTER.
     */
    static final class ServiceConfigurationIdGetter implements IdGetter<ServiceConfiguration> {
        @Override
        public long getId(ServiceConfiguration object) {
            return object.getId();
        }
    }

    /**
     * Creating the nested Factory does not require a ServiceConfigurationCursor instance; a cursor
     * is only built when createCursor is called.
     */
    public static final CursorFactory<ServiceConfiguration> __CURSOR_FACTORY = new ServiceConfigurationCursor.Factory();
    static final ServiceConfigurationIdGetter __ID_GETTER = new ServiceConfigurationIdGetter();
}
