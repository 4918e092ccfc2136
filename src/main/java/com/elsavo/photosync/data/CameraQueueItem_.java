/*
 * Describes the CameraQueueItem entity to ObjectBox: its ten persisted properties, which one is
 * the id, its entity name and id, and how a cursor is created and an object's id is read. Each
 * Property takes the entity instance, an ordinal, a property id, the Java type and a name. Cursors
 * look up the property id through `.id` when they write values. The library reaches the rest
 * through the EntityInfo getters, and each getter returns one of the static fields below.
 */
package com.elsavo.photosync.data;

import io.objectbox.EntityInfo;

public final class CameraQueueItem_ implements EntityInfo<CameraQueueItem> {

    /**
     * Must stay the first static field. Java runs static initializers in source order, so every
     * Property below would be built with a null entity if this line moved under them.
     */
    public static final CameraQueueItem_ __INSTANCE = new CameraQueueItem_();

    /**
     * The extra `true` marks this property as the id. Its ordinal is 0 and its property id is 1.
     */
    public static final io.objectbox.Property<CameraQueueItem> id = new io.objectbox.Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

    public static final io.objectbox.Property<CameraQueueItem> fullpath = new io.objectbox.Property<>(__INSTANCE, 1, 2, java.lang.String.class, "fullpath");

    /**
     * The ordinal and the property id do not follow each other here. mediaType has ordinal 2 but
     * id 8, and queueType has ordinal 3 but id 7. Lookups by id must use the third argument.
     */
    public static final io.objectbox.Property<CameraQueueItem> mediaType = new io.objectbox.Property<>(__INSTANCE, 2, 8, long.class, "mediaType");

    public static final io.objectbox.Property<CameraQueueItem> queueType = new io.objectbox.Property<>(__INSTANCE, 3, 7, long.class, "queueType");

    public static final io.objectbox.Property<CameraQueueItem> created = new io.objectbox.Property<>(__INSTANCE, 4, 6, java.util.Date.class, "created");

    public static final io.objectbox.Property<CameraQueueItem> size = new io.objectbox.Property<>(__INSTANCE, 5, 10, long.class, "size");

    public static final io.objectbox.Property<CameraQueueItem> progress = new io.objectbox.Property<>(__INSTANCE, 6, 11, float.class, "progress");

    public static final io.objectbox.Property<CameraQueueItem> transferStatus = new io.objectbox.Property<>(__INSTANCE, 7, 12, long.class, "transferStatus");

    public static final io.objectbox.Property<CameraQueueItem> errorMessage = new io.objectbox.Property<>(__INSTANCE, 8, 13, java.lang.String.class, "errorMessage");

    public static final io.objectbox.Property<CameraQueueItem> session = new io.objectbox.Property<>(__INSTANCE, 9, 9, java.lang.String.class, "session");

    /**
     * The array index equals each property's ordinal, from id at 0 to session at 9. Keep that
     * order when adding a property.
     */
    @SuppressWarnings("unchecked")
    public static final io.objectbox.Property<CameraQueueItem>[] __ALL_PROPERTIES = new io.objectbox.Property[]{
            id,
            fullpath,
            mediaType,
            queueType,
            created,
            size,
            progress,
            transferStatus,
            errorMessage,
            session
    };

    /**
     * Shares the same object as `id`, so getIdProperty and __ALL_PROPERTIES[0] return the
     * identical Property.
     */
    public static final io.objectbox.Property<CameraQueueItem> __ID_PROPERTY = id;

    @SuppressWarnings("unchecked")
    @Override
    public io.objectbox.Property<CameraQueueItem>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public io.objectbox.Property<CameraQueueItem> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }


    @Override
    public Class<CameraQueueItem> getEntityClass() {
        return __ENTITY_CLASS;
    }


    public static final String __DB_NAME = "CameraQueueItem";
    public static final String __ENTITY_NAME = "CameraQueueItem";
    public static final Class<CameraQueueItem> __ENTITY_CLASS = CameraQueueItem.class;
    /**
     * The entity id. It differs from the other entities shown here, for example 19 for
     * CameraRecording and 5 for CustomFilename.
     */
    public static final int __ENTITY_ID = 18;

    @Override
    public String getDbName() {
        return __DB_NAME;
    }


    /**
     * The factory builds a CameraQueueItemCursor for each transaction and native cursor handle
     * that the store hands it.
     */
    @SuppressWarnings("unchecked")
    public static final io.objectbox.internal.CursorFactory<CameraQueueItem> __CURSOR_FACTORY = new CameraQueueItemCursor.Factory();

    /**
     * Declared after the fields above but only read at call time through getIdGetter, so its place
     * in the file does not matter.
     */
    static final CameraQueueItemIdGetter __ID_GETTER = new CameraQueueItemIdGetter();

    @Override
    public io.objectbox.internal.CursorFactory<CameraQueueItem> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public io.objectbox.internal.IdGetter<CameraQueueItem> getIdGetter() {
        return __ID_GETTER;
    }

    /**
     * Reads the id straight from the object's getter.
     */
    static final class CameraQueueItemIdGetter implements io.objectbox.internal.IdGetter<CameraQueueItem> {
        @Override
        public long getId(CameraQueueItem object) {
            return object.getId();
        }
    }


}
