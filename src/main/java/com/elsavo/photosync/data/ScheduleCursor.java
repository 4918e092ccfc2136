/*
 * Writes Schedule objects into the ObjectBox store. put hands every field to the native cursor in
 * four collect calls: the first is flagged PUT_FLAG_FIRST, and the last is flagged
 * PUT_FLAG_COMPLETE, which stores the record and returns its id. The property ids it passes are
 * read once from Schedule_, so they stay in step with that metadata. Factory lets Schedule_ build
 * a cursor for a given transaction.
 */
package com.elsavo.photosync.data;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

import java.util.Date;

/**
 * Cursor class for working with [Schedule] entities.
 */
public final class ScheduleCursor extends Cursor<Schedule> {
    private static final Schedule_.ScheduleIdGetter ID_GETTER = Schedule_.__ID_GETTER;

    /**
     * Each constant is the property id, the third argument of the matching Schedule_ Property, not
     * its ordinal; for example, endTimeHour is ordinal 4 but id 19.
     */
    private final static int __ID_startDate = Schedule_.startDate.id;


    private final static int __ID_startTimeHour = Schedule_.startTimeHour.id;
    private final static int __ID_startTimeMinute = Schedule_.startTimeMinute.id;
    private final static int __ID_endTimeHour = Schedule_.endTimeHour.id;
    private final static int __ID_endTimeMinute = Schedule_.endTimeMinute.id;


    private final static int __ID_periodValue = Schedule_.periodValue.id;
    private final static int __ID_periodUnit = Schedule_.periodUnit.id;
    private final static int __ID_monthlyMonth = Schedule_.monthlyMonth.id;
    private final static int __ID_dayOfMonthValue = Schedule_.dayOfMonthValue.id;
    private final static int __ID_daysOfWeekValue = Schedule_.daysOfWeekValue.id;
    private final static int __ID_nthWeekdayOfMonth = Schedule_.nthWeekdayOfMonth.id;
    private final static int __ID_monthDayOfWeek = Schedule_.monthDayOfWeek.id;
    private final static int __ID_monthlyOption = Schedule_.monthlyOption.id;


    private final static int __ID_paused = Schedule_.paused.id;

    private final static int __ID_pausedValue = Schedule_.pausedValue.id;
    private final static int __ID_pausePeriod = Schedule_.pausePeriod.id;


    private final static int __ID_pausedUntilResumed = Schedule_.pausedUntilResumed.id;
    private final static int __ID_pauseActivatedAt = Schedule_.pauseActivatedAt.id;

    private final static int __ID_autotransferId = Schedule_.autotransferId.id;

    public ScheduleCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, Schedule_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(Schedule entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * Puts an object into its box.
     *
     * @return The resulting ID of the object within the box.
     */
    @Override
    public final long put(Schedule entity) {
        // A nullable field gets id 0 when it is null, and a slot with id 0 is skipped, so the
        // property is left unset rather than written as zero. Dates go in as epoch milliseconds
        // from getTime().
        Date startDate = entity.getStartDate();
        int __id1 = startDate != null ? __ID_startDate : 0;

        Date pauseActivatedAt = entity.getPauseActivatedAt();
        int __id2 = pauseActivatedAt != null ? __ID_pauseActivatedAt : 0;

        Integer endTimeHour = entity.getEndTimeHour();
        int __id5 = endTimeHour != null ? __ID_endTimeHour : 0;
        // The slots are grouped by type: three strings and a byte array, all unused here; then
        // three longs (autotransferId and the two dates); then three ints; and two trailing unused
        // slots.
        collect313311(cursor, 0, PUT_FLAG_FIRST,
                0, null,
                0, null,
                0, null,
                0, null,
                __ID_autotransferId, entity.getAutotransferId(),
                __id1, __id1 != 0 ? startDate.getTime() : 0,
                __id2, __id2 != 0 ? pauseActivatedAt.getTime() : 0,
                __ID_startTimeHour, entity.getStartTimeHour(),
                __ID_startTimeMinute, entity.getStartTimeMinute(),
                __id5, __id5 != 0 ? endTimeHour : 0,
                0, 0,
                0, 0);


        Integer endTimeMinute = entity.getEndTimeMinute();
        int __id6 = endTimeMinute != null ? __ID_endTimeMinute : 0;
        // Key 0 and flag 0 mark a middle chunk: values are only collected, and nothing is stored
        // until the PUT_FLAG_COMPLETE call.
        collect313311(cursor, 0, 0,
                0, null,
                0, null,
                0, null,
                0, null,
                __id6, __id6 != 0 ? endTimeMinute : 0,
                __ID_periodValue, entity.getPeriodValue(),
                __ID_periodUnit, entity.getPeriodUnit(),
                __ID_monthlyMonth, entity.getMonthlyMonth(),
                __ID_dayOfMonthValue, entity.getDayOfMonthValue(),
                __ID_nthWeekdayOfMonth, entity.getNthWeekdayOfMonth(),
                0, 0,
                0, 0);


        Integer paused = entity.getPausedValue();
        int __id15 = paused != null ? __ID_pausedValue : 0;

        Integer pausePeriod = entity.getPausePeriod();
        int __id7 = pausePeriod != null ? __ID_pausePeriod : 0;
        collect004000(cursor, 0, 0,
                __ID_monthDayOfWeek, entity.getMonthDayOfWeek(),
                __ID_monthlyOption, entity.getMonthlyOption(),
                __id15, __id15 != 0 ? paused : 0,
                __id7, __id7 != 0 ? pausePeriod : 0
        );

        // Booleans are stored as 1 or 0. The id check comes first, so a null Boolean is never
        // unboxed.
        Boolean isPaused = entity.getPaused();
        int __id12 = isPaused != null ? __ID_paused : 0;
        Boolean pausedUntilResumedValue = entity.getPausedUntilResumed();
        int __id16 = pausedUntilResumedValue != null ? __ID_pausedUntilResumed : 0;
        // Only this call passes the entity's id: with id 0 the store assigns a new one, otherwise
        // the existing record is replaced. The returned id is written back, so a second put
        // updates the record instead of inserting it again.
        long id = collect004000(cursor, entity.getId(), PUT_FLAG_COMPLETE,
                __ID_daysOfWeekValue, entity.getDaysOfWeekValue(),
                __id12, __id12 != 0 && isPaused ? 1 : 0,
                __id16, __id16 != 0 && pausedUntilResumedValue ? 1 : 0,
                0, 0
        );

        entity.setId(id);
        return id;
    }

    static final class Factory implements CursorFactory<Schedule> {
        @Override
        public Cursor<Schedule> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new ScheduleCursor(tx, cursor, boxStore);
        }
    }

}
