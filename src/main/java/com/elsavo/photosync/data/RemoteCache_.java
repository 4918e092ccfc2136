/*
 * Describes the RemoteCache entity to ObjectBox: its names, entity id, four stored properties, how
 * to read an object's id and how to open a cursor for it. The static fields are built once at
 * class load, and every EntityInfo getter returns one of them, so queries can use constants such
 * as filename or added directly.
 */
package com.elsavo.photosync.data;

import io.objectbox.EntityInfo;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

import java.util.Date;

public final class RemoteCache_ implements EntityInfo<RemoteCache> {

    public static final String __DB_NAME = "RemoteCache";


    public static final String __ENTITY_NAME = "RemoteCache";
    public static final int __ENTITY_ID = 12;
    public static final Class<RemoteCache> __ENTITY_CLASS = RemoteCache.class;
    public static final CursorFactory<RemoteCache> __CURSOR_FACTORY = new RemoteCacheCursor.Factory();
    static final RemoteCacheIdGetter __ID_GETTER = new RemoteCacheIdGetter();
    /**
     * __INSTANCE must be created before the Property fields below. Static fields initialise in
     * textual order and each Property takes this instance as its entity, so moving it lower would
     * hand them null.
     */
    public static final RemoteCache_ __INSTANCE = new RemoteCache_();

    /**
     * The arguments are the owning entity, the ordinal within __ALL_PROPERTIES, the property id,
     * the Java type and the name; the trailing true and "id" mark this as the primary key.
     */
    public static final io.objectbox.Property<RemoteCache> id = new io.objectbox.Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

    public static final io.objectbox.Property<RemoteCache> filename = new io.objectbox.Property<>(__INSTANCE, 1, 2, String.class, "filename");

    public static final io.objectbox.Property<RemoteCache> filesize = new io.objectbox.Property<>(__INSTANCE, 2, 3, long.class, "filesize");

    public static final io.objectbox.Property<RemoteCache> added = new io.objectbox.Property<>(__INSTANCE, 3, 4, Date.class, "added");

    public static final io.objectbox.Property<RemoteCache>[] __ALL_PROPERTIES = new io.objectbox.Property[]{
            id,
            filename,
            filesize,
            added
    };

    public static final io.objectbox.Property<RemoteCache> __ID_PROPERTY = id;

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    @Override
    public Class<RemoteCache> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public io.objectbox.Property<RemoteCache>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public io.objectbox.Property<RemoteCache> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<RemoteCache> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<RemoteCache> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    static final class RemoteCacheIdGetter implements IdGetter<RemoteCache> {
        @Override
        public long getId(RemoteCache object) {
            return object.getId();
        }
    }

}
