/*
 * Defines the ObjectBox metadata for Autotransfer: sixteen properties, each with a position,
 * numeric id, Java type and name, plus the entity name, numeric id, class, cursor factory and id
 * getter. The store queries these through the EntityInfo getters. AutotransferCursor copies the
 * properties' ids into its own static fields and uses __ID_GETTER for getId. Positions run 0 to 15
 * and ids 1 to 16, one apart in every declaration here.
 */
package com.elsavo.photosync.data;

import io.objectbox.EntityInfo;

/**
* Entity metadata and properties of Autotransfer.
*/
public final class Autotransfer_ implements EntityInfo<Autotransfer> {

    /**
     * Declared ahead of the properties because each Property constructor takes it. Static fields
     * initialize in textual order, so a later declaration would leave the properties holding null.
     */
    public final static Autotransfer_ __INSTANCE = new Autotransfer_();

    public static final io.objectbox.Property<Autotransfer>[] __ALL_PROPERTIES;
 /**
  * The trailing true and "id" flag this as the id property, which __ID_PROPERTY also points to;
  * the other fifteen properties use the shorter constructor.
  */
 public final static io.objectbox.Property<Autotransfer> id =
        new io.objectbox.Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");
 public final static io.objectbox.Property<Autotransfer> sequence =
        new io.objectbox.Property<>(__INSTANCE, 1, 2, int.class, "sequence");
 public final static io.objectbox.Property<Autotransfer> title =
        new io.objectbox.Property<>(__INSTANCE, 2, 3, String.class, "title");
 public final static io.objectbox.Property<Autotransfer> transfertype =
        new io.objectbox.Property<>(__INSTANCE, 3, 4, int.class, "transfertype");
 /**
  * Declared as boolean here, while AutotransferCursor.put stores it as 1 or 0; usesVPN is handled
  * the same way.
  */
 public final static io.objectbox.Property<Autotransfer> waitForWifi =
        new io.objectbox.Property<>(__INSTANCE, 4, 5, boolean.class, "waitForWifi");
 public final static io.objectbox.Property<Autotransfer> ssid =
        new io.objectbox.Property<>(__INSTANCE, 5, 6, String.class, "ssid");
 /**
  * Declared as Date; AutotransferCursor.put writes it as epoch milliseconds, or leaves it out when
  * it is null.
  */
 public final static io.objectbox.Property<Autotransfer> startDate =
        new io.objectbox.Property<>(__INSTANCE, 6, 7, java.util.Date.class, "startDate");
 public final static io.objectbox.Property<Autotransfer> target =
        new io.objectbox.Property<>(__INSTANCE, 7, 8, String.class, "target");
 public final static io.objectbox.Property<Autotransfer> targetConfiguration =
        new io.objectbox.Property<>(__INSTANCE, 8, 9, String.class, "targetConfiguration");
 public final static io.objectbox.Property<Autotransfer> targetName =
        new io.objectbox.Property<>(__INSTANCE, 9, 10, String.class, "targetName");
 public final static io.objectbox.Property<Autotransfer> targetSystem =
        new io.objectbox.Property<>(__INSTANCE, 10, 11, String.class, "targetSystem");
 public final static io.objectbox.Property<Autotransfer> targetBaseUrl =
        new io.objectbox.Property<>(__INSTANCE, 11, 12, String.class, "targetBaseUrl");
 public final static io.objectbox.Property<Autotransfer> defaultAlbum =
        new io.objectbox.Property<>(__INSTANCE, 12, 13, String.class, "defaultAlbum");
 public final static io.objectbox.Property<Autotransfer> customPrefs =
        new io.objectbox.Property<>(__INSTANCE, 13, 14, String.class, "customPrefs");
 public final static io.objectbox.Property<Autotransfer> connection =
        new io.objectbox.Property<>(__INSTANCE, 14, 15, int.class, "connection");
 public final static io.objectbox.Property<Autotransfer> usesVPN =
        new io.objectbox.Property<>(__INSTANCE, 15, 16, boolean.class, "usesVPN");
  static {
        // Filled in a static block after every property exists. The order follows the position
        // argument, for example startDate at 6 and usesVPN at 15.
        __ALL_PROPERTIES = new io.objectbox.Property[]{id,
                sequence,
                title,
                transfertype,
                waitForWifi,
                ssid,
                startDate,
                target,
                targetConfiguration,
                targetName,
                targetSystem,
                targetBaseUrl,
                defaultAlbum,
                customPrefs,
                connection,
                usesVPN};
    }
  public static final io.objectbox.Property<Autotransfer> __ID_PROPERTY = id;

    public static final int __ENTITY_ID = 7;

    public static final String __ENTITY_NAME = "Autotransfer";

    public static final String __DB_NAME = "Autotransfer";

    public static final Class<Autotransfer> __ENTITY_CLASS = Autotransfer.class;

    /**
     * The store obtains AutotransferCursor instances through this factory, one for each native
     * cursor handle it passes in.
     */
    public static final io.objectbox.internal.CursorFactory<Autotransfer> __CURSOR_FACTORY = new AutotransferCursor.Factory();

    static final AutotransferIdGetter __ID_GETTER = new AutotransferIdGetter();

    @Override
  public io.objectbox.Property<Autotransfer> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
  public io.objectbox.Property<Autotransfer>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
  public io.objectbox.internal.IdGetter<Autotransfer> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
  public io.objectbox.internal.CursorFactory<Autotransfer> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
  public String getDbName() {
        return __DB_NAME;
    }

    @Override
  public Class<Autotransfer> getEntityClass() {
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
     * Reads the id from the entity's getter; AutotransferCursor.getId calls it through
     * __ID_GETTER.
     */
    static final class AutotransferIdGetter implements io.objectbox.internal.IdGetter<Autotransfer> {
        @Override
    public long getId(Autotransfer object) {
            return object.getId();
        }
    }

}
