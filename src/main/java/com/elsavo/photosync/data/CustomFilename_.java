/*
 * Describes the CustomFilename entity to ObjectBox: an id plus two strings, name and value, under
 * entity id 5. The getters return static fields that the library and CustomFilenameCursor read.
 * The cursor takes the property ids from name and value, and the id getter calls the entity's
 * getId.
 */
package com.elsavo.photosync.data;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public final class CustomFilename_ implements EntityInfo<CustomFilename> {

    /**
     * Must precede the Property fields, which take it as their entity during static
     * initialization.
     */
    public static final CustomFilename_ __INSTANCE = new CustomFilename_();

    /**
     * Marked as the id property by `true`. Its ordinal is 0 and its property id is 1.
     */
    public static final Property<CustomFilename> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

    public static final Property<CustomFilename> name = new Property<>(__INSTANCE, 1, 2, String.class, "name");

    public static final Property<CustomFilename> value = new Property<>(__INSTANCE, 2, 3, String.class, "value");

    /**
     * Indexed by ordinal: id 0, name 1, value 2.
     */
    @SuppressWarnings("unchecked")
    public static final Property<CustomFilename>[] __ALL_PROPERTIES = new Property[]{
            id,
            name,
            value
    };

    public static final Property<CustomFilename> __ID_PROPERTY = id;

    @SuppressWarnings("unchecked")
    @Override
    public Property<CustomFilename>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<CustomFilename> getIdProperty() {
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
    public Class<CustomFilename> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public IdGetter<CustomFilename> getIdGetter() {
        return __ID_GETTER;
    }


    public static final String __DB_NAME = "CustomFilename";
    public static final String __ENTITY_NAME = "CustomFilename";
    public static final Class<CustomFilename> __ENTITY_CLASS = CustomFilename.class;
    /**
     * Entity id 5. CustomSubfolder uses 6 and Keypair uses 20.
     */
    public static final int __ENTITY_ID = 5;

    @Override
    public String getDbName() {
        return __DB_NAME;
    }


    @SuppressWarnings("unchecked")
    public static final CursorFactory<CustomFilename> __CURSOR_FACTORY = new CustomFilenameCursor.Factory();

    /**
     * Shared with CustomFilenameCursor, whose getId delegates to it.
     */
    static final CustomFilenameIdGetter __ID_GETTER = new CustomFilenameIdGetter();

    @Override
    public CursorFactory<CustomFilename> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    static final class CustomFilenameIdGetter implements IdGetter<CustomFilename> {
        @Override
        public long getId(CustomFilename object) {
            return object.getId();
        }
    }


}
