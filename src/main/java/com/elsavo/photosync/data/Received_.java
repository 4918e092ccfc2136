/*
 * Describes the Received entity to ObjectBox: names, entity id 13, five properties with their
 * ordinals, property ids and types, and the id getter and cursor factory. ReceivedCursor reads its
 * property ids from here, and the EntityInfo getters return these static values, with the name and
 * entity id repeated as literals.
 */
package com.elsavo.photosync.data;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

import java.util.Date;

/**
 * Properties for entity "Received". Can be used for QueryBuilder and for referencing DB names.
 */
public final class Received_ implements EntityInfo<Received> {

    /**
     * Same text as __ENTITY_NAME and the getEntityName and getDbName literals.
     */
    public static final String __DB_NAME = "Received";

    /**
     * Repeated as the literal 13 in getEntityId.
     */
    public static final int __ENTITY_ID = 13;

    public static final String __ENTITY_NAME = "Received";

    public static final Class<Received> __ENTITY_CLASS = Received.class;

    public static final CursorFactory<Received> __CURSOR_FACTORY = new ReceivedCursor.Factory();

    static final ReceivedIdGetter __ID_GETTER = new ReceivedIdGetter();

    /**
     * Declared before the properties because each Property constructor is passed __INSTANCE during
     * static initialization.
     */
    public final static Received_ __INSTANCE = new Received_();

    /**
     * Here every property id is its ordinal plus one, from id at ordinal 0 with id 1 up to
     * transferred at ordinal 4 with id 5.
     */
    public final static Property<Received> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");
    public final static Property<Received> fullpath = new Property<>(__INSTANCE, 1, 2, String.class, "fullpath");
    public final static Property<Received> serviceInfo = new Property<>(__INSTANCE, 2, 3, String.class, "serviceInfo");
    public final static Property<Received> filesize = new Property<>(__INSTANCE, 3, 4, long.class, "filesize");
    /**
     * Typed as Date; ReceivedCursor writes it as the Date's millisecond time.
     */
    public final static Property<Received> transferred = new Property<>(__INSTANCE, 4, 5, Date.class, "transferred");

    /**
     * Lists the five properties in ordinal order.
     */
    @SuppressWarnings("unchecked")
    public final static Property<Received>[] __ALL_PROPERTIES = new Property[]{
            id,
            fullpath,
            serviceInfo,
            filesize,
            transferred
    };

    public final static Property<Received> __ID_PROPERTY = id;

    /**
     * Shared by getIdGetter and ReceivedCursor.
     */
    static final class ReceivedIdGetter implements IdGetter<Received> {
        @Override
        public long getId(Received object) {
            return object.getId();
        }
    }

    @Override
    public String getEntityName() {
        return "Received";
    }

    @Override
    public String getDbName() {
        return "Received";
    }

    @Override
    public Class<Received> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public int getEntityId() {
        // Literal copy of __ENTITY_ID.
        return 13;
    }

    @Override
    public CursorFactory<Received> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public IdGetter<Received> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public Property<Received> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public Property<Received>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

}
