/*
 * Extension functions that turn Dates, Calendars, Strings, Ints and Bytes into calendar fields,
 * localized day and month names, and formatted date or time text. Each call builds its own
 * Calendar or formatter from the default locale or time zone, so no state is shared between calls.
 * Weekday bitmask bytes are read relative to the locale's first day of the week, and weekday
 * constants become labels through resourceTranslation. The SHORT date and time formats are widened
 * to four-digit years and seconds, and ISO 8601 text is normalized before SimpleDateFormat parses
 * it.
 */
package com.elsavo.extensions

import com.elsavo.photosync.R
import java.text.DateFormat
import java.text.DateFormatSymbols
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone
import kotlin.experimental.and

/**
 * Integer division truncates toward zero, so 1500 ms gives 1 and -1500 ms gives -1.
 */
fun Date.secondsSince1970(): Long = this.time / 1000

fun Date.quarter(): Int {
    val cal = Calendar.getInstance()
    cal.time = this
    // Calendar.MONTH is zero-based, so adding 1 gives 1..12; May is 4, which becomes 5 and falls
    // in quarter 2.
    val month = cal.get(Calendar.MONTH) + 1
    if (month in 1..3) {
        return 1
    } else if (month in 4..6) {
        return 2
    } else if (month in 7..9) {
        return 3
    } else {
        return 4
    }
}

/**
 * Maps Calendar day constants (1 = Sunday through 7 = Saturday) to one-character labels; any value
 * that is not Sunday through Friday, including out-of-range ints, gets the Saturday label.
 */
fun Int.toWeekdaySingleCharacter(): String {
    return when (this) {
        Calendar.SUNDAY -> resourceTranslation(R.string.weekday_sunday_singlechar)
        Calendar.MONDAY -> resourceTranslation(R.string.weekday_monday_singlechar)
        Calendar.TUESDAY -> resourceTranslation(R.string.weekday_tuesday_singlechar)
        Calendar.WEDNESDAY -> resourceTranslation(R.string.weekday_wednesday_singlechar)
        Calendar.THURSDAY -> resourceTranslation(R.string.weekday_thursday_singlechar)
        Calendar.FRIDAY -> resourceTranslation(R.string.weekday_friday_singlechar)
        else -> resourceTranslation(R.string.weekday_saturday_singlechar)
    }
}

/**
 * Only a split into exactly two parts is accepted, so "07:30" gives 7 and "7:30:00" gives 0; a
 * non-numeric part makes toInt throw NumberFormatException.
 */
fun String.getHourOfDay(): Int {
    val comps = this.split(":")
    return if (comps.size == 2) comps[0].toInt() else 0
}

/**
 * Uses the same split as getHourOfDay and returns the second part, so "07:30" gives 30.
 */
fun String.getMinuteOfHour(): Int {
    val comps = this.split(":")
    return if (comps.size == 2) comps[1].toInt() else 0
}

// Concatenated string with comma delimiter for all set flags (uses first day of week)
fun Byte.toDaysOfWeekString(): String {
    // Bit 0 stands for the locale's first weekday and bit k for the day k places after it, wrapped
    // into 1..7 because mod 7 turns 7 into 0; with Monday (2) first, bit 5 gives 7 mod 7 = 0,
    // which becomes 7 (Saturday). Only bits 0..6 are tested, so the high bit is ignored.
    val c = Calendar.getInstance(Locale.getDefault())
    val firstWeekday = c.firstDayOfWeek

    // Names are added in bit order, so the text follows the week from the locale's first day.
    val ret = mutableListOf<String>()

    // Test for every weekday if flag is set; weekday numbers wrap around to 1..7
    if (this.and(1) > 0) {
        ret.add(firstWeekday.toDayOfWeekString())
    }
    if (this and (1 shl 1).toByte() > 0) {
        val day = (firstWeekday + 1).mod(7)
        ret.add((if (day == 0) 7 else day).toDayOfWeekString())
    }
    if (this and (1 shl 2).toByte() > 0) {
        val day = (firstWeekday + 2).mod(7)
        ret.add((if (day == 0) 7 else day).toDayOfWeekString())
    }
    if (this and (1 shl 3).toByte() > 0) {
        val day = (firstWeekday + 3).mod(7)
        ret.add((if (day == 0) 7 else day).toDayOfWeekString())
    }
    if (this and (1 shl 4).toByte() > 0) {
        val day = (firstWeekday + 4).mod(7)
        ret.add((if (day == 0) 7 else day).toDayOfWeekString())
    }
    if (this and (1 shl 5).toByte() > 0) {
        val day = (firstWeekday + 5).mod(7)
        ret.add((if (day == 0) 7 else day).toDayOfWeekString())
    }
    if (this and (1 shl 6).toByte() > 0) {
        val day = (firstWeekday + 6).mod(7)
        ret.add((if (day == 0) 7 else day).toDayOfWeekString())
    }

    // joinToString separates names with ", "; a byte with no flags gives an empty string.
    return ret.joinToString()
}

// List of integers for every weekday that is flagged (uses first day of week)
fun Byte.toDaysOfWeek(): List<Int> {
    val ret = mutableListOf<Int>()

    // Uses the same bit-to-day mapping as toDaysOfWeekString but returns Calendar day constants;
    // with Monday first, the byte 0b11 gives [2, 3], and zero gives an empty list.
    val c = Calendar.getInstance(Locale.getDefault())
    val firstWeekday = c.firstDayOfWeek

    if (this and 1 > 0) {
        ret.add(firstWeekday)
    }
    if (this and (1 shl 1).toByte() > 0) {
        val day = (firstWeekday + 1).mod(7)
        ret.add(if (day == 0) 7 else day)
    }
    if (this and (1 shl 2).toByte() > 0) {
        val day = (firstWeekday + 2).mod(7)
        ret.add(if (day == 0) 7 else day)
    }
    if (this and (1 shl 3).toByte() > 0) {
        val day = (firstWeekday + 3).mod(7)
        ret.add(if (day == 0) 7 else day)
    }
    if (this and (1 shl 4).toByte() > 0) {
        val day = (firstWeekday + 4).mod(7)
        ret.add(if (day == 0) 7 else day)
    }
    if (this and (1 shl 5).toByte() > 0) {
        val day = (firstWeekday + 5).mod(7)
        ret.add(if (day == 0) 7 else day)
    }
    if (this and (1 shl 6).toByte() > 0) {
        val day = (firstWeekday + 6).mod(7)
        ret.add(if (day == 0) 7 else day)
    }

    return ret
}

fun Calendar.isSameWeekOrLater(cal: Calendar): Boolean {
    // A Calendar equal to cal is not after it, so it reaches the week test and returns true, since
    // the difference is 0.
    if (this.after(cal)) {
        return true
    } else {
        // Same week number less than 8 days apart is the same week, also across a year's end
        // (getWeekYear needs API 24).
        return (cal.timeInMillis - this.timeInMillis < 8 * 24 * 3600 * 1000L) && (this.get(Calendar.WEEK_OF_YEAR) == cal.get(Calendar.WEEK_OF_YEAR))
    }
}

/**
 * Equal or earlier times pass only if year and month both match; this on March 1 against cal on
 * March 31 is true, and February 28 against March 1 is false.
 */
fun Calendar.isSameMonthOrLater(cal: Calendar): Boolean {
    if (this.after(cal)) {
        return true
    } else {
        return (this.get(Calendar.YEAR) == cal.get(Calendar.YEAR)) && (this.get(Calendar.MONTH) == cal.get(Calendar.MONTH))
    }
}

/**
 * Works on a copy so the receiver is not changed, and walks from the month's actual last day down
 * to 1, returning the first day whose DAY_OF_WEEK equals day. In a 31-day month ending on a
 * Tuesday, asking for Sunday returns the 29th. If day matches nothing, the copy is left on day 1.
 */
fun Calendar.getLastDayOfMonth(day: Int): Calendar {
    val cal = Calendar.getInstance(Locale.getDefault())
    cal.timeInMillis = this.timeInMillis
    for (i in cal.getActualMaximum(Calendar.DAY_OF_MONTH) downTo 1) {
        cal.set(Calendar.DAY_OF_MONTH, i)
        if (cal.get(Calendar.DAY_OF_WEEK) == day) {
            return cal
        }
    }
    return cal
}

/**
 * Counts matching weekdays upward from day 1 and returns the copy at the n-th match; in a month
 * starting on a Wednesday, n = 2 with Monday returns the 13th (Mondays fall on the 6th and 13th).
 */
fun Calendar.getNthDayOfMonth(n: Int, day: Int): Calendar? {
    val cal = Calendar.getInstance(Locale.getDefault())
    cal.timeInMillis = this.timeInMillis
    var matches = 0
    for (i in 1..cal.getActualMaximum(Calendar.DAY_OF_MONTH)) {
        cal.set(Calendar.DAY_OF_MONTH, i)
        if (cal.get(Calendar.DAY_OF_WEEK) == day) {
            matches++
            if ((n == 1 && matches == 1) || (n == 2 && matches == 2) || (n == 3 && matches == 3) || (n == 4 && matches == 4)) {
                return cal
            }
        }
    }
    return null
}

fun Date.hourOfDay(): Int {
    val cal = Calendar.getInstance()
    cal.time = this
    // HOUR_OF_DAY is 0..23 in the default time zone.
    return cal.get(Calendar.HOUR_OF_DAY)
}

fun Date.minuteOfHour(): Int {
    val cal = Calendar.getInstance()
    cal.time = this
    return cal.get(Calendar.MINUTE)
}

// Full day name for day as represented by calendar day constants
fun Int.toDayOfWeekString(): String = when (this) {
    // Any value other than Sunday through Friday falls through to Saturday, as in
    // toWeekdaySingleCharacter.
    Calendar.SUNDAY -> resourceTranslation(R.string.cal_sunday)
    Calendar.MONDAY -> resourceTranslation(R.string.cal_monday)
    Calendar.TUESDAY -> resourceTranslation(R.string.cal_tuesday)
    Calendar.WEDNESDAY -> resourceTranslation(R.string.cal_wednesday)
    Calendar.THURSDAY -> resourceTranslation(R.string.cal_thursday)
    Calendar.FRIDAY -> resourceTranslation(R.string.cal_friday)
    else -> resourceTranslation(R.string.cal_saturday)
}

// Single character for day as represented by calendar day constants
fun Int.toDayOfWeekShortString(): String {
    val symbols = DateFormatSymbols(Locale.getDefault())
    // weekdays is indexed by the Calendar constants SUNDAY..SATURDAY (1..7), so the receiver must
    // be one of them; Calendar.MONDAY in an English locale gives "M".
    val day = symbols.weekdays[this]
    return day.substring(0, 1).uppercase(Locale.ROOT)
}

// Month name for month represented by number, January is 1 etc
fun Int.toMonthString(): String {
    val cal = Calendar.getInstance()
    // The day is set to 1 before the month so that a current date of the 31st does not roll
    // February over into March. Calendar is lenient by default, so 13 wraps to January of the next
    // year.
    cal.set(Calendar.DAY_OF_MONTH, 1)
    cal.set(Calendar.MONTH, this - 1)
    // "LLLL" is the full standalone month name.
    val month_date = SimpleDateFormat("LLLL", Locale.getDefault())
    return month_date.format(cal.time)
}

fun Date.toYear(): Int {
    val cal = Calendar.getInstance(TimeZone.getDefault())
    cal.time = this
    return cal.get(Calendar.YEAR)
}

fun Date.toMonth(): Int {
    val cal = Calendar.getInstance(TimeZone.getDefault())
    cal.time = this
    // Adds 1 so the result is 1..12, the same range toMonthString expects.
    return cal.get(Calendar.MONTH)+1
}

fun Date.toDayOfMonth(): Int {
    val cal = Calendar.getInstance(TimeZone.getDefault())
    cal.time = this
    return cal.get(Calendar.DAY_OF_MONTH)
}

fun Date.toDayOfWeek(): Int {
    val cal = Calendar.getInstance(TimeZone.getDefault())
    cal.time = this
    return cal.get(Calendar.DAY_OF_WEEK)
}

fun Date.toNthDayOfMonth(): Int {
    val cal = Calendar.getInstance(TimeZone.getDefault())
    cal.time = this
    // The day's week-of-month slot; the 15th gives (14 / 7) + 1 = 3 and the 29th gives 5, which
    // lines up with n in getNthDayOfMonth for 1..4.
    return ((cal.get(Calendar.DAY_OF_MONTH) - 1) / 7) + 1
}

fun Date.toMediumDateString(): String {
    val dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault())
    return dateFormat.format(this)
}

fun Date.toFullDateString(): String {
    val dateFormat = DateFormat.getDateInstance(DateFormat.FULL, Locale.getDefault())
    return dateFormat.format(this)
}

fun Date.toLongDateString(): String {
    val dateFormat = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault())
    return dateFormat.format(this)
}

fun Date.toShortDateString(): String {
    val dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault())
    // Only a SimpleDateFormat exposes a pattern to edit; any other DateFormat formats unchanged.
    return if (dateFormat is SimpleDateFormat) {
        var oldPattern = dateFormat.toPattern()
        // Any run of y becomes yyyy, so "M/d/yy" becomes "M/d/yyyy" and the year shows four
        // digits.
        oldPattern = "y+".toRegex().replace(oldPattern, "yyyy")
        dateFormat.applyPattern(oldPattern)
        dateFormat.format(this)
    } else {
        dateFormat.format(this)
    }
}

fun Date.toMediumTimeString(): String {
    val dateFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM, Locale.getDefault())
    return dateFormat.format(this)
}

fun Date.toFullTimeString(): String {
    val dateFormat = DateFormat.getTimeInstance(DateFormat.FULL, Locale.getDefault())
    return dateFormat.format(this)
}

fun Date.toLongTimeString(): String {
    val dateFormat = DateFormat.getTimeInstance(DateFormat.LONG, Locale.getDefault())
    return dateFormat.format(this)
}

fun Date.toShortTimeString(): String {
    val dateFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault())
    return if (dateFormat is SimpleDateFormat) {
        var oldPattern = dateFormat.toPattern()
        // Adds seconds after the minutes, so "h:mm a" becomes "h:mm:ss a".
        oldPattern = "mm".toRegex().replace(oldPattern, "mm:ss")
        dateFormat.applyPattern(oldPattern)
        dateFormat.format(this)
    } else {
        dateFormat.format(this)
    }
}

fun Date.toMediumDateTimeString(): String {
    val dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault())
    return dateFormat.format(this)
}

fun Date.toFullDateTimeString(): String {
    val dateFormat = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL, Locale.getDefault())
    return dateFormat.format(this)
}

fun Date.toLongDateTimeString(): String {
    val dateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, Locale.getDefault())
    return dateFormat.format(this)
}

fun Date.toShortDateTimeString(): String {
    val dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault())
    return if (dateFormat is SimpleDateFormat) {
        var oldPattern = dateFormat.toPattern()
        oldPattern = "y+".toRegex().replace(oldPattern, "yyyy")
        // Both rewrites act on the combined date-and-time pattern.
        oldPattern = "mm".toRegex().replace(oldPattern, "mm:ss")
        dateFormat.applyPattern(oldPattern)
        dateFormat.format(this)
    } else {
        dateFormat.format(this)
    }
}

@Throws(ParseException::class)
fun String.ISO8601ToCalendar(): Calendar {
    var format: SimpleDateFormat
    val cal = GregorianCalendar.getInstance()
    // Strips a fractional part of 1 to 3 digits and rewrites Z as "+00:00", so "…T12:30:45.123Z"
    // becomes "…T12:30:45+00:00", 25 characters long.
    var date: String = this.replace("(\\.\\d{1,3}){0,1}".toRegex(), "")
        .replace("Z", "+00:00")
    // In a 25-character string the offset sign is at index 19 and its colon at index 22, so
    // dropping index 22 turns "+00:00" into "+0000". Input shorter than 23 characters throws
    // IndexOutOfBoundsException.
    try {
        // Drop the colon inside the zone offset so that the "Z" pattern can parse it
        date = date.substring(0, 22) + date.substring(23)
    } catch (e: IndexOutOfBoundsException) {
        throw ParseException("Invalid length", 0)
    }
    // The pattern's Z accepts offsets written as "+0000"; the parsed instant is stored in a
    // calendar that keeps the default time zone.
    format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault())
    // A mismatch throws ParseException from parse; if parse gives null, the calendar is returned
    // still holding the current time from getInstance.
    cal.time = format.parse(date) ?: return cal
    return cal
}
