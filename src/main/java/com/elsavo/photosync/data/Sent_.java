/*
 * Describes the Sent entity to ObjectBox: its names, entity id, eight properties, the id getter
 * and the cursor factory. Queries filter through the Property constants, and SentCursor reads
 * their ids to tag each value it writes. The EntityInfo getters return the static fields created
 * at class load.
 */
package com.elsavo.photosync.data;

import io.objectbox.EntityInfo;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Properties for entity [Sent]. Can be used for QueryBuilder and for referencing DB names.
 */
public final class Sent_ implements EntityInfo<Sent> {

    public static final String __DB_NAME = "Sent";
    public static final String __ENTITY_NAME = "Sent";
    public static final int __ENTITY_ID = 15;
    public static final Class<Sent> __ENTITY_CLASS = com.elsavo.photosync.data.Sent.class;
    public static final CursorFactory<Sent> __CURSOR_FACTORY = new SentCursor.Factory();
    static final SentIdGetter __ID_GETTER = new SentIdGetter();
    /**
     * This must stay above the properties: static fields initialise in textual order, and each
     * Property takes this instance as its entity.
     */
    public static final Sent_ __INSTANCE = new Sent_();

    /**
     * The arguments are the owning entity, the ordinal in __ALL_PROPERTIES, the property id, the
     * Java type and the name; true with "id" marks the primary key.
     */
    public static final io.objectbox.Property<Sent> id = new io.objectbox.Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

    public static final io.objectbox.Property<Sent> mediastoreId = new io.objectbox.Property<>(__INSTANCE, 1, 2, long.class, "mediastoreId");

    public static final io.objectbox.Property<Sent> fullpath = new io.objectbox.Property<>(__INSTANCE, 2, 3, String.class, "fullpath");

    public static final io.objectbox.Property<Sent> filesize = new io.objectbox.Property<>(__INSTANCE, 3, 4, long.class, "filesize");

    public static final io.objectbox.Property<Sent> transferred = new io.objectbox.Property<>(__INSTANCE, 4, 5, java.util.Date.class, "transferred");

    /**
     * From configurationId on, the id runs two ahead of the ordinal (ordinal 5 has id 7), so
     * lookups go through .id rather than by position.
     */
    public static final io.objectbox.Property<Sent> configurationId = new io.objectbox.Property<>(__INSTANCE, 5, 7, long.class, "configurationId");

    public static final io.objectbox.Property<Sent> modified = new io.objectbox.Property<>(__INSTANCE, 6, 8, java.util.Date.class, "modified");

    /**
     * This is a primitive boolean, so it always has a value; SentCursor stores it as 1 or 0.
     */
    public static final io.objectbox.Property<Sent> delete = new io.objectbox.Property<>(__INSTANCE, 7, 9, boolean.class, "delete");

    /**
     * Each entry sits at the index given as its ordinal, from 0 to 7.
     */
    public static final io.objectbox.Property<Sent>[] __ALL_PROPERTIES = new io.objectbox.Property[]{
            id,
            mediastoreId,
            fullpath,
            filesize,
            transferred,
            configurationId,
            modified,
            delete
    };

    public static final io.objectbox.Property<Sent> __ID_PROPERTY = id;

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    @Override
    public Class<Sent> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public io.objectbox.Property<Sent>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public io.objectbox.Property<Sent> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<Sent> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<Sent> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    static final class SentIdGetter implements IdGetter<Sent> {
        @Override
        public long getId(Sent object) {
            return object.getId();
        }
    }


}
