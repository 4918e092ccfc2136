// Stand-in for the CalendarView library (com.haibin.calendarview, not served by the registries reached
// here), written from this app's calls in DatePickerFragment, CalendarWeekBar and the calendar view binding.
package com.haibin.calendarview;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;

/**
 * The row of weekday names above the month grid. Subclasses bring their own child views; the plain
 * WeekBar shows seven short weekday names. Week starts are java.util.Calendar day numbers
 * (SUNDAY 1, MONDAY 2, SATURDAY 7).
 */
public class WeekBar extends LinearLayout {

    public WeekBar(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        if (getClass() == WeekBar.class) {
            for (int i = 0; i < 7; i++) {
                TextView label = new TextView(context);
                label.setGravity(Gravity.CENTER);
                addView(label, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            }
            onWeekStartChange(java.util.Calendar.SUNDAY);
        }
    }

    /** Called when a day is selected, by a click (isClick) or by the program. */
    protected void onDateSelected(Calendar calendar, int weekStart, boolean isClick) {
    }

    /** Called when the first day of the week changes; the plain bar relabels its children. */
    protected void onWeekStartChange(int weekStart) {
        String[] names = DateFormatSymbols.getInstance().getShortWeekdays();
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof TextView) {
                ((TextView) getChildAt(i)).setText(names[(i + weekStart - 1) % 7 + 1]);
            }
        }
    }

    /** Position (0 to 6) of the calendar's weekday in a bar whose first column is weekStart. */
    protected int getViewIndexByCalendar(Calendar calendar, int weekStart) {
        return (calendar.getDayOfWeek() - weekStart + 7) % 7;
    }
}
