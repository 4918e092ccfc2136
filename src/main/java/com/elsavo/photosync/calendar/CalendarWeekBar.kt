/*
 * Week header for the calendar view. It inflates a row of day labels into itself and relabels each
 * child when the week start changes. It also moves the selected state to the child that matches
 * the chosen date.
 */
package com.elsavo.photosync.calendar

import android.content.Context
import android.view.LayoutInflater
import android.widget.TextView
import com.haibin.calendarview.Calendar
import com.haibin.calendarview.WeekBar
import com.elsavo.extensions.toWeekdaySingleCharacter
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R

class CalendarWeekBar(context: Context) : WeekBar(context) {

    /**
     * Index of the child now marked selected; it starts at 0, so the first selection clears child
     * 0.
     */
    private var mPreSelectedIndex = 0

    init {
        LayoutInflater.from(context).inflate(R.layout.calendar_weekbar, this, true)
        setPadding(PhotoSyncApp.px(22), 0, PhotoSyncApp.px(22), 0)
    }

    override fun onDateSelected(calendar: Calendar, weekStart: Int, isClick: Boolean) {
        // Clearing the old child before setting the new one leaves exactly one label selected,
        // even when both indices are the same.
        getChildAt(mPreSelectedIndex).isSelected = false
        val newIndex = getViewIndexByCalendar(calendar, weekStart)
        getChildAt(newIndex).isSelected = true
        mPreSelectedIndex = newIndex
    }

    override fun onWeekStartChange(weekStart: Int) {
        for (i in 0 until childCount) {
            val child = getChildAt(i) as TextView
            val weekString = getWeekString(i, weekStart)
            child.text = weekString
        }
    }

    private fun getWeekString(week: Int, weekStart: Int): String {
        // mod keeps the result in 0..6; for example, position 6 with weekStart 1 gives 7.mod(7) =
        // 0.
        val weekIndex = (week + weekStart).mod(7)
        return weekIndex.toWeekdaySingleCharacter()
    }

}
