package com.elsavo.photosync.inapp

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import java.util.Locale

// ISO 8601 periods such as "P1M"; months count as 30 days and years as 365 days.
fun String.periodToDays(): Int {
    // find takes the first match only. For example "P1Y6M" yields 365, and "P2W" yields 14.
    val result = Regex("P(\\d+)([DWMY])").find(this)
    if (result != null) {
        val (number, unit) = result.destructured
        // A digit run beyond Int range throws NumberFormatException.
        val count = number.toInt()
        return when (unit.uppercase(Locale.ROOT)) {
            "D" -> count
            "W" -> count * 7
            "M" -> count * 30
            "Y" -> count * 365
            else -> count
        }
    }
    // Input with no period pattern counts as 0 days.
    return 0
}

/**
 * Count plus a localized unit chosen by count, e.g. "P3M" gives "3 " followed by the plural month
 * string. Returns null when nothing matches.
 */
fun String.periodToString(): String? {
    val result = Regex("P(\\d+)([DWMY])").find(this)
    if (result != null) {
        val (number, unit) = result.destructured
        val count = number.toInt()
        return when (unit.uppercase(Locale.ROOT)) {
            "D" -> "$count " + PhotoSyncApp.quantityString(R.string.timeunit_day_one, R.string.timeunit_day_other, count)
            "W" -> "$count " + PhotoSyncApp.quantityString(R.string.timeunit_week_one, R.string.timeunit_week_other, count)
            "M" -> "$count " + PhotoSyncApp.quantityString(R.string.timeunit_month_one, R.string.timeunit_month_other, count)
            "Y" -> "$count " + PhotoSyncApp.quantityString(R.string.timeunit_year_one, R.string.timeunit_year_other, count)
            else -> "$count $unit"
        }
    }
    return null
}

/**
 * Same as periodToString, but with the "includes" plural resources. Only the year unit also has an
 * "includes" singular.
 */
fun String.periodToStringIncludes(): String? {
    val result = Regex("P(\\d+)([DWMY])").find(this)
    if (result != null) {
        val (number, unit) = result.destructured
        val count = number.toInt()
        return when (unit.uppercase(Locale.ROOT)) {
            "D" -> "$count " + PhotoSyncApp.quantityString(R.string.timeunit_day_one, R.string.timeunit_day_includes_other, count)
            "W" -> "$count " + PhotoSyncApp.quantityString(R.string.timeunit_week_one, R.string.timeunit_week_includes_other, count)
            "M" -> "$count " + PhotoSyncApp.quantityString(R.string.timeunit_month_one, R.string.timeunit_month_includes_other, count)
            "Y" -> "$count " + PhotoSyncApp.quantityString(R.string.timeunit_year_includes_one, R.string.timeunit_year_includes_other, count)
            else -> "$count $unit"
        }
    }
    return null
}

/**
 * Returns only the unit word, without the count. The count still picks singular or plural.
 */
fun String.periodTimeunit(): String? {
    val result = Regex("P(\\d+)([DWMY])").find(this)
    if (result != null) {
        val (number, unit) = result.destructured
        val count = number.toInt()
        return when (unit.uppercase(Locale.ROOT)) {
            "D" -> PhotoSyncApp.quantityString(R.string.timeunit_day_one, R.string.timeunit_day_other, count)
            "W" -> PhotoSyncApp.quantityString(R.string.timeunit_week_one, R.string.timeunit_week_other, count)
            "M" -> PhotoSyncApp.quantityString(R.string.timeunit_month_one, R.string.timeunit_month_other, count)
            "Y" -> PhotoSyncApp.quantityString(R.string.timeunit_year_one, R.string.timeunit_year_other, count)
            else -> "$unit"
        }
    }
    return null
}
