// Stand-in for the CalendarView library (com.haibin.calendarview, not served by the registries reached
// here), written from this app's calls in DatePickerFragment, CalendarWeekBar and the calendar view binding.
package com.haibin.calendarview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/** Week-by-week view of the calendar. This stand-in shows whole months only, so it stays hidden. */
public class WeekViewPager extends LinearLayout {

    public WeekViewPager(Context context) {
        this(context, null);
    }

    public WeekViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(View.GONE);
    }
}
