/*
 * Converts between Calendar and ISO 8601 text whose offset has a colon, as in +hh:mm.
 * SimpleDateFormat's Z pattern writes and reads the offset without a colon, so each direction
 * inserts or removes the colon at index 22.
 */
package com.elsavo.photosync

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar

object ISO8601 {

    /**
     * Transform Calendar to ISO 8601 string.
     */
    fun fromCalendar(calendar: Calendar): String {
        val date: Date = calendar.getTime()
        val formatted =
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(date)
        // The 19 date-time characters are followed by an offset such as +hhmm at indices 19 to 23.
        // Splitting at 22 inserts the colon between hours and minutes.
        return formatted.substring(0, 22) + ":" + formatted.substring(22)
    }

    /**
     * Get current date and time formatted as ISO 8601 string.
     */
    fun now(): String {
        val calendar: Calendar = GregorianCalendar.getInstance()
        return fromCalendar(calendar)
    }

    /**
     * Transform ISO 8601 string to Calendar.
     */
    @Throws(ParseException::class)
    fun toCalendar(iso8601string: String): Calendar {
        var iso8601string = iso8601string
        val calendar: Calendar = GregorianCalendar.getInstance()
        // Strips fractional seconds of one to three digits, and turns a Z suffix into +00:00.
        iso8601string = iso8601string.replace("(\\.\\d{1,3}){0,1}".toRegex(), "")
        iso8601string = iso8601string.replace("Z", "+00:00")
        try {
            // Drops the offset colon at index 22. Text shorter than 23 characters raises
            // ParseException "Invalid length".
            iso8601string = iso8601string.substring(0, 22) + iso8601string.substring(23)
        } catch (e: IndexOutOfBoundsException) {
            throw ParseException("Invalid length", 0)
        }
        // The parsed instant is placed into a calendar that uses the default time zone.
        val date: Date = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(iso8601string)
        calendar.setTime(date)
        return calendar
    }
}
