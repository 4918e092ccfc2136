/*
 * Writes Location objects to ObjectBox: title, latitude, longitude, resolution and an autotransfer
 * id. put uses two native collect calls, and only the second one returns the id, which is set on
 * the object. Property ids come from Location_, and the Factory creates one cursor per
 * transaction.
 */
package com.elsavo.photosync.data;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

/**
 * Cursor for letting ObjectBox write and read objects from/to the database.
 */
public final class LocationCursor extends Cursor<Location> {



    private static final Location_.LocationIdGetter ID_GETTER = Location_.__ID_GETTER;

    private final static int __ID_title = Location_.title.id;
    private final static int __ID_latitude = Location_.latitude.id;
    private final static int __ID_longitude = Location_.longitude.id;
    private final static int __ID_resolution = Location_.resolution.id;
    /**
     * Passed in a long slot of the first collect call.
     */
    private final static int __ID_autotransferId = Location_.autotransferId.id;

    public LocationCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, Location_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(Location entity) {
        return ID_GETTER.getId(entity);
    }

    @Override
    public final long put(Location entity) {
        String title = entity.getTitle();
        // A null title gets id 0 and is left out of the record.
        int __id1 = title != null ? __ID_title : 0;

        // Written in two steps: title, autotransfer id and latitude first, then longitude and resolution with the id
        collect313311(cursor, 0, io.objectbox.Cursor.PUT_FLAG_FIRST,
                __id1, title, 0, null, 0, null, 0, null, __ID_autotransferId, entity.getAutotransferId(), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, __ID_latitude, entity.getLatitude());
        // collect313311 has a single double slot, which already holds latitude, so longitude and
        // resolution go in the double slots of this call. Its two long and three float slots stay
        // at id 0. Only this call has COMPLETE and the entity's id, so it closes the put.
        long __assignedId = collect002033(cursor, entity.getId(), io.objectbox.Cursor.PUT_FLAG_COMPLETE,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, __ID_longitude, entity.getLongitude(), __ID_resolution, entity.getResolution(), 0, 0);
        // The id comes from the completing call only, so it is written back after both steps.
        entity.setId(__assignedId);

        return __assignedId;
    }


    static final class Factory implements CursorFactory<Location> {
        @Override
        public Cursor<Location> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new LocationCursor(tx, cursor, boxStore);
        }
    }
}
