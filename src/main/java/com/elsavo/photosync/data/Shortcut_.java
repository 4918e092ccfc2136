/*
 * Describes the Shortcut entity to ObjectBox: its names, entity id 4, five long properties and the
 * id property. It also supplies the id getter and cursor factory used to read ids and build
 * ShortcutCursor instances. All fields are static and set once during class initialization.
 * ShortcutCursor takes the property ids it writes under from here.
 */
package com.elsavo.photosync.data;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Shortcut entity entityinfo
 */
public final class Shortcut_ implements EntityInfo<Shortcut> {

    public static final String __ENTITY_NAME = "Shortcut";

    public static final String __DB_NAME = "Shortcut";

    /**
     * Shortcut's type id within the model, distinct from ServiceConfiguration_'s 2.
     */
    public static final int __ENTITY_ID = 4;

    public static final Class<Shortcut> __ENTITY_CLASS = Shortcut.class;

    /**
     * Created before the properties because each Property receives it, and static fields
     * initialize in textual order.
     */
    public final static Shortcut_ __INSTANCE = new Shortcut_();

    /**
     * The id property, marked by true, with database name "id".
     */
    public static final Property<Shortcut> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");
    public static final Property<Shortcut> type = new Property<>(__INSTANCE, 1, 2, long.class, "type");
    /**
     * order sits at ordinal 2 but has model id 5, so ordinals and ids do not line up. The cursor
     * writes by id.
     */
    public static final Property<Shortcut> order = new Property<>(__INSTANCE, 2, 5, long.class, "order");
    public static final Property<Shortcut> serviceIdentifier = new Property<>(__INSTANCE, 3, 3, long.class, "serviceIdentifier");
    public static final Property<Shortcut> serviceConfigurationIdentifier = new Property<>(__INSTANCE, 4, 4, long.class, "serviceConfigurationIdentifier");

    /**
     * Each of the five entries sits at the index equal to its ordinal, from id at 0 to
     * serviceConfigurationIdentifier at 4.
     */
    @SuppressWarnings("unchecked")
    public static final Property<Shortcut>[] __ALL_PROPERTIES = new Property[]{
            id,
            type,
            order,
            serviceIdentifier,
            serviceConfigurationIdentifier
    };

    public static final Property<Shortcut> __ID_PROPERTY = id;

    @SuppressWarnings("unchecked")
    @Override
    public Property<Shortcut>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<Shortcut> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public Class<Shortcut> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    @Override
    public IdGetter<Shortcut> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<Shortcut> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    /**
     * Reads the id from getId. ShortcutCursor reuses this instance.
     */
    static final class ShortcutIdGetter implements IdGetter<Shortcut> {
        @Override
        public long getId(Shortcut object) {
            return object.getId();
        }
    }

    /**
     * Declared after __INSTANCE, so getCursorFactory and getIdGetter return these only once class
     * initialization completes.
     */
    public static final CursorFactory<Shortcut> __CURSOR_FACTORY = new ShortcutCursor.Factory();
    static final ShortcutIdGetter __ID_GETTER = new ShortcutIdGetter();
}
