/*
 * Describes the Location entity to ObjectBox: its database and entity names, entity id, class,
 * cursor factory and one Property per stored field. Every value is a static constant built when
 * the class loads, and the EntityInfo overrides below just return those constants, so queries and
 * the store share one Location_ instance.
 */
package com.elsavo.photosync.data;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Properties for entity "Location". Can be used for QueryBuilder and for referencing DB names.
 */
public final class Location_ implements EntityInfo<Location> {

    public static final String __DB_NAME = "Location";

    public static final int __ENTITY_ID = 9;

    public static final String __ENTITY_NAME = "Location";

    public static final Class<Location> __ENTITY_CLASS = Location.class;

    public static final CursorFactory<Location> __CURSOR_FACTORY = new LocationCursor.Factory();

    @Internal
    static final LocationIdGetter __ID_GETTER = new LocationIdGetter();

    /**
     * Must stay above the Property fields: static fields initialise in textual order, so moving
     * this below them would pass null as each property's owning entity info.
     */
    public final static Location_ __INSTANCE = new Location_();

    /**
     * Arguments are owner, index in __ALL_PROPERTIES, property id (here the index plus one), Java
     * type and name; the trailing true marks this as the id property, stored under the column name
     * "id".
     */
    public final static Property<Location> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

    public final static Property<Location> latitude = new Property<>(__INSTANCE, 1, 2, double.class, "latitude");

    public final static Property<Location> longitude = new Property<>(__INSTANCE, 2, 3, double.class, "longitude");

    public final static Property<Location> resolution = new Property<>(__INSTANCE, 3, 4, double.class, "resolution");

    public final static Property<Location> title = new Property<>(__INSTANCE, 4, 5, String.class, "title");

    public final static Property<Location> autotransferId = new Property<>(__INSTANCE, 5, 6, long.class, "autotransferId");

    /**
     * Order must match the second constructor argument of each property, which states its index in
     * this array.
     */
    public final static Property<Location>[] __ALL_PROPERTIES = new Property[]{
            id,
            latitude,
            longitude,
            resolution,
            title,
            autotransferId
    };

    public final static Property<Location> __ID_PROPERTY = id;

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public Class<Location> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public Property<Location>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<Location> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<Location> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<Location> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    @Internal
    static final class LocationIdGetter implements IdGetter<Location> {

        /**
         * Reads the id straight from the entity through getId; a null object throws
         * NullPointerException.
         */
        @Override
        public long getId(Location object) {
            return object.getId();
        }
    }

}
