/*
 * Describes the Transfer entity to ObjectBox: its name, id property, all properties, id getter,
 * cursor factory and the two to-one relations to PhotoSyncService. The static Property objects
 * serve for building queries and are also where TransferCursor gets the property ids it uses when
 * writing rows. The EntityInfo methods at the bottom only return these statics from the single
 * __INSTANCE.
 */
package com.elsavo.photosync.data;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;
import io.objectbox.internal.ToOneGetter;
import io.objectbox.relation.RelationInfo;
import io.objectbox.relation.ToOne;

import java.util.Date;

/**
 * Properties for entity "Transfer". Can be used for QueryBuilder and for referencing DB names.
 */
public final class Transfer_ implements EntityInfo<Transfer> {

    public static final String __ENTITY_NAME = "Transfer";

    public static final int __ENTITY_ID = 14;

    public static final Class<Transfer> __ENTITY_CLASS = Transfer.class;

    public static final String __DB_NAME = "Transfer";

    /**
     * getCursorFactory returns this factory, which builds a TransferCursor for each raw handle.
     */
    public static final CursorFactory<Transfer> __CURSOR_FACTORY = new TransferCursor.Factory();

    @Internal
    static final TransferIdGetter __ID_GETTER = new TransferIdGetter();

    /**
     * __INSTANCE must be declared before the Property and RelationInfo fields, because static
     * fields initialize in text order and each of those passes __INSTANCE. Moved below them, it
     * would still be null when they are built.
     */
    public final static Transfer_ __INSTANCE = new Transfer_();

    /**
     * In each Property the first number is its position in __ALL_PROPERTIES and the second is its
     * property id. For example, tstamp sits at 3 and has id 4, and TransferCursor reads the second
     * number through the .id field. This one is the id property, as __ID_PROPERTY shows.
     */
    public static final Property<Transfer> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

    public static final Property<Transfer> pathfrom = new Property<>(__INSTANCE, 1, 2, String.class, "pathfrom");

    public static final Property<Transfer> pathto = new Property<>(__INSTANCE, 2, 3, String.class, "pathto");

    /**
     * Typed as Date, and TransferCursor stores it as milliseconds.
     */
    public static final Property<Transfer> tstamp = new Property<>(__INSTANCE, 3, 4, Date.class, "tstamp");

    public static final Property<Transfer> filesize = new Property<>(__INSTANCE, 4, 5, long.class, "filesize");

    public static final Property<Transfer> success = new Property<>(__INSTANCE, 5, 6, boolean.class, "success");

    public static final Property<Transfer> msg = new Property<>(__INSTANCE, 6, 7, String.class, "msg");

    /**
     * serviceFromId and serviceToId hold the target ids of the two relations below. TransferCursor
     * fills them from ToOne.getTargetId().
     */
    public static final Property<Transfer> serviceFromId = new Property<>(__INSTANCE, 7, 8, long.class, "serviceFromId", true);

    public static final Property<Transfer> serviceToId = new Property<>(__INSTANCE, 8, 9, long.class, "serviceToId", true);

    /**
     * The order of this array must match each property's first constructor number, 0 through 8.
     */
    @Internal
    @SuppressWarnings("unchecked")
    public static final Property<Transfer>[] __ALL_PROPERTIES = new Property[]{
            id,
            pathfrom,
            pathto,
            tstamp,
            filesize,
            success,
            msg,
            serviceFromId,
            serviceToId
    };

    public static final Property<Transfer> __ID_PROPERTY = id;

    /**
     * Ties the serviceFromId property to the serviceFrom ToOne on a Transfer, with
     * PhotoSyncService as the target entity. The anonymous getter hands the library that ToOne
     * field.
     */
    public final static RelationInfo<Transfer, PhotoSyncService> serviceFrom = new RelationInfo<>(__INSTANCE, PhotoSyncService_.__INSTANCE,
            serviceFromId, new ToOneGetter<Transfer, PhotoSyncService>() {
        public ToOne<PhotoSyncService> getToOne(Transfer entity) {
            return entity.serviceFrom;
        }
    });

    /**
     * The same pairing is made here for serviceTo and serviceToId.
     */
    public final static RelationInfo<Transfer, PhotoSyncService> serviceTo = new RelationInfo<>(__INSTANCE, PhotoSyncService_.__INSTANCE,
            serviceToId, new ToOneGetter<Transfer, PhotoSyncService>() {
        public ToOne<PhotoSyncService> getToOne(Transfer entity) {
            return entity.serviceTo;
        }
    });

    @Internal
    static final class TransferIdGetter implements IdGetter<Transfer> {
        public long getId(Transfer object) {
            return object.getId();
        }
    }

    public Class<Transfer> getEntityClass() {
        return __ENTITY_CLASS;
    }

    public String getEntityName() {
        return __ENTITY_NAME;
    }

    public String getDbName() {
        return __DB_NAME;
    }

    /**
     * Returns the fixed value of __ENTITY_ID, which is 14.
     */
    @Internal
    public int getEntityId() {
        return __ENTITY_ID;
    }

    @Internal
    public Property<Transfer>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    public Property<Transfer> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Internal
    public IdGetter<Transfer> getIdGetter() {
        return __ID_GETTER;
    }

    @Internal
    public CursorFactory<Transfer> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

}
