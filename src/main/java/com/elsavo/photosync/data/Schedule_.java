/*
 * Describes the Schedule entity to ObjectBox: its names, entity id, twenty properties, the id
 * getter and the cursor factory. Queries use the Property constants, and ScheduleCursor reads
 * their ids to label every value it writes, so a property's id here and the slot it fills in put
 * must stay paired. The EntityInfo getters only return static fields set up at class load.
 */
package com.elsavo.photosync.data;

import io.objectbox.EntityInfo;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Properties for entity [Schedule]. Can be used for QueryBuilder and for referencing DB names.
 */
public final class Schedule_ implements EntityInfo<Schedule> {

    public static final String __DB_NAME = "Schedule";

    public static final String __ENTITY_NAME = "Schedule";
    public static final int __ENTITY_ID = 21;
    public static final Class<Schedule> __ENTITY_CLASS = com.elsavo.photosync.data.Schedule.class;
    public static final CursorFactory<Schedule> __CURSOR_FACTORY = new ScheduleCursor.Factory();
    static final ScheduleIdGetter __ID_GETTER = new ScheduleIdGetter();
    /**
     * This is created ahead of the properties because static fields initialise in order and every
     * Property takes this instance; placed later, it would still be null for them.
     */
    public static final Schedule_ __INSTANCE = new Schedule_();

    /**
     * The arguments are the owning entity, the ordinal in __ALL_PROPERTIES, the property id, the
     * Java type and the name; the trailing true and "id" mark the primary key.
     */
    public static final io.objectbox.Property<Schedule> id = new io.objectbox.Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

    /**
     * Dates are declared as java.util.Date; ScheduleCursor writes them as epoch milliseconds.
     */
    public static final io.objectbox.Property<Schedule> startDate = new io.objectbox.Property<>(__INSTANCE, 1, 2, java.util.Date.class, "startDate");

    public static final io.objectbox.Property<Schedule> startTimeHour = new io.objectbox.Property<>(__INSTANCE, 2, 3, int.class, "startTimeHour");

    public static final io.objectbox.Property<Schedule> startTimeMinute = new io.objectbox.Property<>(__INSTANCE, 3, 4, int.class, "startTimeMinute");

    /**
     * Ordinal and id need not match: endTimeHour is ordinal 4 but id 19, so ScheduleCursor refers
     * to it by .id, never by position. The boxed Integer lets the value be null, and put then
     * leaves the property unset.
     */
    public static final io.objectbox.Property<Schedule> endTimeHour = new io.objectbox.Property<>(__INSTANCE, 4, 19, Integer.class, "endTimeHour");

    public static final io.objectbox.Property<Schedule> endTimeMinute = new io.objectbox.Property<>(__INSTANCE, 5, 20, Integer.class, "endTimeMinute");

    public static final io.objectbox.Property<Schedule> periodValue = new io.objectbox.Property<>(__INSTANCE, 6, 5, int.class, "periodValue");

    public static final io.objectbox.Property<Schedule> periodUnit = new io.objectbox.Property<>(__INSTANCE, 7, 6, int.class, "periodUnit");

    public static final io.objectbox.Property<Schedule> monthlyMonth = new io.objectbox.Property<>(__INSTANCE, 8, 7, int.class, "monthlyMonth");

    public static final io.objectbox.Property<Schedule> dayOfMonthValue = new io.objectbox.Property<>(__INSTANCE, 9, 8, int.class, "dayOfMonthValue");

    /**
     * daysOfWeekValue is declared as a byte, though put passes it through a numeric slot alongside
     * ints.
     */
    public static final io.objectbox.Property<Schedule> daysOfWeekValue = new io.objectbox.Property<>(__INSTANCE, 10, 9, byte.class, "daysOfWeekValue");

    public static final io.objectbox.Property<Schedule> nthWeekdayOfMonth = new io.objectbox.Property<>(__INSTANCE, 11, 10, int.class, "nthWeekdayOfMonth");

    public static final io.objectbox.Property<Schedule> monthDayOfWeek = new io.objectbox.Property<>(__INSTANCE, 12, 11, int.class, "monthDayOfWeek");

    public static final io.objectbox.Property<Schedule> monthlyOption = new io.objectbox.Property<>(__INSTANCE, 13, 12, int.class, "monthlyOption");

    /**
     * The pause fields are boxed types, so each may be null. ScheduleCursor skips a null one and
     * stores 1 or 0 for a Boolean that is set.
     */
    public static final io.objectbox.Property<Schedule> paused = new io.objectbox.Property<>(__INSTANCE, 14, 14, Boolean.class, "paused");

    public static final io.objectbox.Property<Schedule> pausedValue = new io.objectbox.Property<>(__INSTANCE, 15, 15, Integer.class, "pausedValue");

    public static final io.objectbox.Property<Schedule> pausePeriod = new io.objectbox.Property<>(__INSTANCE, 16, 16, Integer.class, "pausePeriod");

    public static final io.objectbox.Property<Schedule> pausedUntilResumed = new io.objectbox.Property<>(__INSTANCE, 17, 17, Boolean.class, "pausedUntilResumed");

    public static final io.objectbox.Property<Schedule> pauseActivatedAt = new io.objectbox.Property<>(__INSTANCE, 18, 18, java.util.Date.class, "pauseActivatedAt");

    /**
     * This is listed last in __ALL_PROPERTIES even though its id is 13, lower than the ids of the
     * pause fields.
     */
    public static final io.objectbox.Property<Schedule> autotransferId = new io.objectbox.Property<>(__INSTANCE, 19, 13, long.class, "autotransferId");

    /**
     * Each entry sits at the index given as its ordinal, from 0 to 19.
     */
    public static final io.objectbox.Property<Schedule>[] __ALL_PROPERTIES = new io.objectbox.Property[]{
            id,
            startDate,
            startTimeHour,
            startTimeMinute,
            endTimeHour,
            endTimeMinute,
            periodValue,
            periodUnit,
            monthlyMonth,
            dayOfMonthValue,
            daysOfWeekValue,
            nthWeekdayOfMonth,
            monthDayOfWeek,
            monthlyOption,
            paused,
            pausedValue,
            pausePeriod,
            pausedUntilResumed,
            pauseActivatedAt,
            autotransferId
    };

    public static final io.objectbox.Property<Schedule> __ID_PROPERTY = id;

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    @Override
    public Class<Schedule> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public io.objectbox.Property<Schedule>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public io.objectbox.Property<Schedule> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<Schedule> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<Schedule> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    /**
     * Returns the entity's own id field; ScheduleCursor.getId delegates here.
     */
    static final class ScheduleIdGetter implements IdGetter<Schedule> {
        @Override
        public long getId(Schedule object) {
            return object.getId();
        }
    }

}
