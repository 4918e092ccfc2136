/*
 * Holds the ObjectBox metadata for AutotransferQueue: five properties with positions 0 to 4 and
 * ids 1 to 5, the entity name, numeric id and class, and the factory and id getter the store uses
 * to build cursors and read ids. AutotransferQueueCursor reads the property ids and __ID_GETTER
 * from here when it loads.
 */
package com.elsavo.photosync.data;

import io.objectbox.EntityInfo;

/**
 * Entity metadata and properties of AutotransferQueue.
 */
public final class AutotransferQueue_ implements EntityInfo<AutotransferQueue> {

    /**
     * Created first so that every Property below receives a non-null owner, since Java runs these
     * static initializers top to bottom.
     */
    public final static AutotransferQueue_ __INSTANCE = new AutotransferQueue_();

    public static final io.objectbox.Property<AutotransferQueue>[] __ALL_PROPERTIES;
    /**
     * The constructor takes the owner, position, property id, type and name. The trailing true and
     * "id" appear only on the id property, the same one __ID_PROPERTY names.
     */
    public final static io.objectbox.Property<AutotransferQueue> id =
            new io.objectbox.Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");
    public final static io.objectbox.Property<AutotransferQueue> sequence =
            new io.objectbox.Property<>(__INSTANCE, 1, 2, int.class, "sequence");
    public final static io.objectbox.Property<AutotransferQueue> filename =
            new io.objectbox.Property<>(__INSTANCE, 2, 3, String.class, "filename");
    public final static io.objectbox.Property<AutotransferQueue> mediastoreId =
            new io.objectbox.Property<>(__INSTANCE, 3, 4, long.class, "mediastoreId");
    public final static io.objectbox.Property<AutotransferQueue> autotransferId =
            new io.objectbox.Property<>(__INSTANCE, 4, 5, long.class, "autotransferId");
    public static final io.objectbox.Property<AutotransferQueue> __ID_PROPERTY = id;

    static {
        // Filled after all properties exist; the array order follows each property's position
        // argument.
        __ALL_PROPERTIES = new io.objectbox.Property[]{id,
                sequence,
                filename,
                mediastoreId,
                autotransferId};
    }

    public static final int __ENTITY_ID = 8;

    public static final String __ENTITY_NAME = "AutotransferQueue";

    public static final String __DB_NAME = "AutotransferQueue";

    public static final Class<AutotransferQueue> __ENTITY_CLASS = AutotransferQueue.class;

    /**
     * Each store request for a cursor goes through this factory, which wraps the native handle in
     * an AutotransferQueueCursor.
     */
    public static final io.objectbox.internal.CursorFactory<AutotransferQueue> __CURSOR_FACTORY = new AutotransferQueueCursor.Factory();

    static final AutotransferQueueIdGetter __ID_GETTER = new AutotransferQueueIdGetter();

    @Override
    public io.objectbox.Property<AutotransferQueue> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public io.objectbox.Property<AutotransferQueue>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public io.objectbox.internal.IdGetter<AutotransferQueue> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public io.objectbox.internal.CursorFactory<AutotransferQueue> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public Class<AutotransferQueue> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    static final class AutotransferQueueIdGetter implements io.objectbox.internal.IdGetter<AutotransferQueue> {
        @Override
        public long getId(AutotransferQueue object) {
            return object.getId();
        }
    }

}
