/*
 * Writes ServiceConfiguration objects into an ObjectBox store. The put method first stores the
 * related PhotoSyncService when its ToOne needs that. It then streams the entity's fields into the
 * native cursor through a chain of collect calls. The first call carries PUT_FLAG_FIRST, and the
 * last carries the entity id and PUT_FLAG_COMPLETE; the id returned by that last call is written
 * back to the entity. Property ids are copied once from ServiceConfiguration_ into static fields,
 * and the nested Factory lets the store build this cursor for a transaction.
 */
package com.elsavo.photosync.data;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;
import io.objectbox.relation.ToOne;

/**
 * Cursor for ServiceConfiguration class
 */
public final class ServiceConfigurationCursor extends Cursor<ServiceConfiguration> {
    private static final ServiceConfiguration_.ServiceConfigurationIdGetter ID_GETTER = ServiceConfiguration_.__ID_GETTER;
    /**
     * Each __ID_ constant holds the property's model id, which is the third Property constructor
     * argument, not its place in the property list. For example, configurationIdentifier sits at
     * position 29 but has id 39, so the collect calls below must use these ids.
     */
    private static final int __ID_subdirectories = ServiceConfiguration_.subdirectories.id;
    private static final int __ID_customPrefs = ServiceConfiguration_.customPrefs.id;
    private static final int __ID_filenameType = ServiceConfiguration_.filenameType.id;
    private static final int __ID_server = ServiceConfiguration_.server.id;
    private static final int __ID_username = ServiceConfiguration_.username.id;
    private static final int __ID_password = ServiceConfiguration_.password.id;
    private static final int __ID_directory = ServiceConfiguration_.directory.id;
    private static final int __ID_sortFiles = ServiceConfiguration_.sortFiles.id;
    private static final int __ID_targetFolder = ServiceConfiguration_.targetFolder.id;
    private static final int __ID_pathHistory = ServiceConfiguration_.pathHistory.id;
    private static final int __ID_remotePathHistory = ServiceConfiguration_.remotePathHistory.id;
    private static final int __ID_remoteViewMode = ServiceConfiguration_.remoteViewMode.id;
    private static final int __ID_connectionData = ServiceConfiguration_.connectionData.id;
    private static final int __ID_configurationIdentifier = ServiceConfiguration_.configurationIdentifier.id;
    private static final int __ID_protocol = ServiceConfiguration_.protocol.id;
    private static final int __ID_systemRoot = ServiceConfiguration_.systemRoot.id;
    private static final int __ID_keyFile = ServiceConfiguration_.keyFile.id;
    private static final int __ID_mode = ServiceConfiguration_.mode.id;
    private static final int __ID_charset = ServiceConfiguration_.charset.id;
    private static final int __ID_serviceId = ServiceConfiguration_.serviceId.id;
    private static final int __ID_transferSize = ServiceConfiguration_.transferSize.id;
    private static final int __ID_transferSizeCellular = ServiceConfiguration_.transferSizeCellular.id;
    private static final int __ID_viewMode = ServiceConfiguration_.viewMode.id;
    private static final int __ID_filter = ServiceConfiguration_.filter.id;
    private static final int __ID_port = ServiceConfiguration_.port.id;
    private static final int __ID_sequence = ServiceConfiguration_.sequence.id;
    private static final int __ID_connectionMode = ServiceConfiguration_.connectionMode.id;
    private static final int __ID_transferVideo = ServiceConfiguration_.transferVideo.id;
    private static final int __ID_loadThumbnails = ServiceConfiguration_.loadThumbnails.id;
    private static final int __ID_transferVideoCellular = ServiceConfiguration_.transferVideoCellular.id;
    private static final int __ID_loadThumbnailsCellular = ServiceConfiguration_.loadThumbnailsCellular.id;
    private static final int __ID_resizeVideo = ServiceConfiguration_.resizeVideo.id;
    private static final int __ID_subDirCreate = ServiceConfiguration_.subDirCreate.id;
    private static final int __ID_selectFolder = ServiceConfiguration_.selectFolder.id;
    private static final int __ID_isConfigured = ServiceConfiguration_.isConfigured.id;
    private static final int __ID_rotate = ServiceConfiguration_.rotate.id;
    private static final int __ID_usessl = ServiceConfiguration_.usessl.id;
    private static final int __ID_isDisabled = ServiceConfiguration_.isDisabled.id;

    /**
     * Binds a native cursor handle, opened inside the given transaction, to
     * ServiceConfiguration_'s metadata. The store normally reaches this constructor through
     * Factory.
     */
    public ServiceConfigurationCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, ServiceConfiguration_.__INSTANCE, boxStore);
    }

    @Override
    public long getId(ServiceConfiguration entity) {
        // Delegates to the shared IdGetter, which reads entity.getId().
        return ID_GETTER.getId(entity);
    }

    @Override
    public long put(ServiceConfiguration entity) {
        // The related PhotoSyncService has to have its id before serviceId is written further
        // down, so a target that still needs storing is put first.
        ToOne<PhotoSyncService> service = entity.service;
        if (service != null && service.internalRequiresPutTarget()) {
            // A separate cursor for PhotoSyncService, obtained from this cursor's transaction, is
            // needed because this cursor only writes ServiceConfiguration rows.
            Cursor<PhotoSyncService> targetCursor = getRelationTargetCursor(PhotoSyncService.class);
            try {
                service.internalPutTarget(targetCursor);
            } finally {
                targetCursor.close();
            }
        }

        String subdirectories = entity.getSubdirectories();
        // Each nullable string is paired with property id 0 when it is null, which leaves that
        // collect slot unused so nothing is written for the field.
        int subdirectoriesIndex = subdirectories != null ? __ID_subdirectories : 0;
        String customPrefs = entity.getCustomPrefs();
        int customPrefsIndex = customPrefs != null ? __ID_customPrefs : 0;
        String filenameType = entity.getFilenameType();
        int filenameTypeIndex = filenameType != null ? __ID_filenameType : 0;
        String server = entity.getServer();
        int serverIndex = server != null ? __ID_server : 0;

        // collect400000 takes up to four string properties. This first call passes key 0 and
        // PUT_FLAG_FIRST to open the put; the entity id is only supplied on the final call.
        collect400000(cursor, 0, PUT_FLAG_FIRST, subdirectoriesIndex, subdirectories, customPrefsIndex, customPrefs, filenameTypeIndex, filenameType, serverIndex, server);
        String username = entity.getUsername();
        int usernameIndex = username != null ? __ID_username : 0;
        String password = entity.getPassword();
        int passwordIndex = password != null ? __ID_password : 0;
        String directory = entity.getDirectory();
        int directoryIndex = directory != null ? __ID_directory : 0;
        String sortFiles = entity.getSortFiles();
        int sortFilesIndex = sortFiles != null ? __ID_sortFiles : 0;
        // Middle calls pass key 0 and flags 0, adding fields to the put that is already open.
        collect400000(cursor, 0, 0, usernameIndex, username, passwordIndex, password, directoryIndex, directory, sortFilesIndex, sortFiles);
        String targetFolder = entity.getTargetFolder();
        int targetFolderIndex = targetFolder != null ? __ID_targetFolder : 0;
        String pathHistory = entity.getPathHistory();
        int pathHistoryIndex = pathHistory != null ? __ID_pathHistory : 0;
        String remotePathHistory = entity.getRemotePathHistory();
        int remotePathHistoryIndex = remotePathHistory != null ? __ID_remotePathHistory : 0;
        String remoteViewMode = entity.getRemoteViewMode();
        int remoteViewModeIndex = remoteViewMode != null ? __ID_remoteViewMode : 0;
        collect400000(cursor, 0, 0, targetFolderIndex, targetFolder, pathHistoryIndex, pathHistory, remotePathHistoryIndex, remotePathHistory, remoteViewModeIndex, remoteViewMode);
        String connectionData = entity.getConnectionData();
        int connectionDataIndex = connectionData != null ? __ID_connectionData : 0;
        String configurationIdentifier = entity.getConfigurationIdentifier();
        int configurationIdentifierIndex = configurationIdentifier != null ? __ID_configurationIdentifier : 0;
        String protocol = entity.getProtocol();
        int protocolIndex = protocol != null ? __ID_protocol : 0;
        String systemRoot = entity.getSystemRoot();
        int systemRootIndex = systemRoot != null ? __ID_systemRoot : 0;
        collect400000(cursor, 0, 0, connectionDataIndex, connectionData, configurationIdentifierIndex, configurationIdentifier, protocolIndex, protocol, systemRootIndex, systemRoot);
        String keyFile = entity.getKeyFile();
        int keyFileIndex = keyFile != null ? __ID_keyFile : 0;
        String mode = entity.getMode();
        int modeIndex = mode != null ? __ID_mode : 0;
        String charset = entity.getCharset();
        int charsetIndex = charset != null ? __ID_charset : 0;
        // Slots in collect313311 run three strings, one byte array, three longs, three ints, one
        // float and one double. Here the byte array, float and double slots go unused with id 0.
        // serviceId takes the relation's target id, and the int fields transferSize and
        // transferSizeCellular travel in long slots.
        collect313311(cursor, 0, 0, keyFileIndex, keyFile, modeIndex, mode, charsetIndex, charset, 0, null, __ID_serviceId, entity.service.getTargetId(), __ID_transferSize, entity.getTransferSize(), __ID_transferSizeCellular, entity.getTransferSizeCellular(), __ID_viewMode, entity.getViewMode(), __ID_filter, entity.getFilter(), __ID_port, entity.getPort(), 0, 0, 0, 0);
        // All string slots are empty here. sequence, connectionMode and transferVideo fill the
        // long slots, and the next three booleans fill the int slots, each written as 1 for true
        // and 0 for false.
        collect313311(cursor, 0, 0, 0, null, 0, null, 0, null, 0, null, __ID_sequence, entity.getSequence(), __ID_connectionMode, entity.getConnectionMode(), __ID_transferVideo, entity.getTransferVideo() ? 1 : 0, __ID_loadThumbnails, entity.getLoadThumbnails() ? 1 : 0, __ID_transferVideoCellular, entity.getTransferVideoCellular() ? 1 : 0, __ID_loadThumbnailsCellular, entity.getLoadThumbnailsCellular() ? 1 : 0, 0, 0, 0, 0);
        // collect004000 carries four long slots, used here for four booleans as 1 or 0.
        collect004000(cursor, 0, 0, __ID_resizeVideo, entity.getResizeVideo() ? 1 : 0, __ID_subDirCreate, entity.getSubDirCreate() ? 1 : 0, __ID_selectFolder, entity.getSelectFolder() ? 1 : 0, __ID_isConfigured, entity.isConfigured() ? 1 : 0);
        // The final call supplies the entity id and PUT_FLAG_COMPLETE, and the store returns the
        // row's id. An entity with id 0 receives a newly assigned id, while one with id 7
        // overwrites row 7 and gets 7 back. The fourth slot is unused with id 0.
        long id = collect004000(cursor, entity.getId(), PUT_FLAG_COMPLETE, __ID_rotate, entity.getRotate() ? 1 : 0, __ID_usessl, entity.getUsessl() ? 1 : 0, __ID_isDisabled, entity.isDisabled() ? 1 : 0, 0, 0);
        // Storing the returned id on the entity makes a later put of the same object update this
        // row instead of inserting another.
        entity.setId(id);

        // Attaching happens only after a successful put. ShortcutCursor has no such step.
        attachEntity(entity);
        return id;
    }

    private void attachEntity(ServiceConfiguration entity) {
        // Gives the entity this cursor's boxStoreForEntities reference.
        entity.__boxStore = boxStoreForEntities;
    }

    /**
     * Handed out by ServiceConfiguration_.getCursorFactory so the store can create one of these
     * cursors per transaction.
     */
    static final class Factory implements CursorFactory<ServiceConfiguration> {
        @Override
        public Cursor<ServiceConfiguration> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new ServiceConfigurationCursor(tx, cursor, boxStore);
        }
    }
}
