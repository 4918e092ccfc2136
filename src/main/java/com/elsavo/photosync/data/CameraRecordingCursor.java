/*
 * Writes CameraRecording objects into ObjectBox. put packs the path, media type and creation date
 * into one native collect call and stores the returned id back on the object. Property ids are
 * read once from CameraRecording_, and the Factory creates one cursor per transaction.
 */
package com.elsavo.photosync.data;

import java.util.Date;

/**
 * Cursor for letting ObjectBox write and read objects from/to the database.
 */
public final class CameraRecordingCursor extends io.objectbox.Cursor<CameraRecording> {



    private static final CameraRecording_.CameraRecordingIdGetter ID_GETTER = CameraRecording_.__ID_GETTER;

    /**
     * Property ids copied from the metadata class. With the ids declared there, fullpath is 2,
     * mediaType is 3 and created is 4.
     */
    private final static int __ID_fullpath = CameraRecording_.fullpath.id;
    private final static int __ID_mediaType = CameraRecording_.mediaType.id;
    private final static int __ID_created = CameraRecording_.created.id;

    public CameraRecordingCursor(io.objectbox.Transaction tx, long cursor, io.objectbox.BoxStore boxStore) {
        super(tx, cursor, CameraRecording_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(CameraRecording entity) {
        return ID_GETTER.getId(entity);
    }

    @Override
    public final long put(CameraRecording entity) {
        String fullpath = entity.getFullpath();
        // A zero id marks a slot as unused, so a null path is left out of the record instead of
        // being written.
        int __id1 = fullpath != null ? __ID_fullpath : 0;
        Date created = entity.getCreated();
        // created is only dereferenced for getTime() when __id3 is non-zero, which avoids a
        // NullPointerException on a null date.
        int __id3 = created != null ? __ID_created : 0;

        // collect313311 has slots for three strings, one byte array, three longs, three ints, one
        // float and one double. Here the path takes the first string slot, mediaType the first
        // long, and the date the second long as epoch milliseconds. FIRST and COMPLETE together
        // open and finish the put in one call.
        long __assignedId = collect313311(cursor, entity.getId(), io.objectbox.Cursor.PUT_FLAG_FIRST | io.objectbox.Cursor.PUT_FLAG_COMPLETE,
                __id1, fullpath, 0, null, 0, null, 0, null, __ID_mediaType, entity.getMediaType(), __id3, __id3 != 0 ? created.getTime() : 0L, 0, 0L, 0, 0, 0, 0, 0, 0, 0, 0.0F, 0, 0.0);
        // The store returns the id it used, which is a new one when the object's id was 0. Writing
        // it back lets a later put update the same record.
        entity.setId(__assignedId);

        return __assignedId;
    }


    static final class Factory implements io.objectbox.internal.CursorFactory<CameraRecording> {
        @Override
        public io.objectbox.Cursor<CameraRecording> createCursor(io.objectbox.Transaction tx, long cursor, io.objectbox.BoxStore boxStore) {
            return new CameraRecordingCursor(tx, cursor, boxStore);
        }
    }
}
