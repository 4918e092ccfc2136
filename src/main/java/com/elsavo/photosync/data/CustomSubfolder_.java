/*
 * Describes the CustomSubfolder entity to ObjectBox with an id and two strings, name and value,
 * under entity id 6. CustomSubfolderCursor and the store read the property ids, the id getter and
 * the cursor factory from the static fields here.
 */
package com.elsavo.photosync.data;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public final class CustomSubfolder_ implements EntityInfo<CustomSubfolder> {

    /**
     * Kept first so the properties below get a non-null entity in static initialization.
     */
    public static final CustomSubfolder_ __INSTANCE = new CustomSubfolder_();

    public static final Property<CustomSubfolder> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

    public static final Property<CustomSubfolder> name = new Property<>(__INSTANCE, 1, 2, String.class, "name");

    /**
     * Ordinal 2, property id 3. The cursor writes value under id 3.
     */
    public static final Property<CustomSubfolder> value = new Property<>(__INSTANCE, 2, 3, String.class, "value");

    /**
     * Array positions equal ordinals: id, name, value.
     */
    @SuppressWarnings("unchecked")
    public static final Property<CustomSubfolder>[] __ALL_PROPERTIES = new Property[]{
            id,
            name,
            value
    };

    public static final Property<CustomSubfolder> __ID_PROPERTY = id;

    @SuppressWarnings("unchecked")
    @Override
    public Property<CustomSubfolder>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<CustomSubfolder> getIdProperty() {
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
    public Class<CustomSubfolder> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public IdGetter<CustomSubfolder> getIdGetter() {
        return __ID_GETTER;
    }


    public static final String __DB_NAME = "CustomSubfolder";
    public static final String __ENTITY_NAME = "CustomSubfolder";
    public static final Class<CustomSubfolder> __ENTITY_CLASS = CustomSubfolder.class;
    /**
     * Entity id 6, different from CustomFilename's 5, even though both have the same three
     * properties.
     */
    public static final int __ENTITY_ID = 6;

    @Override
    public String getDbName() {
        return __DB_NAME;
    }


    @SuppressWarnings("unchecked")
    public static final CursorFactory<CustomSubfolder> __CURSOR_FACTORY = new CustomSubfolderCursor.Factory();

    /**
     * getIdGetter returns this, and CustomSubfolderCursor also uses it for getId.
     */
    static final CustomSubfolderIdGetter __ID_GETTER = new CustomSubfolderIdGetter();

    @Override
    public CursorFactory<CustomSubfolder> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    static final class CustomSubfolderIdGetter implements IdGetter<CustomSubfolder> {
        @Override
        public long getId(CustomSubfolder object) {
            return object.getId();
        }
    }


}
