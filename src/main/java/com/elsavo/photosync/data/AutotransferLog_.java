/*
 * Describes the AutotransferLog entity to ObjectBox: one Property per field with its position,
 * numeric id, Java type and name, plus the entity's name, numeric id, class, id getter and cursor
 * factory. The store reads these through the EntityInfo methods. AutotransferLogCursor takes its
 * property ids and id getter from the static fields here.
 */
package com.elsavo.photosync.data;

import io.objectbox.EntityInfo;

/**
* Entity metadata and properties of AutotransferLog.
*/
public final class AutotransferLog_ implements EntityInfo<AutotransferLog> {

    /**
     * Must be declared before the properties, because each Property constructor receives it and
     * Java runs static initializers in textual order. If it were moved lower, the properties would
     * get null.
     */
    public final static AutotransferLog_ __INSTANCE = new AutotransferLog_();

    public static final io.objectbox.Property<AutotransferLog>[] __ALL_PROPERTIES;
 /**
  * Arguments are the position in __ALL_PROPERTIES, the property id (which the cursor reads as
  * .id), the type and the name. The trailing true and "id" flag this as the id property, matching
  * __ID_PROPERTY below.
  */
 public final static io.objectbox.Property<AutotransferLog> id =
        new io.objectbox.Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");
 public final static io.objectbox.Property<AutotransferLog> tstamp =
        new io.objectbox.Property<>(__INSTANCE, 1, 2, java.util.Date.class, "tstamp");
 public final static io.objectbox.Property<AutotransferLog> logtype =
        new io.objectbox.Property<>(__INSTANCE, 2, 3, int.class, "logtype");
 public final static io.objectbox.Property<AutotransferLog> message =
        new io.objectbox.Property<>(__INSTANCE, 3, 4, String.class, "message");
  static {
        // Filled after all four properties exist; the order matches each property's position
        // argument, 0 to 3.
        __ALL_PROPERTIES = new io.objectbox.Property[]{id,
                tstamp,
                logtype,
                message};
    }
  public static final io.objectbox.Property<AutotransferLog> __ID_PROPERTY = id;

    public static final int __ENTITY_ID = 22;

    public static final String __ENTITY_NAME = "AutotransferLog";

    public static final String __DB_NAME = "AutotransferLog";

    public static final Class<AutotransferLog> __ENTITY_CLASS = AutotransferLog.class;

    public static final io.objectbox.internal.CursorFactory<AutotransferLog> __CURSOR_FACTORY = new AutotransferLogCursor.Factory();

    static final AutotransferLogIdGetter __ID_GETTER = new AutotransferLogIdGetter();

    @Override
  public io.objectbox.Property<AutotransferLog> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
  public io.objectbox.Property<AutotransferLog>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
  public io.objectbox.internal.IdGetter<AutotransferLog> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
  public io.objectbox.internal.CursorFactory<AutotransferLog> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
  public String getDbName() {
        return __DB_NAME;
    }

    @Override
  public Class<AutotransferLog> getEntityClass() {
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

    /**
     * Reads the id from the entity; AutotransferLogCursor.getId reaches it through __ID_GETTER.
     */
    static final class AutotransferLogIdGetter implements io.objectbox.internal.IdGetter<AutotransferLog> {
        @Override
    public long getId(AutotransferLog object) {
            return object.getId();
        }
    }

}
