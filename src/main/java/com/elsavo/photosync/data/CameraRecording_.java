/*
 * Describes the CameraRecording entity to ObjectBox: four properties (id, path, media type,
 * creation date), entity name and id 19. It also gives the cursor factory and id getter that
 * CameraRecordingCursor and the store use. CameraRecordingCursor reads the property ids here when
 * it writes values.
 */
package com.elsavo.photosync.data;

import io.objectbox.EntityInfo;

public final class CameraRecording_ implements EntityInfo<CameraRecording> {

    /**
     * Created before the properties so they receive a non-null entity during static
     * initialization.
     */
    public static final CameraRecording_ __INSTANCE = new CameraRecording_();

    /**
     * The id property, flagged by `true`, with ordinal 0 and property id 1.
     */
    public static final io.objectbox.Property<CameraRecording> id = new io.objectbox.Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

    public static final io.objectbox.Property<CameraRecording> fullpath = new io.objectbox.Property<>(__INSTANCE, 1, 2, java.lang.String.class, "fullpath");

    /**
     * A long-typed property. The cursor passes it in a long slot of its collect call.
     */
    public static final io.objectbox.Property<CameraRecording> mediaType = new io.objectbox.Property<>(__INSTANCE, 2, 3, long.class, "mediaType");

    public static final io.objectbox.Property<CameraRecording> created = new io.objectbox.Property<>(__INSTANCE, 3, 4, java.util.Date.class, "created");

    /**
     * Array order matches the ordinals 0 to 3. The cursor's put does not rely on it, but callers
     * iterating properties by ordinal do.
     */
    @SuppressWarnings("unchecked")
    public static final io.objectbox.Property<CameraRecording>[] __ALL_PROPERTIES = new io.objectbox.Property[]{
            id,
            fullpath,
            mediaType,
            created
    };

    public static final io.objectbox.Property<CameraRecording> __ID_PROPERTY = id;

    @SuppressWarnings("unchecked")
    @Override
    public io.objectbox.Property<CameraRecording>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public io.objectbox.Property<CameraRecording> getIdProperty() {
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
    public Class<CameraRecording> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public io.objectbox.internal.IdGetter<CameraRecording> getIdGetter() {
        return __ID_GETTER;
    }


    public static final String __DB_NAME = "CameraRecording";
    public static final String __ENTITY_NAME = "CameraRecording";
    public static final Class<CameraRecording> __ENTITY_CLASS = CameraRecording.class;
    /**
     * Entity id 19. A different entity must not use the same value.
     */
    public static final int __ENTITY_ID = 19;

    @Override
    public String getDbName() {
        return __DB_NAME;
    }


    @SuppressWarnings("unchecked")
    public static final io.objectbox.internal.CursorFactory<CameraRecording> __CURSOR_FACTORY = new CameraRecordingCursor.Factory();

    /**
     * Referenced by CameraRecordingCursor.ID_GETTER. Loading that cursor class therefore
     * initializes this class first.
     */
    static final CameraRecordingIdGetter __ID_GETTER = new CameraRecordingIdGetter();

    @Override
    public io.objectbox.internal.CursorFactory<CameraRecording> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    static final class CameraRecordingIdGetter implements io.objectbox.internal.IdGetter<CameraRecording> {
        @Override
        public long getId(CameraRecording object) {
            return object.getId();
        }
    }


}
