/*
 * Gives ObjectBox the metadata for the ManualDevice entity: names, entity id, class, cursor
 * factory and a Property for each stored field. All of it is fixed in static constants when the
 * class loads, and each EntityInfo override returns one of them, so QueryBuilder conditions and
 * the store work from the same shared ManualDevice_ instance.
 */
package com.elsavo.photosync.data;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Properties for entity "ManualDevice". Can be used for QueryBuilder and for referencing DB names.
 */
public final class ManualDevice_ implements EntityInfo<ManualDevice> {

    public static final String __DB_NAME = "ManualDevice";

    public static final int __ENTITY_ID = 11;

    public static final String __ENTITY_NAME = "ManualDevice";

    public static final Class<ManualDevice> __ENTITY_CLASS = ManualDevice.class;

    public static final CursorFactory<ManualDevice> __CURSOR_FACTORY = new ManualDeviceCursor.Factory();

    @Internal
    static final ManualDeviceIdGetter __ID_GETTER = new ManualDeviceIdGetter();

    /**
     * Declared before the properties on purpose, because static initialisers run top to bottom and
     * each Property below receives this instance as its owner.
     */
    public final static ManualDevice_ __INSTANCE = new ManualDevice_();

    /**
     * Owner, index 0, property id 1, long type and name "id"; true flags it as the id property,
     * and "id" is its database column name.
     */
    public final static Property<ManualDevice> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

    public final static Property<ManualDevice> devicename = new Property<>(__INSTANCE, 1, 2, String.class, "devicename");

    public final static Property<ManualDevice> system = new Property<>(__INSTANCE, 2, 3, String.class, "system");

    public final static Property<ManualDevice> devicetype = new Property<>(__INSTANCE, 3, 4, String.class, "devicetype");

    public final static Property<ManualDevice> address = new Property<>(__INSTANCE, 4, 5, String.class, "address");

    /**
     * The only int field; the other non-id properties of this entity are all String.
     */
    public final static Property<ManualDevice> port = new Property<>(__INSTANCE, 5, 6, int.class, "port");

    /**
     * Each entry sits at the index given as its property's second constructor argument, so the two
     * must be kept in step.
     */
    public final static Property<ManualDevice>[] __ALL_PROPERTIES = new Property[]{
            id,
            devicename,
            system,
            devicetype,
            address,
            port
    };

    public final static Property<ManualDevice> __ID_PROPERTY = id;

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public Class<ManualDevice> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public Property<ManualDevice>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<ManualDevice> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<ManualDevice> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<ManualDevice> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    @Internal
    static final class ManualDeviceIdGetter implements IdGetter<ManualDevice> {

        /**
         * Returns the entity's own id via getId; passing null throws NullPointerException.
         */
        @Override
        public long getId(ManualDevice object) {
            return object.getId();
        }
    }

}
