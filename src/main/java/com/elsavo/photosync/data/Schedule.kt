/*
 * Models a stored photo-sync schedule and turns its settings into the next run time, a readable
 * summary and a JSON form. getNextSchedule does the main work. It picks a branch by periodUnit
 * and, if a timed pause is still running, moves the reference time forward to the pause end. It
 * then steps in whole periods until it finds a time that is not before that reference. nextRun and
 * toString format the result or the settings through translated resource strings. toJSONObject and
 * fromJSONObject carry every field under the ObjectBox-generated property names, so both must
 * change whenever the field list changes.
 */
package com.elsavo.photosync.data

import com.elsavo.extensions.getLastDayOfMonth
import com.elsavo.extensions.getNthDayOfMonth
import com.elsavo.extensions.isSameMonthOrLater
import com.elsavo.extensions.isSameWeekOrLater
import com.elsavo.extensions.toDayOfMonth
import com.elsavo.extensions.toDayOfWeek
import com.elsavo.extensions.toDayOfWeekString
import com.elsavo.extensions.toDaysOfWeek
import com.elsavo.extensions.toDaysOfWeekString
import com.elsavo.extensions.toMonth
import com.elsavo.extensions.toNthDayOfMonth
import com.elsavo.extensions.quantityString
import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R

import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id
import io.objectbox.kotlin.boxFor

import java.text.DateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import org.json.JSONObject

/**
 * ObjectBox entity read by getNextSchedule, toString and the JSON methods. When the month, day and
 * weekday arguments are omitted, their defaults come from the current date at construction. Every
 * read of a nullable field supplies a fallback, so a stored null acts like the constructor
 * default: end time 23:59, paused false, until-resumed true, and a one-day pause. A
 * daysOfWeekValue of 0 makes weekly schedules run on the weekday of startDate.
 */
@Entity
data class Schedule(
    @Id var id: Long = 0,
    var startDate: Date = Date(0),
    var startTimeHour: Int = 0,
    var startTimeMinute: Int = 0,
    var endTimeHour: Int? = 23,
    var endTimeMinute: Int? = 59,
    var periodValue: Int = 1,
    var periodUnit: Int = PERIOD_UNIT_DAY,
    var monthlyMonth: Int = toMonth(Date()),
    var dayOfMonthValue: Int = toDayOfMonth(Date()),
    var daysOfWeekValue: Byte = 0, // bitmap
    var nthWeekdayOfMonth: Int = toNthDayOfMonth(Date()),
    var monthDayOfWeek: Int = toDayOfWeek(Date()),
    var monthlyOption: Int = PERIOD_MONTH_JANUARY,
    var paused: Boolean? = false,
    var pausedValue: Int? = 1,
    var pausePeriod: Int? = PERIOD_UNIT_DAY,
    var pausedUntilResumed: Boolean? = true,
    var pauseActivatedAt: Date? = Date(0),
    var autotransferId: Long = 0
) {

    /**
     * periodUnit and pausePeriod take these codes. In getNextSchedule, ONCE has its own branch.
     * YEAR, UNTIL_RESUMED and any code not matched earlier go to the yearly branch. For pauses,
     * only HOUR through MONTH lengthen the pause.
     */
    companion object {
        const val PERIOD_UNIT_HOUR = 0
        const val PERIOD_UNIT_DAY = 1
        const val PERIOD_UNIT_WEEK = 2
        const val PERIOD_UNIT_MONTH = 3
        const val PERIOD_UNIT_YEAR = 4
        const val PERIOD_UNIT_ONCE = 5
        const val PERIOD_UNIT_UNTIL_RESUMED = 6

        /**
         * The code here reads only PERIOD_MONTH_JANUARY, as the default of monthlyOption.
         */
        const val PERIOD_MONTH_JANUARY = 1
        const val PERIOD_MONTH_FEBURARY = 2
        const val PERIOD_MONTH_MARCH = 3
        const val PERIOD_MONTH_APRIL = 4
        const val PERIOD_MONTH_MAY = 5
        const val PERIOD_MONTH_JUNE = 6
        const val PERIOD_MONTH_JULY = 7
        const val PERIOD_MONTH_AUGUST = 8
        const val PERIOD_MONTH_SEPTEMBER = 9
        const val PERIOD_MONTH_OCTOBER = 10
        const val PERIOD_MONTH_NOVEMBER = 11
        const val PERIOD_MONTH_DECEMBER = 12
    }

    /**
     * With id 0, ObjectBox inserts a new row and assigns an id. Otherwise it writes to the row
     * with this id. Either way, the id is returned.
     */
    fun save(): Long {
        return ObjectBox.boxStore.boxFor<Schedule>().put(this)
    }

    /**
     * Removes the row with this instance's id and returns the box's boolean result.
     */
    fun delete(): Boolean {
        return ObjectBox.boxStore.boxFor<Schedule>().remove(this)
    }

    /**
     * Returns null when no run is due: a one-time run whose time has passed, or a schedule paused
     * until resumed. Otherwise it returns a new Calendar in the default locale. nextRun and the
     * nextSchedule property pass this null through. Each call builds fresh Calendar objects, so
     * callers may change the result.
     */
    fun getNextSchedule(): Calendar? {
        val now = Calendar.getInstance(Locale.getDefault())
        // Moving now to the last millisecond of the current minute makes any candidate in that
        // minute count as past. For example, at 10:15:20 a daily 10:15 start is skipped and the
        // next day's 10:15 is returned.
        now.set(Calendar.SECOND, 59)
        now.set(Calendar.MILLISECOND, 999)

        // One-time runs ignore pause and period. The start date and time are returned only while
        // they are still after now; otherwise control falls through to the final null.
        if (periodUnit == PERIOD_UNIT_ONCE) {
            val cal = Calendar.getInstance(Locale.getDefault())
            cal.time = this.startDate
            cal.set(Calendar.HOUR_OF_DAY, this.startTimeHour)
            cal.set(Calendar.MINUTE, this.startTimeMinute)
            cal.set(Calendar.SECOND, 0)
            if (cal.after(now)) {
                return cal
            }
        } else {

            // Handle pause
            if (paused == true) {
                // An open-ended pause, or one whose until-resumed flag is null, stops all runs
                // until paused is cleared.
                if (pausedUntilResumed ?: true) {
                    return null
                }
                // A timed pause ends pausedValue units after activation, and a missing activation
                // time counts as now. Other pausePeriod codes add nothing, so the pause ends at
                // activation. Example: activated Monday 9:00 for 2 days, the pause ends Wednesday
                // 9:00.
                val pauseActivatedAt = pauseActivatedAt ?: now.time
                val pausedCal = Calendar.getInstance(Locale.getDefault())
                pausedCal.time = pauseActivatedAt
                pausedCal.set(Calendar.SECOND, 0)
                val pausePeriod = pausePeriod ?: PERIOD_UNIT_DAY
                val pausedValue = pausedValue ?: 1
                when (pausePeriod) {
                    PERIOD_UNIT_HOUR -> pausedCal.add(Calendar.HOUR, pausedValue)
                    PERIOD_UNIT_DAY -> pausedCal.add(Calendar.DATE, pausedValue)
                    // Adding to WEEK_OF_MONTH moves the date by whole seven-day weeks.
                    PERIOD_UNIT_WEEK -> pausedCal.add(Calendar.WEEK_OF_MONTH, pausedValue)
                    PERIOD_UNIT_MONTH -> pausedCal.add(Calendar.MONTH, pausedValue)
                }
                // Only a pause that has not yet ended moves now. The branches below then search
                // from the pause end, so runs that fall inside the pause are skipped.
                if (pausedCal.after(now)) {
                    // Shift schedule start by pause interval
                    now.time = pausedCal.time
                }
            }

            // The hourly window is on the reference day, from the start time to the end time. It does not
            // use startDate, and steps are one hour long. Example: start 8:00, end 20:00, now
            // 20:30 gives 21:00, which is not before 20:00:01, so tomorrow at 8:00 is returned.
            if (periodUnit == PERIOD_UNIT_HOUR) {
                val cal = Calendar.getInstance(Locale.getDefault())
                cal.time = now.time
                cal.set(Calendar.HOUR_OF_DAY, this.startTimeHour)
                cal.set(Calendar.MINUTE, this.startTimeMinute)
                cal.set(Calendar.SECOND, 0)
                val enddate = Calendar.getInstance(Locale.getDefault())
                enddate.time = now.time
                enddate.set(Calendar.HOUR_OF_DAY, this.endTimeHour ?: 23)
                enddate.set(Calendar.MINUTE, this.endTimeMinute ?: 59)
                // Second 1 lets a run exactly at the end minute, which has second 0, still count
                // as before the end. Example: with end 20:00 and now 19:30, the result is 20:00.
                enddate.set(Calendar.SECOND, 1)
                val firstRunNextDay = Calendar.getInstance(Locale.getDefault())
                firstRunNextDay.time = now.time
                firstRunNextDay.add(Calendar.DATE, 1)
                firstRunNextDay.set(Calendar.HOUR_OF_DAY, this.startTimeHour)
                firstRunNextDay.set(Calendar.MINUTE, this.startTimeMinute)
                firstRunNextDay.set(Calendar.SECOND, 0)
                // If now is before today's start time, the loop never runs and the start time
                // itself is returned. Otherwise the start minute repeats every hour, ignoring
                // periodValue. Example: start 8:15 and now 9:40 give 8:15, 9:15, then 10:15.
                while (cal.before(now)) {
                    cal.add(Calendar.HOUR_OF_DAY, 1)
                }
                return if (cal.before(enddate)) {
                    cal
                } else {
                    firstRunNextDay
                }
            }

            // Stepping periodValue days from startDate keeps daily runs on its cadence. Example:
            // start 1 March 9:00, period 3, now 8 March 10:00 tries 1, 4 and 7 March and returns
            // 10 March 9:00. A future startDate is returned unchanged.
            if (periodUnit == PERIOD_UNIT_DAY) {
                val cal = Calendar.getInstance(Locale.getDefault())
                cal.time = this.startDate
                cal.set(Calendar.HOUR_OF_DAY, this.startTimeHour)
                cal.set(Calendar.MINUTE, this.startTimeMinute)
                cal.set(Calendar.SECOND, 0)
                while (cal.before(now)) {
                    cal.add(Calendar.DATE, this.periodValue)
                }
                return cal
            } else if (periodUnit == PERIOD_UNIT_WEEK) {
                val cal = Calendar.getInstance(Locale.getDefault())
                cal.time = this.startDate
                cal.set(Calendar.HOUR_OF_DAY, this.startTimeHour)
                cal.set(Calendar.MINUTE, this.startTimeMinute)
                cal.set(Calendar.SECOND, 0)
                // Whole steps of periodValue weeks move cal until isSameWeekOrLater(cal, now)
                // holds. This way only weeks on the cadence of startDate are considered.
                while (!isSameWeekOrLater(cal, now)) {
                    cal.add(Calendar.DATE, this.periodValue * 7)
                }
                // With no weekdays chosen, runs fall on the weekday of startDate. This second loop
                // covers the case where that weekday in the current week has already passed.
                if (this.daysOfWeekValue == 0x00.toByte()) {
                    while (cal.before(now)) {
                        cal.add(Calendar.DATE, this.periodValue * 7)
                    }
                    return cal
                } else {
                    // Each chosen weekday gets its own candidate. The copy of cal moves to that
                    // weekday within the same calendar week, whose first day follows the default
                    // locale. It is then stepped by periodValue weeks until it is not past, and
                    // the earliest candidate wins. Example: Monday and Thursday weekly, now
                    // Wednesday noon: Monday moves to next week, Thursday stays, and Thursday is
                    // returned.
                    val daysOfWeek = this.daysOfWeekValue.toDaysOfWeek()
                    val datesOfWeek = mutableListOf<Calendar>()
                    for (dayOfWeek in daysOfWeek) {
                        val date = Calendar.getInstance(Locale.getDefault())
                        date.timeInMillis = cal.timeInMillis
                        date.set(Calendar.DAY_OF_WEEK, dayOfWeek.toInt())
                        while (date.before(now)) {
                            date.add(Calendar.DATE, this.periodValue * 7)
                        }
                        datesOfWeek.add(date)
                    }
                    var nextDate: Calendar = datesOfWeek.get(0)
                    for (date in datesOfWeek) {
                        if (date.before(nextDate)) {
                            nextDate = date
                        }
                    }
                    return nextDate
                }
            } else if (periodUnit == PERIOD_UNIT_MONTH) {
                val cal = Calendar.getInstance(Locale.getDefault())
                cal.time = this.startDate
                cal.set(Calendar.HOUR_OF_DAY, this.startTimeHour)
                cal.set(Calendar.MINUTE, this.startTimeMinute)
                cal.set(Calendar.SECOND, 0)
                // Months are stepped by periodValue from startDate until isSameMonthOrLater(cal,
                // now) holds, keeping the month cadence. The day within the month then comes from
                // nthWeekdayOfMonth and monthDayOfWeek, not from the day of startDate.
                while (!isSameMonthOrLater(cal, now)) {
                    cal.add(Calendar.MONTH, this.periodValue)
                }
                when {
                    // Values above 4 select the last monthDayOfWeek of the month. If that day has
                    // passed, the date moves periodValue months forward and the last such weekday
                    // there is returned.
                    nthWeekdayOfMonth > 4 -> {
                        val lastDayOfMonth = getLastDayOfMonth(cal, monthDayOfWeek)
                        if (lastDayOfMonth.after(now)) {
                            return lastDayOfMonth
                        } else {
                            lastDayOfMonth.add(Calendar.MONTH, this.periodValue)
                            return getLastDayOfMonth(lastDayOfMonth, monthDayOfWeek)
                        }
                    }
                    else -> {
                        // A null from getNextDayOfMonth, or a date already past, sends the search
                        // on to later months on the same cadence. The search repeats until one
                        // month yields a date.
                        val monthday = getNthDayOfMonth(cal, nthWeekdayOfMonth, monthDayOfWeek)
                        if (monthday != null) {
                            if (monthday.after(now)) {
                                return monthday
                            }
                            // Later months are not compared with now again; the first non-null
                            // date found is returned.
                            monthday.add(Calendar.MONTH, this.periodValue)
                            var nextMonthday = getNthDayOfMonth(monthday, nthWeekdayOfMonth, monthDayOfWeek)
                            while (nextMonthday == null) {
                                monthday.add(Calendar.MONTH, this.periodValue)
                                nextMonthday = getNthDayOfMonth(monthday, nthWeekdayOfMonth, monthDayOfWeek)
                            }
                            return nextMonthday
                        } else {
                            cal.add(Calendar.MONTH, this.periodValue)
                            var nextMonthday = getNthDayOfMonth(cal, nthWeekdayOfMonth, monthDayOfWeek)
                            while (nextMonthday == null) {
                                cal.add(Calendar.MONTH, this.periodValue)
                                nextMonthday = getNthDayOfMonth(cal, nthWeekdayOfMonth, monthDayOfWeek)
                            }
                            return nextMonthday
                        }
                    }
                }
            } else {
                // Yearly runs, and every other unit not handled above, ignore startDate. The
                // search starts 366 days before the current moment at the start time and steps
                // periodValue years. It starts from a fresh Calendar, so a pause shift affects
                // only the stopping test.
                val cal = Calendar.getInstance(Locale.getDefault())
                cal.add(Calendar.DATE, -366)
                cal.set(Calendar.HOUR_OF_DAY, this.startTimeHour)
                cal.set(Calendar.MINUTE, this.startTimeMinute)
                cal.set(Calendar.SECOND, 0)
                while (cal.before(now)) {
                    cal.add(Calendar.YEAR, this.periodValue)
                }
                return cal
            }
        }
        // Reached only from the one-time branch once its time has passed.
        return null
    }

    /**
     * Returns an empty string when getNextSchedule gives null. A run on today's date uses the
     * translated word for today. Any other day uses the full localized date. Both cases fill
     * schedule_run_time with the day text first and the short time second.
     */
    fun nextRun(): String {
        val now = Calendar.getInstance(Locale.getDefault())
        now.set(Calendar.SECOND, 0)
        val nextSchedule = getNextSchedule()
        if (nextSchedule == null) {
            return ""
        }
        val dateFormat = DateFormat.getDateInstance(DateFormat.FULL, Locale.getDefault())
        val timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault())
        if (now.get(Calendar.YEAR) == nextSchedule.get(Calendar.YEAR) &&
            now.get(Calendar.MONTH) == nextSchedule.get(Calendar.MONTH) &&
            now.get(Calendar.DAY_OF_MONTH) == nextSchedule.get(Calendar.DAY_OF_MONTH)) {
            // Today
            return String.format(resourceTranslation(R.string.schedule_run_time), resourceTranslation(
                R.string.schedule_today), timeFormat.format(nextSchedule.time))
        } else {
            return String.format(resourceTranslation(R.string.schedule_run_time), dateFormat.format(nextSchedule.time), timeFormat.format(nextSchedule.time))
        }
    }

    /**
     * Describes the settings, not the next run. Plural resources are chosen by periodValue.
     * Argument order differs per branch, so each resource must match it. Most branches pass count,
     * unit word, time and date. Hourly passes one combined date-time instead of time and date.
     * Weekly-with-days puts the weekday list first. Monthly inserts the day description before the
     * time. Once passes only time and date.
     */
    override fun toString(): String {
        when (periodUnit) {
            PERIOD_UNIT_HOUR -> {
                val startCal = Calendar.getInstance(Locale.getDefault())
                startCal.time = this.startDate
                startCal.set(Calendar.HOUR_OF_DAY, this.startTimeHour)
                startCal.set(Calendar.MINUTE, this.startTimeMinute)
                startCal.set(Calendar.SECOND, 0)
                val dateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT,
                    DateFormat.SHORT, Locale.getDefault())
                return String.format(
                    quantityString(R.plurals.schedule_format_hourly, this.periodValue),
                    this.periodValue,
                    PhotoSyncApp.quantityString(R.string.timeunit_hour_one, R.string.timeunit_hour_other,
                        this.periodValue),
                    dateTimeFormat.format(startCal.time))
            }
            PERIOD_UNIT_DAY -> {
                val startCal = Calendar.getInstance(Locale.getDefault())
                startCal.time = this.startDate
                startCal.set(Calendar.HOUR_OF_DAY, this.startTimeHour)
                startCal.set(Calendar.MINUTE, this.startTimeMinute)
                startCal.set(Calendar.SECOND, 0)
                val dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault())
                val timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault())
                return String.format(
                    quantityString(R.plurals.schedule_format_daily, this.periodValue),
                    this.periodValue,
                    PhotoSyncApp.quantityString(R.string.timeunit_day_one, R.string.timeunit_day_other,
                        this.periodValue),
                    timeFormat.format(startCal.time),
                    dateFormat.format(startCal.time))
            }
            PERIOD_UNIT_WEEK -> {
                val startCal = Calendar.getInstance(Locale.getDefault())
                startCal.time = this.startDate
                startCal.set(Calendar.HOUR_OF_DAY, this.startTimeHour)
                startCal.set(Calendar.MINUTE, this.startTimeMinute)
                startCal.set(Calendar.SECOND, 0)
                val dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault())
                val timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault())
                if (this.daysOfWeekValue == 0x00.toByte()) {
                    return String.format(
                        quantityString(R.plurals.schedule_format_weekly, this.periodValue),
                        this.periodValue,
                        PhotoSyncApp.quantityString(R.string.timeunit_week_one, R.string.timeunit_week_other,
                            this.periodValue),
                        timeFormat.format(startCal.time),
                        dateFormat.format(startCal.time))
                } else {
                    return String.format(
                        quantityString(R.plurals.schedule_format_weekly_days, this.periodValue),
                        this.daysOfWeekValue.toDaysOfWeekString(),
                        this.periodValue,
                        PhotoSyncApp.quantityString(R.string.timeunit_week_one, R.string.timeunit_week_other,
                            this.periodValue),
                        timeFormat.format(startCal.time),
                        dateFormat.format(startCal.time))
                }
            }
            PERIOD_UNIT_MONTH -> {
                val startCal = Calendar.getInstance(Locale.getDefault())
                startCal.setTime(this.startDate)
                startCal.set(Calendar.HOUR_OF_DAY, this.startTimeHour)
                startCal.set(Calendar.MINUTE, this.startTimeMinute)
                startCal.set(Calendar.SECOND, 0)
                val dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault())
                val timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault())
                val dayDescription: String
                // Values 1 to 4 name the nth weekday. Every other value, including 0, is described
                // as the last one.
                when (this.nthWeekdayOfMonth) {
                    1 -> {
                        dayDescription = resourceTranslation(R.string.schedule_first) + " " + this.monthDayOfWeek.toDayOfWeekString()
                    }
                    2 -> {
                        dayDescription = resourceTranslation(R.string.schedule_second) + " " + this.monthDayOfWeek.toDayOfWeekString()
                    }
                    3 -> {
                        dayDescription = resourceTranslation(R.string.schedule_third) + " " + this.monthDayOfWeek.toDayOfWeekString()
                    }
                    4 -> {
                        dayDescription = resourceTranslation(R.string.schedule_fourth) + " " + this.monthDayOfWeek.toDayOfWeekString()
                    }
                    else -> {
                        dayDescription = resourceTranslation(R.string.schedule_last) + " " + this.monthDayOfWeek.toDayOfWeekString()
                    }
                }

                return String.format(
                    quantityString(R.plurals.schedule_format_monthly, this.periodValue),
                    this.periodValue,
                    PhotoSyncApp.quantityString(R.string.timeunit_month_one, R.string.timeunit_month_other,
                        this.periodValue),
                    dayDescription,
                    timeFormat.format(startCal.time),
                    dateFormat.format(startCal.time))
            }
            PERIOD_UNIT_ONCE -> {
                val startCal = Calendar.getInstance(Locale.getDefault())
                startCal.time = this.startDate
                startCal.set(Calendar.HOUR_OF_DAY, this.startTimeHour)
                startCal.set(Calendar.MINUTE, this.startTimeMinute)
                startCal.set(Calendar.SECOND, 0)
                val dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault())
                val timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault())
                return String.format(
                    resourceTranslation(R.string.schedule_format_once),
                    timeFormat.format(startCal.time),
                    dateFormat.format(startCal.time))
            }
            else -> {
                // UNTIL_RESUMED and any other unlisted code get the yearly wording.
                val startCal = Calendar.getInstance(Locale.getDefault())
                startCal.time = this.startDate
                startCal.set(Calendar.HOUR_OF_DAY, this.startTimeHour)
                startCal.set(Calendar.MINUTE, this.startTimeMinute)
                startCal.set(Calendar.SECOND, 0)
                val dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault())
                val timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault())
                return String.format(
                    quantityString(R.plurals.schedule_format_yearly, this.periodValue),
                    this.periodValue,
                    PhotoSyncApp.quantityString(R.string.timeunit_year_one, R.string.timeunit_year_other,
                        this.periodValue),
                    timeFormat.format(startCal.time),
                    dateFormat.format(startCal.time)
                )
            }
        }
    }

    /**
     * Keys are the Schedule_ property names, so renaming a field changes its JSON key. Dates
     * become epoch milliseconds. Null fields are written with the same fallbacks getNextSchedule
     * uses, except a null pauseActivatedAt, which becomes 0.
     */
    fun toJSONObject(): JSONObject {
        val jsonObject = JSONObject()
        jsonObject.put(Schedule_.id.name, this.id)
        jsonObject.put(Schedule_.startDate.name, this.startDate.time)
        jsonObject.put(Schedule_.startTimeHour.name, this.startTimeHour)
        jsonObject.put(Schedule_.startTimeMinute.name, this.startTimeMinute)
        jsonObject.put(Schedule_.endTimeHour.name, this.endTimeHour ?: 23)
        jsonObject.put(Schedule_.endTimeMinute.name, this.endTimeMinute ?: 59)
        jsonObject.put(Schedule_.periodValue.name, this.periodValue)
        jsonObject.put(Schedule_.periodUnit.name, this.periodUnit)
        jsonObject.put(Schedule_.monthlyMonth.name, this.monthlyMonth)
        jsonObject.put(Schedule_.dayOfMonthValue.name, this.dayOfMonthValue)
        // The Byte is boxed and written as a JSON number. fromJSONObject reads it back with optInt
        // and narrows it to a byte.
        jsonObject.put(Schedule_.daysOfWeekValue.name, this.daysOfWeekValue)
        jsonObject.put(Schedule_.nthWeekdayOfMonth.name, this.nthWeekdayOfMonth)
        jsonObject.put(Schedule_.monthDayOfWeek.name, this.monthDayOfWeek)
        jsonObject.put(Schedule_.monthlyOption.name, this.monthlyOption)
        jsonObject.put(Schedule_.paused.name, this.paused ?: false)
        jsonObject.put(Schedule_.pausedValue.name, this.pausedValue ?: 1)
        jsonObject.put(Schedule_.pausePeriod.name, this.pausePeriod ?: PERIOD_UNIT_DAY)
        jsonObject.put(Schedule_.pausedUntilResumed.name, this.pausedUntilResumed ?: true)
        jsonObject.put(Schedule_.pauseActivatedAt.name, this.pauseActivatedAt?.time ?: 0L)
        jsonObject.put(Schedule_.autotransferId.name, this.autotransferId)

        return jsonObject
    }

    /**
     *  Converts the schedule to a JSON string
     *
     */
    fun toJSON(): String {
        return toJSONObject().toString()
    }

    /**
     * Populates the schedule object from JSON object
     */
    fun fromJSONObject(json: JSONObject) {
        // Every field is overwritten, and a missing or unconvertible key takes the default given
        // here. Some defaults differ from the constructor: missing end times become 0, and a
        // missing monthlyOption becomes 0. The id is copied too, so a later save() uses it instead
        // of getting a new one.
        this.id = json.optLong(Schedule_.id.name, 0)
        this.startDate = Date(json.optLong(Schedule_.startDate.name, 0))
        this.startTimeHour = json.optInt(Schedule_.startTimeHour.name, 0)
        this.startTimeMinute = json.optInt(Schedule_.startTimeMinute.name, 0)
        this.endTimeHour = json.optInt(Schedule_.endTimeHour.name, 0)
        this.endTimeMinute = json.optInt(Schedule_.endTimeMinute.name, 0)
        this.periodValue = json.optInt(Schedule_.periodValue.name, 1)
        this.periodUnit = json.optInt(Schedule_.periodUnit.name, PERIOD_UNIT_DAY)
        this.monthlyMonth = json.optInt(Schedule_.monthlyMonth.name, toMonth(Date()))
        this.dayOfMonthValue = json.optInt(Schedule_.dayOfMonthValue.name, toDayOfMonth(Date()))
        this.daysOfWeekValue = json.optInt(Schedule_.daysOfWeekValue.name, 0).toByte()
        this.nthWeekdayOfMonth = json.optInt(Schedule_.nthWeekdayOfMonth.name, toNthDayOfMonth(Date()))
        this.monthDayOfWeek = json.optInt(Schedule_.monthDayOfWeek.name, toDayOfWeek(Date()))
        this.monthlyOption = json.optInt(Schedule_.monthlyOption.name, 0)
        this.paused = json.optBoolean(Schedule_.paused.name, false)
        this.pausedValue = json.optInt(Schedule_.pausedValue.name, 1)
        this.pausePeriod = json.optInt(Schedule_.pausePeriod.name, PERIOD_UNIT_DAY)
        this.pausedUntilResumed = json.optBoolean(Schedule_.pausedUntilResumed.name, true)
        // A missing key gives Date(0). A timed pause read this way ended long ago, so it does not
        // shift runs.
        this.pauseActivatedAt = Date(json.optLong(Schedule_.pauseActivatedAt.name, 0))
        this.autotransferId = json.optLong(Schedule_.autotransferId.name, 0)
    }

    /**
     * Populates the schedule object from JSON string
     */
    fun fromJSON(jsonString: String) {
        // The JSONObject constructor throws JSONException for text that is not a JSON object,
        // before any field is changed.
        this.fromJSONObject(JSONObject(jsonString))
    }

    // The same value in the property form that a caller uses.
    val nextSchedule: Calendar?
        @JvmName("nextScheduleValue") get() = getNextSchedule()
}
